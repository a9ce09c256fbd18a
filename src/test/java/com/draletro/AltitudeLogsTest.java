/*
 * Tests AltitudeLogs by building loggers with its chained setters, sending console lines to a list
 * through a custom printer and writing log files into a temporary folder. Each test then compares
 * the collected console lines and the file contents it reads back. Date-dependent file names are
 * computed with SimpleDateFormat at assertion time. Level settings live on the LogLevel constants
 * and are shared by every logger in the process, so the teardown puts each level back before the
 * next test.
 */
package com.draletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AltitudeLogsTest {

    /**
     * ANSI reset sequence that the logger appends after every console line.
     */
    private static final String RESET = "\u001B[0m";
    /**
     * Pattern used both as a per-level date prefix and, through today, to build the expected file
     * name: today's date, an underscore, then "app.log".
     */
    private static final String DAY = "yyyy-MM-dd_";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Receives each console line in order, so a test can compare the whole output with one
     * assertEquals.
     */
    private final List<String> console = new ArrayList<>();
    /**
     * Snapshot of each level's color when the test instance is built, used by the teardown to undo
     * setLogColor.
     */
    private final Map<LogLevel, String> colors = new EnumMap<>(LogLevel.class);

    {
        for (LogLevel level : LogLevel.values()) {
            colors.put(level, level.getColorCode());
        }
    }

    /** Level settings are process-wide: put back the defaults and forget this test's files. */
    @After
    public void restoreLevels() throws Exception {
        // Restores DEBUG as inactive and the other levels as active, the state that
        // printsEachLevelWithColorAndCallingClass depends on.
        for (LogLevel level : LogLevel.values()) {
            level.setActive(level != LogLevel.DEBUG);
            level.setColorCode(colors.get(level));
            // These fields are reached by name, so renaming them in LogLevel makes
            // getDeclaredField throw and every test fail in teardown.
            for (String name : new String[] {"logWriter", "fileName", "dateFormat"}) {
                Field field = LogLevel.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(level, null);
            }
        }
    }

    /**
     * Sends console output to the list and log files to the temporary folder, so nothing reaches
     * System.out or the working directory.
     */
    private AltitudeLogs logger() {
        return new AltitudeLogs().setConsolePrinter(console::add).setLogPath(folder.getRoot().getPath());
    }

    private List<String> read(String name) throws IOException {
        return Files.readAllLines(new File(folder.getRoot(), name).toPath());
    }

    private static String today(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /**
     * A set, because File.list gives no fixed order.
     */
    private Set<String> fileNames() {
        return new HashSet<>(Arrays.asList(folder.getRoot().list()));
    }

    /**
     * DEBUG is inactive by default, so only three lines appear, each as color, then the caller's
     * simple class name in brackets, then the message.
     */
    @Test
    public void printsEachLevelWithColorAndCallingClass() {
        AltitudeLogs logs = logger();
        logs.debug("d");
        logs.info("i");
        logs.warning("w");
        logs.error("e");

        assertEquals(Arrays.asList(
                "\u001B[32m[AltitudeLogsTest]: i" + RESET,
                "\u001B[33m[AltitudeLogsTest]: w" + RESET,
                "\u001B[31m[AltitudeLogsTest]: e" + RESET), console);
    }

    /**
     * The file gets the bare message, without color, tag or reset.
     */
    @Test
    public void inactiveLevelPrintsAndWritesNothing() throws Exception {
        AltitudeLogs logs = logger().setLogName("app.log")
                .setLogLevelActive(LogLevel.DEBUG, true)
                .setLogLevelActive(LogLevel.INFO, false);
        logs.debug("d");
        logs.info("i");

        assertEquals(Arrays.asList("\u001B[36m[AltitudeLogsTest]: d" + RESET), console);
        assertEquals(Arrays.asList("d"), read("app.log"));
    }

    @Test
    public void timeFormatIsAddedAndRemoved() {
        // The time prefix goes between the color and the tag, and an empty format removes it
        // again.
        AltitudeLogs logs = logger().setTimeFormat("yyyy-MM-dd ");
        logs.info("with");
        logs.setTimeFormat("").info("without");

        String green = LogLevel.INFO.getColorCode();
        assertEquals(Arrays.asList(
                green + today("yyyy-MM-dd ") + "[AltitudeLogsTest]: with" + RESET,
                green + "[AltitudeLogsTest]: without" + RESET), console);
    }

    /**
     * The default printer writes to System.out with a line separator; the original stream is put
     * back in finally so later tests print normally.
     */
    @Test
    public void consolePrinterReplacesSystemOut() {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            AltitudeLogs logs = new AltitudeLogs();
            logs.info("default");
            logs.setConsolePrinter(console::add).info("given");
        } finally {
            System.setOut(out);
        }

        assertEquals(LogLevel.INFO.getColorCode() + "[AltitudeLogsTest]: default" + RESET + System.lineSeparator(),
                captured.toString());
        assertEquals(Arrays.asList(LogLevel.INFO.getColorCode() + "[AltitudeLogsTest]: given" + RESET), console);
    }

    @Test
    public void logColorChangesOneLevel() {
        // The new color applies only to WARNING; INFO keeps its default green.
        AltitudeLogs logs = logger().setLogColor("\u001B[35m", LogLevel.WARNING);
        logs.warning("w");
        logs.info("i");

        assertEquals(Arrays.asList(
                "\u001B[35m[AltitudeLogsTest]: w" + RESET,
                "\u001B[32m[AltitudeLogsTest]: i" + RESET), console);
    }

    /**
     * The line "old" written beforehand survives, showing that the file is appended to; the time
     * format is not written to the file.
     */
    @Test
    public void logNameAppendsRawMessagesOfEveryLevel() throws Exception {
        Files.write(new File(folder.getRoot(), "app.log").toPath(), Arrays.asList("old"));
        AltitudeLogs logs = logger().setTimeFormat("HH:mm ").setLogName("app.log");
        logs.info("i");
        logs.warning("w");
        logs.error("e");

        assertEquals(Arrays.asList("old", "i", "w", "e"), read("app.log"));
    }

    @Test
    public void logNameForOneLevel() throws Exception {
        // The per-level name overrides ERROR only, and the other levels keep app.log.
        AltitudeLogs logs = logger().setLogName("app.log").setLogName("errors.log", LogLevel.ERROR);
        logs.info("i");
        logs.error("e");

        assertEquals(Arrays.asList("i"), read("app.log"));
        assertEquals(Arrays.asList("e"), read("errors.log"));
    }

    @Test
    public void logDateFormatForAllLevels() throws Exception {
        // setLogName opens app.log before the date format moves every level to the dated file, so
        // app.log exists but stays empty.
        AltitudeLogs logs = logger().setLogLevelActive(LogLevel.DEBUG, true)
                .setLogName("app.log").setLogDateFormat(DAY);
        logs.debug("d");
        logs.info("i");
        logs.warning("w");
        logs.error("e");

        assertEquals(Arrays.asList("d", "i", "w", "e"), read(today(DAY) + "app.log"));
        assertEquals(Arrays.asList(), read("app.log"));
    }

    @Test
    public void logDateFormatForOneLevel() throws Exception {
        AltitudeLogs logs = logger().setLogName("app.log").setLogDateFormat(DAY, LogLevel.ERROR);
        logs.info("i");
        logs.error("e");

        assertEquals(Arrays.asList("i"), read("app.log"));
        assertEquals(Arrays.asList("e"), read(today(DAY) + "app.log"));
    }

    /**
     * "q" is not a SimpleDateFormat pattern letter, so both overloads throw; the test then checks
     * that INFO still writes to app.log and that no other file was created.
     */
    @Test
    public void invalidLogDateFormatThrowsAndChangesNoLevel() throws Exception {
        AltitudeLogs logs = logger().setLogName("app.log");
        try {
            logs.setLogDateFormat("q");
            fail("expected IllegalArgumentException");
        } catch (IllegalArgumentException expected) {
        }
        try {
            logs.setLogDateFormat("q", LogLevel.INFO);
            fail("expected IllegalArgumentException");
        } catch (IllegalArgumentException expected) {
        }
        logs.info("i");

        assertEquals(Arrays.asList("i"), read("app.log"));
        assertEquals(new HashSet<>(Arrays.asList("app.log")), fileNames());
    }

    /**
     * ERROR never got a file name, so newFileAtNewDate gives it none and its line is written to no
     * file.
     */
    @Test
    public void newFileAtNewDateMovesOnlyLevelsWithAFile() throws Exception {
        AltitudeLogs logs = logger().setLogName("app.log", LogLevel.INFO)
                .setLogName("app.log", LogLevel.WARNING)
                .newFileAtNewDate("yyyyMMdd-");
        logs.info("i");
        logs.warning("w");
        logs.error("e");

        assertEquals(Arrays.asList("i", "w"), read(today("yyyyMMdd-") + "app.log"));
        assertEquals(new HashSet<>(Arrays.asList("app.log", today("yyyyMMdd-") + "app.log")), fileNames());
    }

    @Test
    public void newFileAtNewDateRejectsMissingFormat() throws Exception {
        // Null and empty are both rejected with the same message; the exception type is left open,
        // so Exception is caught.
        for (String format : new String[] {null, ""}) {
            try {
                logger().newFileAtNewDate(format);
                fail("expected an exception for " + format);
            } catch (Exception expected) {
                assertEquals("Expected logNameDateFormat to not be empty", expected.getMessage());
            }
        }
    }

    /**
     * Lowering currentDay makes the next log call see a day change. The 5 ms pause ensures that a
     * HHmmssSSS-based name differs from the one made before.
     */
    private static void moveToAnotherDay(AltitudeLogs logs) throws Exception {
        Field currentDay = AltitudeLogs.class.getDeclaredField("currentDay");
        currentDay.setAccessible(true);
        currentDay.setInt(logs, currentDay.getInt(logs) - 1);
        Thread.sleep(5);
    }

    @Test
    public void newDateReopensDatedLevelsOnly() throws Exception {
        // The millisecond format makes every reopen produce a distinct file, so the number of new
        // files shows how often reopening happened.
        AltitudeLogs logs = logger().setLogName("app.log").setLogDateFormat("HHmmssSSS_", LogLevel.INFO);
        logs.info("before");
        Set<String> before = fileNames();
        PrintWriter replaced = LogLevel.INFO.getLogWriter();

        moveToAnotherDay(logs);
        logs.info("after");
        // A later millisecond would give a different name, so "again" landing in the same file
        // shows one reopen per day change.
        Thread.sleep(5);
        logs.info("again");
        logs.error("e");

        Set<String> opened = fileNames();
        opened.removeAll(before);
        // Exactly one new file, which also holds both lines written after the change.
        assertEquals(1, opened.size());
        assertEquals(Arrays.asList("after", "again"), read(opened.iterator().next()));
        assertEquals(Arrays.asList("e"), read("app.log"));
        // Only a closed writer reports an error for a write.
        replaced.print("");
        assertTrue(replaced.checkError());
    }

    @Test
    public void newDateFailureDropsTheLineAndRetries() throws Exception {
        // The path is redirected to a folder that does not exist, so the reopen at the day change
        // cannot create its file.
        AltitudeLogs logs = logger().setLogName("app.log", LogLevel.INFO)
                .setLogDateFormat("HHmmssSSS_", LogLevel.INFO);
        File missing = new File(folder.getRoot(), "missing");
        logs.setLogPath(missing.getPath());

        moveToAnotherDay(logs);
        logs.info("lost");
        // Index 0 is the console line for "lost"; index 1 is the failure report.
        assertTrue(console.get(1).contains("Unable to create new log files"));
        assertFalse(missing.exists());

        // After the folder exists, the next call opens a file there, so the failed reopen left the
        // day change pending.
        assertTrue(missing.mkdir());
        logs.info("kept");
        assertEquals(1, missing.list().length);
        assertEquals(Arrays.asList("kept"), Files.readAllLines(missing.listFiles()[0].toPath()));
    }

    /**
     * A Throwable is printed as the tag, a newline and its toString; unlike string messages, the
     * file receives this same colored line.
     */
    @Test
    public void errorThrowableGoesToConsoleAndFile() throws Exception {
        AltitudeLogs logs = logger().setLogName("app.log");
        Throwable throwable = new IllegalStateException("broken");
        logs.error(throwable);

        String line = "\u001B[31m[AltitudeLogsTest]:\n" + throwable + RESET;
        assertEquals(Arrays.asList(line), console);
        assertEquals(line + System.lineSeparator(),
                new String(Files.readAllBytes(new File(folder.getRoot(), "app.log").toPath()), "UTF-8"));
    }
}

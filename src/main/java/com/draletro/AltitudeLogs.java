package com.draletro;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.function.Consumer;

/**
 * Builder-style logger. Level settings live on the shared LogLevel constants, so every
 * AltitudeLogs instance sees changes made through any of them.
 */
public class AltitudeLogs {

    private SimpleDateFormat dateFormat = null;
    private Consumer<String> consolePrinter = (String consoleLog) -> System.out.println(consoleLog);
    private String logPath;
    private int currentDay;

    private static final String RESET_COLOR = "\u001B[0m";

    {
        // Baseline for day-rollover detection in sendLog, taken when the instance is created.
        currentDay = LocalDate.now().getDayOfYear();
    }

    public AltitudeLogs() {
    }

    public AltitudeLogs setLogLevelActive(LogLevel logLevel, boolean active) {
        logLevel.setActive(active);
        return this;
    }

    /**
     * Sets what format the time will be added as on console prints. Defaulted to
     * no time appended on console prints.
     *
     * Set to an empty string if no time is to be appended on console prints.
     *
     * @param dateFormat Format of the time on the console
     * @return current instance
     */
    public AltitudeLogs setTimeFormat(String dateFormat) {
        // An empty string turns the console timestamp off. A null argument throws, because isEmpty
        // is called on it.
        this.dateFormat = dateFormat.isEmpty() ? null : new SimpleDateFormat(dateFormat);
        return this;
    }

    /**
     * Method will be called to print rendered log message
     *
     * @param consolePrinter message consumer
     * @return current instance
     */
    public AltitudeLogs setConsolePrinter(Consumer<String> consolePrinter) {
        this.consolePrinter = consolePrinter;
        return this;
    }

    /**
     * Location to store the log files.
     * Sets the path to store all logs files.
     *
     * @param logPath Path where log files will be generated
     * @return current instance
     */
    public AltitudeLogs setLogPath(String logPath) {
        this.logPath = logPath;
        return this;
    }

    /**
     * Sets the log file name for every log level and opens the log file.
     * The file will match the following format {@code logNameDateFormat}{@code logName}
     *
     * @param logName Name of the log file
     * @return current instance
     */
    public AltitudeLogs setLogName(String logName) throws IOException {
        // Call setLogPath first, otherwise the string "null" becomes the path. Each level opens
        // its own appending writer, even when every level shares one file name.
        for (LogLevel logLevel : LogLevel.values()) {
            logLevel.setFileName(logPath, logName);
        }
        return this;
    }

    /**
     * Sets the log file name for one log level and opens the log file.
     * The file will match the following format {@code logNameDateFormat}{@code logName}
     *
     * @param logName Name of the log file
     * @param logLevel log level this file name will be for
     * @return current instance
     */
    public AltitudeLogs setLogName(String logName, LogLevel logLevel) throws IOException {
        logLevel.setFileName(logPath, logName);
        return this;
    }

    /**
     * Set log file date format for all log levels.
     *
     * Date will be added with {@code logNameDateFormat} in front of all log names.
     * - A new file will be created when date changes. Checks the date
     * when logging a debug/info/warning/error log.
     *
     * @param logNameDateFormat Format that matches class java.text.SimpleDateFormat.
     * @return current instance
     */
    public AltitudeLogs setLogDateFormat(String logNameDateFormat) throws IOException {
        // An invalid pattern throws here, before any level is changed. One formatter instance is
        // shared by all levels.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(logNameDateFormat);
        for (LogLevel logLevel : LogLevel.values()) {
            logLevel.setFileDateFormat(logPath, simpleDateFormat);
        }
        return this;
    }

    /**
     * Set log file date format.
     *
     * Date will be added with {@code logNameDateFormat} in front of the log name.
     * - A new file will be created when date changes. Checks the date
     * when logging a debug/info/warning/error log.
     *
     * @param logNameDateFormat Format that matches class java.text.SimpleDateFormat.
     * @param logLevel log level this format will be for
     * @return current instance
     * @throws IOException if unable to create log files
     * @throws IllegalArgumentException if unable to parse logNameDateFormat
     */
    public AltitudeLogs setLogDateFormat(String logNameDateFormat, LogLevel logLevel) throws IOException {
        logLevel.setFileDateFormat(logPath, new SimpleDateFormat(logNameDateFormat));

        return this;
    }

    /**
     * Sets Color coding of console log message.
     *
     * @param colorCode color code to be added at the beginning of the message.
     *                  Resets at the end of each message.
     * @param logLevel Log level this color will be set for
     *
     * @return current instance
     */
    public AltitudeLogs setLogColor(String colorCode, LogLevel logLevel) {
        logLevel.setColorCode(colorCode);
        return this;
    }

    /**
     * Sets the log file date format for every log level that already has a log file,
     * so a new file is created when the date changes.
     *
     * @param logNameDateFormat Format that matches class java.text.SimpleDateFormat.
     * @return current instance
     * @throws Exception if logNameDateFormat is null or empty
     * @throws IOException if unable to create log files
     * @throws IllegalArgumentException if unable to parse logNameDateFormat
     */
    public AltitudeLogs newFileAtNewDate(String logNameDateFormat) throws Exception, IOException {
        // An empty format would name files without a date and never roll over, so it is rejected
        // up front.
        if(logNameDateFormat == null || logNameDateFormat.isEmpty()) {
            throw new Exception("Expected logNameDateFormat to not be empty");
        }

        for (LogLevel logLevel : LogLevel.values()) {
            // Levels without an open writer are skipped, so a date format alone never creates a
            // file for them.
            if(logLevel.getLogWriter() != null)
                logLevel.setFileDateFormat(logPath, new SimpleDateFormat(logNameDateFormat));
        }

        // Restarts rollover detection from today, because the files were just reopened under
        // today's name.
        currentDay = LocalDate.now().getDayOfYear();
        return this;
    }

    /**
     * Prints debug message.
     * Prints to console by default. See {@link #setConsolePrinter(Consumer)} to change where the log is sent
     * Prints to log file if one is set. See {@link #setLogPath(String)} to change where the log is saved
     *
     * @param message message to log
     */
    public void debug(String message) {
        // getCallingClassName must be called directly from each public logging method. It reads a
        // fixed stack depth.
        log(message, getCallingClassName(), LogLevel.DEBUG);
    }

    /**
     * Prints info message.
     * Prints to console by default. See {@link #setConsolePrinter(Consumer)} to change where the log is sent
     * Prints to log file if one is set. See {@link #setLogPath(String)} to change where the log is saved
     *
     * @param message message to log
     */
    public void info(String message) {
        log(message, getCallingClassName(), LogLevel.INFO);
    }

    /**
     * Prints warning message.
     * Prints to console by default. See {@link #setConsolePrinter(Consumer)} to change where the log is sent
     * Prints to log file if one is set. See {@link #setLogPath(String)} to change where the log is saved
     *
     * @param message message to log
     */
    public void warning(String message) {
        log(message, getCallingClassName(), LogLevel.WARNING);
    }

    /**
     * Prints error message.
     * Prints to console by default. See {@link #setConsolePrinter(Consumer)} to change where the log is sent
     * Prints to log file if one is set. See {@link #setLogPath(String)} to change where the log is saved
     *
     * @param message message to log
     */
    public void error(String message) {
        log(message, getCallingClassName(), LogLevel.ERROR);
    }

    public void error(Throwable throwable) {
        log(throwable, getCallingClassName(), LogLevel.ERROR);
    }

    private void log(Throwable throwable, String callingClassName, LogLevel logLevel) {
        if (!logLevel.isActive()) {
            return;
        }

        String time = dateFormat == null ? "" : dateFormat.format(new Date());
        // Only throwable.toString() is logged, with no stack trace.
        String consoleLog = String.format("%s%s[%s]:\n%s%s", logLevel.getColorCode(), time, callingClassName, throwable.toString(), RESET_COLOR);

        // The file receives the colored console string, including the time and class name.
        sendLog(consoleLog, logLevel, time, consoleLog);
    }

    private void log(String message, String callingClassName, LogLevel logLevel) {
        if (!logLevel.isActive()) {
            return;
        }

        String time = dateFormat == null ? "" : dateFormat.format(new Date());
        String consoleLog = String.format("%s%s[%s]: %s%s", logLevel.getColorCode(), time, callingClassName, message, RESET_COLOR);

        // The file receives only the raw message, with no time, class name or color codes.
        sendLog(message, logLevel, time, consoleLog);
    }

    private void sendLog(String message, LogLevel logLevel, String time, String consoleLog) {
        // Console output happens first and always, even when the file write is skipped below.
        consolePrinter.accept(consoleLog);
        PrintWriter logWriter = logLevel.getLogWriter();
        if(logWriter == null)
            return;

        // Compared with != so the year wrap (day 365 or 366 back to 1) also triggers a rollover.
        if (LocalDate.now().getDayOfYear() != currentDay) {
            // On failure currentDay is left unchanged, so the next log call retries the rollover.
            // The file line is dropped meanwhile.
            if (!updateFileNames(time))
                return;
            currentDay = LocalDate.now().getDayOfYear();
            // Fetch the writer again, because updateFileNames replaced it.
            logWriter = logLevel.getLogWriter();
        }

        logToFile(logWriter, message);
    }

    private boolean updateFileNames(String time) {
        for (LogLevel logLevel : LogLevel.values()) {
            // Levels without a date format keep writing to their current file.
            if(logLevel.hasFileAtNewDate()) {
                try {
                    logLevel.updateFileName(logPath);
                } catch (Exception e) {
                    // Stops at the first failing level. Levels before it have already switched to
                    // the new file.
                    consolePrinter.accept(String.format("[%s] [%s]%s: %s%s", time, getClass().getSimpleName(), LogLevel.ERROR.getColorCode(), "Unable to create new log files\n" + e, RESET_COLOR));
                    return false;
                }
            }
        }

        return true;
    }

    private void logToFile(PrintWriter logWriter, String message) {
        logWriter.println(message);
        // Flushed on every line so entries reach the file right away.
        logWriter.flush();
    }


    private String getCallingClassName() {
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

        // Frames are [0] getStackTrace, [1] this method, [2] the public log method, [3] its
        // caller.
        final int skippedFrames = 3;
        if(stackTrace.length <= skippedFrames)
            return "Unknown Class";

        final StackTraceElement caller = stackTrace[skippedFrames];

        String name = caller.getClassName();
        // Drops the package. For example, com.draletro.Foo becomes Foo. Nested classes keep the
        // Outer$Inner form.
        return name.substring(name.lastIndexOf('.') + 1);
    }
}

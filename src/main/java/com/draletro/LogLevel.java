/*
 * Each constant holds shared, mutable settings for one level: whether it is active, its console
 * color code, and an appending writer to its log file. Setting a file name or a date format stores
 * that value and then reopens the file through updateFileName, which joins the path, a date prefix
 * and the file name. Because enum constants are single instances, these settings are shared by
 * every logger that uses them.
 */
package com.draletro;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

public enum LogLevel {
    DEBUG,
    INFO,
    WARNING,
    ERROR;

    static {
        // Only DEBUG starts disabled; the other levels keep the field default of true.
        DEBUG.setActive(false);

        DEBUG.setColorCode("\u001B[36m");
        INFO.setColorCode("\u001B[32m");
        WARNING.setColorCode("\u001B[33m");
        ERROR.setColorCode("\u001B[31m");
    }

    private boolean active = true;
    private String colorCode;
    private PrintWriter logWriter;
    private String fileName;
    private DateFormat dateFormat;

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    public String getColorCode() {
        return colorCode;
    }

    public void setFileName(String path, String fileName) throws IOException {
        this.fileName = fileName;
        updateFileName(path);
    }

    public void setFileDateFormat(String path, DateFormat dateFormat) throws IOException {
        this.dateFormat = dateFormat;
        updateFileName(path);
    }

    public boolean hasFileAtNewDate() {
        return dateFormat != null;
    }

    public void updateFileName(String path) throws IOException {
        // The date prefix comes from the current time, so calling this again after the date
        // changes opens a different file.
        File logFile = new File(path + File.separator + (dateFormat == null ? "" : dateFormat.format(new Date())) + fileName);

        // Append mode keeps earlier lines when the same name is reopened; if opening throws, the
        // old writer stays in use.
        FileWriter fileWriter = new FileWriter(logFile, true);
        // The replaced writer is closed once the new file is open, so its file handle is released.
        if(logWriter != null)
            logWriter.close();
        logWriter = new PrintWriter(fileWriter);
    }

    /**
     * Null until a file name or date format has been set; callers skip file output in that case.
     */
    public PrintWriter getLogWriter() {
        return logWriter;
    }
}

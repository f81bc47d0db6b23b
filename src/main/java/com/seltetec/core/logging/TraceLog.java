/*
 * Holds one SLF4J logger as a static field and sets up logback so its configuration can use a log
 * directory and file under external storage. init publishes both paths as system properties, binds
 * the field, resets the logback context and reruns its automatic configuration. Log and
 * logStackTrace write debug entries through the field once it is set.
 */
package com.seltetec.core.logging;

import android.os.Environment;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraceLog {

    /**
     * Stays null until initLoggers runs, and both writing methods check for that.
     */
    public static Logger log;

    public static void initLoggers() {
        log = LoggerFactory.getLogger("log");
    }

    //private constructor, since static methods are used
    private TraceLog(){
    }

    public static void cleanup()
    {
    }

    public static void Log(String tag, String message)
    {
        if(log != null)
            log.debug(tag  + " " + message);
    }

    public static void logStackTrace(String message) {
        try {
            List list = new ArrayList();
            // Reading index 0 of an empty list always throws, giving an exception whose stack
            // trace shows the caller; it is logged with the message, or printed to standard error
            // if the logger is not set.
            list.get(0);
        } catch (Exception dummy) {
            if(log != null)
                log.debug(message, dummy);
            else
                dummy.printStackTrace();
        }
    }

    public static void init()
    {
        // Set before autoConfig so the configuration can substitute these properties when it is
        // read.
        System.setProperty("log_dir", logDir());
        System.setProperty("log_path", logFilePath());

        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        initLoggers();

        ContextInitializer ci = new ContextInitializer(lc);
        lc.reset();

        try {
            ci.autoConfig();
        } catch (JoranException e) {
            e.printStackTrace();
        }

        StatusPrinter.printInCaseOfErrorsOrWarnings(lc);
    }

    public static String logFilePath()
    {
        return logDir() + "/bahn.log";
    }

    private static String logDir()
    {
        //Go to root of ExternalStorage
        String logDirectory = android.os.Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/bahn-logs";

        return logDirectory;
    }

}

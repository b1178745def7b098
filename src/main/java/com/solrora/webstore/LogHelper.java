/*
 * Wraps HytaleLogger calls at the INFO, WARNING and SEVERE levels.
 */
package com.solrora.webstore;

import com.hypixel.hytale.logger.HytaleLogger;

import java.util.logging.Level;

public class LogHelper {

    public static void info(HytaleLogger logger, String message) {
        // The message goes in as a %s argument, so percent signs inside it are not read as format
        // specifiers.
        logger.at(Level.INFO).log("%s", message);
    }

    public static void error(HytaleLogger logger, String message) {
        logger.at(Level.SEVERE).log("%s", message);
    }

    public static void error(HytaleLogger logger, String message, Throwable throwable) {
        logger.at(Level.SEVERE).withCause(throwable).log("%s", message);
    }

    public static void warning(HytaleLogger logger, String message) {
        logger.at(Level.WARNING).log("%s", message);
    }
}

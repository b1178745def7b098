// Stand-in for the Hytale server's logger (not the real server): prints each line with its level.
package com.hypixel.hytale.logger;

import java.util.logging.Level;

public class HytaleLogger {

    private final String name;

    private HytaleLogger(String name) {
        this.name = name;
    }

    public static HytaleLogger get(String name) {
        return new HytaleLogger(name);
    }

    public Api at(Level level) {
        return new Api(level);
    }

    public class Api {
        private final Level level;
        private Throwable cause;

        private Api(Level level) {
            this.level = level;
        }

        public Api withCause(Throwable cause) {
            this.cause = cause;
            return this;
        }

        public void log(String message) {
            System.out.println("[" + level.getName() + "] [" + name + "] " + message + (cause == null ? "" : " (" + cause + ")"));
        }

        public void log(String format, Object arg) {
            log(String.format(format, arg));
        }
    }
}

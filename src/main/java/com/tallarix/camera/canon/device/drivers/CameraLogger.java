/*
 * Keeps one logger per camera ID and prefixes each message with that ID and a level tag before
 * passing it to SLF4J. All instances share a single static verbosity level, so a call to
 * setLogLevel on any instance changes filtering for every camera. Each message method checks that
 * shared level before it writes anything, while exception always writes its error line. getLogger
 * is the only way to get an instance, because the constructor is private.
 */
package com.tallarix.camera.canon.device.drivers;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CameraLogger {

    static public enum LogLevel {
        // In order of decreasing importance
        ERROR(0), WARN(1), USER(2), INFO(3), DEBUG(4);
        
        /**
         * Lower numbers are more important, so a larger value means more verbose output.
         */
        private int value;
        LogLevel(int value) {
            this.value = value;
        }
        
        /**
         * Returns null when no constant has the given number, for example 7.
         */
        static public LogLevel getLogLevel(int value) {
            for (LogLevel lev : LogLevel.values()) {
                if (lev.value == value) {
                    return lev;
                }
            }
            return null;
        }
        
        /**
         * True when this level is at least as verbose as refLevel. With the shared level at WARN
         * (1), warn passes (1 >= 1) but info fails (1 >= 3 is false).
         */
        public boolean atLeast(LogLevel refLevel) {
            if (value >= refLevel.value) return true;
            return false;
        }
        
        public int getValue() {
            return value;
        }
    }
    /**
     * Static, so it is shared by every CameraLogger. The DEBUG default lets all messages through.
     */
    private static LogLevel logLevel = LogLevel.DEBUG;

    private final Logger log = LoggerFactory.getLogger(CameraLogger.class);
    private String cameraId;

    /**
     * Guarded by logLock, so two threads asking for the same new ID get the same instance.
     */
    private static Map<String, CameraLogger> loggers = new HashMap<String, CameraLogger>();
    private static Object logLock = new Object();
    
    public static CameraLogger getLogger(String cameraId) {
        CameraLogger logger = null;
        synchronized(logLock) {
            if (loggers.containsKey(cameraId)) {
                logger = loggers.get(cameraId);
            } else {
                logger = new CameraLogger(cameraId);
                loggers.put(cameraId, logger);
            }
            
        }
        return logger;
    }

    /**
     * Returns an empty string for null, otherwise upper-case hex, so {0x0A, (byte) 0xFF} gives
     * "0AFF".
     */
    public static String getByteString(byte[] bytes) {
        if (bytes == null) {
            return "";
        } else {
            return DatatypeConverter.printHexBinary(bytes);
        }
    }

    private CameraLogger(String cameraId) {
        this.cameraId = cameraId;
        log.info("Created log for device " + cameraId);
    }

    /**
     * An unknown number leaves the level unchanged. The returned value shows which level is now in
     * effect.
     */
    public int setLogLevel(int newLevel) {
        LogLevel newLogLevel = LogLevel.getLogLevel(newLevel);
        if (newLogLevel != null) {
            logLevel = newLogLevel;
        }
        return logLevel.getValue();
    }

    public int getLogLevel() {
        return logLevel.getValue();
    }

    /**
     * Only the message prefix changes. The registry key stays the old ID, so getLogger with the
     * new ID creates a separate logger.
     */
    public void updateCameraId(String cameraId) {
        log.info("Updating camera ID to " + cameraId);
        this.cameraId = cameraId;
    }

    public void error(String message) {
        if ( logLevel.atLeast(LogLevel.ERROR) ) {
            log.error(cameraId + " ERROR: " + message);
        }
    }

    public void warn(String message) {
        if ( logLevel.atLeast(LogLevel.WARN) ) {
            log.warn(cameraId + " ALERT: " + message);
        }
    }

    /**
     * USER and DEBUG messages are written at SLF4J info level and are told apart only by their
     * "U:" and "D:" tags.
     */
    public void user(String message) {
        if ( logLevel.atLeast(LogLevel.USER) ) {
            log.info(cameraId + " U: " + message);
        }
    }

    public void info(String message) {
        if ( logLevel.atLeast(LogLevel.INFO) ) {
            log.info(cameraId + " I: " + message);
        }
    }

    public void debug(String message) {
        if ( logLevel.atLeast(LogLevel.DEBUG) ) {
            log.info(cameraId + " D: " + message);
        }
    }

    /**
     * The error line is written at every level. The stack trace goes to standard error only when
     * the shared level is DEBUG.
     */
    public void exception(Exception e, String message) {
        log.error("Exception " + e + " (" + e.getMessage() + ")" + " when: " + message);
        if (logLevel.atLeast(LogLevel.DEBUG)) {
            e.printStackTrace();
        }
    }

}

// Stand-in for the web-services platform that loads this transport: its logging category,
// handing on to java.util.logging.
package com.garnetor.debug;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Category {

    private final Logger logger;

    private Category(String name) {
        logger = Logger.getLogger(name);
    }

    public static Category getCategory(String name) {
        return new Category(name);
    }

    public void debug(String message) {
        logger.fine(message);
    }

    public void debug(String message, Throwable t) {
        logger.log(Level.FINE, message, t);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warn(String message, Throwable t) {
        logger.log(Level.WARNING, message, t);
    }

    public void error(String message) {
        logger.severe(message);
    }

    public void error(String message, Throwable t) {
        logger.log(Level.SEVERE, message, t);
    }
}

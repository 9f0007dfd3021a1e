/*
 * Replacement for the maker's logging library, which cannot be had: a small wrapper of
 * java.util.logging written from the calls this project makes.
 */
package it.cynotix.log;

import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A named logger that writes each record it lets through once, with its stack trace, to standard
 * error, whether or not the logger passes records on to its parents.
 */
public class LogHelper {
	private final Logger logger;

	private LogHelper(Logger logger) {
		this.logger = logger;
	}

	public static synchronized LogHelper fromName(String name) {
		Logger logger = Logger.getLogger(name);
		if (logger.getHandlers().length == 0) {
			ConsoleHandler handler = new ConsoleHandler();
			handler.setLevel(Level.ALL);
			logger.addHandler(handler);
			logger.setUseParentHandlers(false);
		}
		return new LogHelper(logger);
	}

	public Logger logger() {
		return logger;
	}

	public boolean isLoggable(Level level) {
		return logger.isLoggable(level);
	}

	public void log(Level level, String msg, Throwable t) {
		logger.log(level, msg, t);
	}

	public void finer(String msg) {
		logger.finer(msg);
	}

	public void fine(String msg) {
		logger.fine(msg);
	}

	public void info(String msg) {
		logger.info(msg);
	}

	public void info(String msg, Throwable t) {
		logger.log(Level.INFO, msg, t);
	}

	public void logInfo(String msg) {
		logger.info(msg);
	}

	public void warning(String msg) {
		logger.warning(msg);
	}

	public void warning(String msg, Throwable t) {
		logger.log(Level.WARNING, msg, t);
	}

	public void severe(String msg) {
		logger.severe(msg);
	}

	public void severe(String msg, Throwable t) {
		logger.log(Level.SEVERE, msg, t);
	}
}

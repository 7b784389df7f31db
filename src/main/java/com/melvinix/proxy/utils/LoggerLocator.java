package com.melvinix.proxy.utils;

import java.util.logging.Logger;

/**
 * Holds the one logger that every class of the accelerator logs to.
 */
public class LoggerLocator {
	private static final Logger logger = Logger.getLogger("com.melvinix.proxy");

	public static Logger getLogger() {
		return logger;
	}
}

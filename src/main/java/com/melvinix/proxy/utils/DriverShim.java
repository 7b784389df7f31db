/*
 * Wraps a JDBC Driver and passes each of the seven Driver methods, unchanged, to the wrapped one.
 * Because the wrapper's class comes from this class loader, it can be registered with
 * DriverManager in place of a driver loaded elsewhere. Nothing is added, checked or cached, so the
 * results and exceptions are those of the wrapped driver.
 */
package com.melvinix.proxy.utils;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Hands every call to a driver loaded from another class loader, which DriverManager would not
 * accept when registered directly.
 */
public class DriverShim implements Driver {
	/**
	 * The driver that every call goes to; it is set once in the constructor.
	 */
	private final Driver driver;

	public DriverShim(Driver driver) {
		this.driver = driver;
	}

	public Connection connect(String url, Properties info) throws SQLException {
		return driver.connect(url, info);
	}

	public boolean acceptsURL(String url) throws SQLException {
		return driver.acceptsURL(url);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		return driver.getPropertyInfo(url, info);
	}

	public int getMajorVersion() {
		return driver.getMajorVersion();
	}

	public int getMinorVersion() {
		return driver.getMinorVersion();
	}

	public boolean jdbcCompliant() {
		return driver.jdbcCompliant();
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return driver.getParentLogger();
	}
}

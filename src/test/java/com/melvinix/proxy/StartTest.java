/*
 * Checks that the shared sample server answers its root page and crossdomain.xml, and that a fresh
 * run of the program stops at the first start step that fails. startIn launches MelvinixProxyImpl
 * in a new JVM with the test classpath, inside an empty temporary folder, so the only config it
 * can read is the melvinix.config written there. It then returns the first FAILED line of the
 * run's merged output.
 */
package com.melvinix.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class StartTest extends ProxyTestBase {
	@Test
	public void rootCrossDomainAndCors() throws Exception {
		HttpResponse<String> root = get("", "Origin", "http://page.example");
		assertEquals(200, root.statusCode());
		assertTrue(root.body().startsWith("Melvinix Accelerator for Pentaho Mondrian"));
		assertTrue(root.body().contains("Proxy URL: " + ROOT));
		// The request's Origin header is echoed back as the allowed origin.
		assertEquals("http://page.example", root.headers().firstValue("Access-Control-Allow-Origin").orElse(null));

		assertTrue(get("crossdomain.xml").body().contains("<allow-access-from domain='*'/>"));
	}

	@Test
	public void eachFailingStepEndsTheStart() throws Exception {
		// With no melvinix.config in the folder, reading the config is the step that fails.
		assertEquals("Reading config - FAILED", startIn(null));

		// PORT differs from the 50006 held by the shared server.
		String config = "JDBC_DRIVER_JAR=/usr/share/java/postgresql.jar\nCATALOGS_PATH=./\nPORT=50007\n";
		assertEquals("Loading JDBC driver - FAILED", startIn(config + "JDBC_DRIVER_CLASS=org.postgresql.NoSuchDriver\n"
				+ "CONNECTION_STRING=Provider=mondrian;Jdbc=jdbc:postgresql://localhost:5432/melvinix\n"));
		// The driver now loads, but nothing listens on localhost port 1, so the failure moves to
		// the connection step.
		assertEquals("Data Source connection - FAILED", startIn(config + "JDBC_DRIVER_CLASS=org.postgresql.Driver\n"
				+ "CONNECTION_STRING=Provider=mondrian;Jdbc=jdbc:postgresql://localhost:1/melvinix\n"));
	}

	/** Starts the program in a new folder holding the given melvinix.config (none for null); returns its FAILED line. */
	private static String startIn(String config) throws Exception {
		Path folder = Files.createTempDirectory("melvinix");
		if (config != null) Files.writeString(folder.resolve("melvinix.config"), config);
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), MelvinixProxyImpl.class.getName())
				.directory(folder.toFile()).redirectErrorStream(true).redirectOutput(new File(folder.toFile(), "log")).start();
		// waitFor returns false if the process is still running after 60 seconds, so each failure
		// has to end the program by itself.
		assertTrue("the program ends", process.waitFor(60, TimeUnit.SECONDS));
		// Yields null if no line holds FAILED.
		return Files.readAllLines(folder.resolve("log")).stream().filter(line -> line.contains("FAILED"))
				.map(line -> line.replaceFirst("^SEVERE: ", "")).findFirst().orElse(null);
	}
}

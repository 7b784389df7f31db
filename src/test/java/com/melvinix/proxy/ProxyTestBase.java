package com.melvinix.proxy;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.junit.BeforeClass;

/**
 * Starts the sample server once from the project root (setup.sh must have run) and calls it over
 * HTTP as the component does, signing each request with MELVINIX_SIGNATURE_KEY (set in pom.xml).
 */
public abstract class ProxyTestBase {
	protected static final String ROOT = "http://localhost:50006/";
	private static final HttpClient client = HttpClient.newHttpClient();
	private static boolean started;

	@BeforeClass
	public static void startServer() throws Exception {
		if (started) return;
		started = true;
		Thread server = new Thread(() -> MelvinixProxyImpl.main(new String[0]));
		server.setDaemon(true);
		server.start();
		for (int i = 0; i < 120; i++) {
			try {
				get("");
				return;
			} catch (java.io.IOException e) {
				Thread.sleep(500);
			}
		}
	}

	protected static HttpResponse<String> get(String path, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(ROOT + path));
		if (headers.length > 0) request.headers(headers);
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** The sample cube's args; a sessionId above 0 is added. */
	protected static JsonObjectBuilder args(long sessionId) {
		JsonObjectBuilder args = Json.createObjectBuilder().add("catalog", "Sales").add("cubeUniqueName", "Sales");
		return sessionId > 0 ? args.add("sessionId", sessionId) : args;
	}

	protected static JsonObject post(String endpoint, JsonObjectBuilder args) throws Exception {
		return post(endpoint, args.build());
	}

	/** Posts the args, signed unless they hold a signature, and returns the response. */
	protected static JsonObject post(String endpoint, JsonObject args) throws Exception {
		if (!args.containsKey("signature")) {
			args = Json.createObjectBuilder(args).add("signature", sign(args)).build();
		}
		HttpRequest request = HttpRequest.newBuilder(URI.create(ROOT + "MelvinixProxy/" + endpoint))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(args.toString())).build();
		String body = client.send(request, HttpResponse.BodyHandlers.ofString()).body();
		return Json.createReader(new StringReader(body)).readObject();
	}

	protected static String sign(JsonObject args) throws Exception {
		String data = args.getString("catalog", "") + args.getString("cubeUniqueName", "") + args.getString("roles", "")
				+ args.getString("credentials", "");
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(System.getenv("MELVINIX_SIGNATURE_KEY").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		StringBuilder hex = new StringBuilder();
		for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
		return hex.toString();
	}

	/** The error message of a response, or null. */
	protected static String error(JsonObject response) {
		return response.isNull("error") ? null : response.getJsonObject("error").getString("message");
	}

	/** A JSON array that a response's data holds as a string. */
	protected static JsonArray array(JsonObject data, String name) {
		return Json.createReader(new StringReader(data.getString(name))).readArray();
	}

	/** The first three columns of a query's rows on the sample database. */
	protected static List<String[]> sql(String query) throws Exception {
		List<String[]> rows = new ArrayList<String[]>();
		try (Connection connection = DriverManager.getConnection("jdbc:postgresql://localhost:5432/melvinix?user=melvinix");
				ResultSet result = connection.createStatement().executeQuery(query)) {
			while (result.next()) rows.add(new String[] { result.getString(1), result.getString(2), result.getString(3) });
		}
		return rows;
	}

	/** The session that DiscoverDimensions hands out now. */
	protected static long sessionId() throws Exception {
		return post("DiscoverDimensions", args(0)).getJsonNumber("sessionId").longValue();
	}

	/** Calls ClearCache a second after the current session began, so that the new one differs. */
	protected static void clearCache() throws Exception {
		Thread.sleep(1100);
		org.junit.Assert.assertEquals("OK", get("MelvinixProxy/ClearCache").body());
	}
}

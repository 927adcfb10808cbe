/*
 * Checks how the app's Dao parses the answers for the current user, for login and for
 * registration. It points a RemoteConfig at a local HTTPS server that answers each path with a
 * canned body from a map the test fills. call() hands the Dao a listener that records the response
 * or error, then runs the main looper until one of them arrives. canned() starts the server on
 * first use, with the stub's key pair, and the server is stopped after each test.
 */
package com.teltetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.VolleyError;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.teltetro.android.bo.NonValidUserCreationResult;
import com.teltetro.android.bo.User;
import com.teltetro.android.config.bo.RemoteConfig;
import com.teltetro.android.dao.Dao;
import com.teltetro.android.dao.DaoFactory;
import com.teltetro.android.dao.VolleyListener;
import com.teltetro.android.player.TeltetroApplication;
import com.teltetro.stubs.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * User, LoginResponse and NonValidUserCreationResult parsed through the app's Dao calls,
 * required and optional keys, against a platform giving canned answers.
 */
public class AccountParsingTest extends AccountSteps {

	@Test
	public void userParsingRequiresTheIdAndDefaultsTheRest() throws Exception {
		// With only userId given, the email and full name default to empty strings and gfus
		// defaults to an empty list.
		answers.put("/current/auth/get", "{\"userId\": 9}");
		User bare = (User) call(l -> dao().getAuthenticatedUser(canned(), l));
		assertEquals(9, bare.getUserId());
		assertEquals("", bare.getEmail());
		assertEquals("", bare.getFullName());
		assertTrue(bare.getGfus().isEmpty());

		answers.put("/current/auth/get", "{\"userId\": 9, \"mail\": \"m@x\", \"forename\": \"Ann\", \"lastname\": \"Lee\", \"gfus\": [3, 4]}");
		User full = (User) call(l -> dao().getAuthenticatedUser(canned(), l));
		assertEquals("m@x", full.getEmail());
		// The full name is forename and lastname joined by one space.
		assertEquals("Ann Lee", full.getFullName());
		// The gfus numbers come back as Long values.
		assertEquals(Arrays.asList(3L, 4L), full.getGfus());

		// Without userId the Dao reports a VolleyError instead of a User.
		answers.put("/current/auth/get", "{\"forename\": \"Ann\"}");
		assertTrue(call(l -> dao().getAuthenticatedUser(canned(), l)) instanceof VolleyError);
	}

	@Test
	public void aLoginAnswerOtherThanOkGivesNoUser() throws Exception {
		// A successful login takes its user from this answer: in the OK case below, the login body
		// has no id, yet the user has id 9.
		answers.put("/current/auth/get", "{\"userId\": 9}");
		answers.put("/services/mobile/login", "{\"s\": \"KO\", \"m\": \"refused\"}");
		// A status other than OK, and a body that isn't JSON, both leave null as what call()
		// returns.
		assertNull(call(l -> dao().login(canned(), "a", "b", l)));
		answers.put("/services/mobile/login", "not json");
		assertNull(call(l -> dao().login(canned(), "a", "b", l)));
		answers.put("/services/mobile/login", "{\"s\": \"OK\"}");
		assertEquals(9, ((User) call(l -> dao().login(canned(), "a", "b", l))).getUserId());
	}

	@Test
	public void aRegistrationResultRequiresTheUserId() throws Exception {
		answers.put("/user/register2", "{\"userId\": 43}");
		Object created = call(l -> dao().registerMultipart(TeltetroApplication.getInstance(), canned(), "j@x", "J", "D", null, null, "pw", null, l));
		assertTrue(created instanceof NonValidUserCreationResult);
		// The missing mail shows as an empty string in the result's text.
		assertTrue(created.toString(), created.toString().contains("userId=43, mail=''"));
		answers.put("/user/register2", "{\"mail\": \"j@x\", \"validated\": false}");
		// Without userId, registration fails with a VolleyError even though mail is present.
		assertTrue(call(l -> dao().registerMultipart(TeltetroApplication.getInstance(), canned(), "j@x", "J", "D", null, null, "pw", null, l)) instanceof VolleyError);
	}

	// ----------------------------------------------------------------------------------------
	// canned answers for the parsing branches
	// ----------------------------------------------------------------------------------------

	private final Map<String, String> answers = new HashMap<>();
	/**
	 * Null until canned() first runs in a test; after that the same server serves every call of
	 * that test.
	 */
	private HttpsServer canned;

	@After
	public void stopCanned() {
		if (canned != null)
			canned.stop(0);
	}

	private static Dao dao() {
		return DaoFactory.instance().getDao();
	}

	private interface DaoCall {
		@SuppressWarnings("rawtypes")
		void run(VolleyListener l) throws Exception;
	}

	/** The response the Dao call gives, or its error. */
	@SuppressWarnings("rawtypes")
	private static Object call(DaoCall c) throws Exception {
		// got[0] holds the response or the error, and got[1] marks that a callback ran. The
		// separate flag is needed because the result itself can be null, as in the refused-login
		// cases.
		Object[] got = new Object[2];
		c.run(new VolleyListener() {
			@Override
			public void onResponse(Object response) {
				got[0] = response;
				got[1] = Boolean.TRUE;
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				got[0] = error;
				got[1] = Boolean.TRUE;
			}
		});
		// Runs the main looper so that a delivery posted there can reach the listener, for at most
		// WAIT milliseconds.
		StartApp.waitFor(() -> got[1] != null, WAIT);
		return got[0];
	}

	/**
	 * The config of a platform whose HTTPS server (the stub's certificate) answers each path ending
	 * with a key of {@link #answers}.
	 */
	private RemoteConfig canned() throws Exception {
		if (canned == null) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			// Loads the stub server's own key pair, the one whose certificate StartApp.server
			// makes the JVM trust, so the app's HTTPS client accepts this server.
			try (FileInputStream in = new FileInputStream(new File(server.settings.tlsDir, "server.p12"))) {
				ks.load(in, StubServer.STORE_PASSWORD.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, StubServer.STORE_PASSWORD.toCharArray());
			SSLContext tls = SSLContext.getInstance("TLS");
			// Only key managers are given: the server proves itself with the stub certificate,
			// while trust and randomness stay at their defaults.
			tls.init(kmf.getKeyManagers(), null, null);
			// Port 0 lets the system pick a free loopback port, read back when the config is
			// built; 10 is the connection backlog.
			canned = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 10);
			canned.setHttpsConfigurator(new HttpsConfigurator(tls));
			canned.createContext("/", x -> {
				String body = "";
				// A key that matches the end of the request path gives the body; with no match the
				// answer is an empty body with status 200. If several keys match, the last one in
				// the HashMap's order wins.
				for (Map.Entry<String, String> a : answers.entrySet())
					if (x.getRequestURI().getPath().endsWith(a.getKey()))
						body = a.getValue();
				byte[] b = body.getBytes(StandardCharsets.UTF_8);
				// The exact byte length is sent, so the client reads a fixed-length body.
				x.sendResponseHeaders(200, b.length);
				x.getResponseBody().write(b);
				x.close();
			});
			canned.start();
		}
		// The platform address is localhost with the picked port, so every Dao call given this
		// config goes to the canned server.
		return new RemoteConfig("localhost:" + canned.getAddress().getPort(),
				new JSONObject().put("group", new JSONObject().put("id", 1).put("name", "g")));
	}
}

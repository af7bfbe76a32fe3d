/*
 * Drives IxviLinLib against the local PaymentServer through AppHarness and checks two results of
 * each call: the String it returns at once (null means the job started, otherwise it names the
 * problem) and the code and text that the listener callback later stores in the harness fields.
 * Requests that reached request.php are read back from server.received, either to inspect what was
 * sent or to count them and prove that nothing was sent. The server is started once per class, so
 * sessions, users and tokens pile up across tests, and each test registers under its own imsi.
 */
package com.ixvilin.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.net.ServerSocket;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;

public class IxviLinLibTest extends AppHarness
{
	static final String MASTERCARD = "5555555555554444";
	/**
	 * System property that PaymentServer.start points at its token endpoint; the gateway-failure
	 * test rewrites it and must put it back.
	 */
	static final String TOKEN_URL = "ixvilin.sandbox.token_url";

	/** The last request.php request with that action. */
	static JSONObject lastSent(String action)
	{
		// Keeps overwriting the match while scanning in arrival order, so the newest request with
		// that action wins; null when none was sent.
		JSONObject found = null;
		for (JSONObject request : server.received)
			if (request.optString("action").equals(action)) found = request;
		return found;
	}

	/**
	 * Uses the harness fields session and cardHash, so a register call must have filled them
	 * first; answers the immediate String of IxviLinLib.paycard.
	 */
	String paycard(String card, String amount, String clientKey, boolean saveToken)
	{
		return IxviLinLib.paycard(activity, R.layout.otp, R.id.otp_webview, card, session, "cust-1", "info", "m-1",
				"op-1", "bni", amount, cardHash, clientKey, saveToken);
	}

	@Test
	public void callsNeedInitlibAndAContext()
	{
		// With a null listener every call answers "callback null", even with the placeholder card,
		// session and hash passed here.
		IxviLinLib.initlib(null, true, API_KEY);
		assertEquals("callback null", IxviLinLib.regcard(activity, "i", "f", "l", "a@b.cd", "0812345", VISA, "12", "99", "a", "c", "10110", "123"));
		assertEquals("callback null", IxviLinLib.login(activity, "s", "i", "p"));
		assertEquals("callback null", paycard("card", "100", "ck", false));
		assertEquals("callback null", IxviLinLib.paytoken(activity, "t", "s", "c", "i", "m", "o", "b", "100", "h"));
		// The listener is restored first, so the null Context is what these two calls report.
		IxviLinLib.initlib(this, true, API_KEY);
		assertEquals("context null", IxviLinLib.login(null, "s", "i", "p"));
		assertEquals("context null", IxviLinLib.paytoken(null, "t", "s", "c", "i", "m", "o", "b", "100", "h"));
	}

	@Test
	public void regcardReturnsTheFirstBadFieldAndSendsNothing()
	{
		// Snapshot of the request count; the last assert shows that no rejected regcard reached
		// the server.
		int sent = server.received.size();
		// Last year's two digits, zero-padded; with month 12 the card is already past its expiry.
		String lastYear = String.format("%02d", (Calendar.getInstance().get(Calendar.YEAR) - 1) % 100);
		// Each call differs from an accepted one in a single field. Year "99" keeps the other
		// calls unexpired.
		assertEquals("firstname null", IxviLinLib.regcard(activity, "i", "", "l", "a@b.cd", "0812345", VISA, "12", "99", "a", "c", "10110", "123"));
		assertEquals("email invalid", IxviLinLib.regcard(activity, "i", "f", "l", "ab.cd@", "0812345", VISA, "12", "99", "a", "c", "10110", "123"));
		// Six digits after the leading 0 are rejected, while "0812345" passes in the other calls.
		assertEquals("phone invalid", IxviLinLib.regcard(activity, "i", "f", "l", "a@b.cd", "081234", VISA, "12", "99", "a", "c", "10110", "123"));
		assertEquals("cvv null", IxviLinLib.regcard(activity, "i", "f", "l", "a@b.cd", "0812345", VISA, "12", "99", "a", "c", "10110", ""));
		// Luhn: one digit off
		assertEquals("card number invalid", IxviLinLib.regcard(activity, "i", "f", "l", "a@b.cd", "0812345", "5555555555554445", "12", "99", "a", "c", "10110", "123"));
		assertEquals("expired month/year invalid", IxviLinLib.regcard(activity, "i", "f", "l", "a@b.cd", "0812345", VISA, "13", "99", "a", "c", "10110", "123"));
		assertEquals("card expired", IxviLinLib.regcard(activity, "i", "f", "l", "a@b.cd", "0812345", VISA, "12", lastYear, "a", "c", "10110", "123"));
		// An empty cvv gives "cvv null", but a two-digit one gives "cvv invalid".
		assertEquals("cvv invalid", IxviLinLib.regcard(activity, "i", "f", "l", "a@b.cd", "0812345", VISA, "12", "99", "a", "c", "10110", "12"));
		// A four-digit postal code is rejected; "10110" passes.
		assertEquals("postal code invalid", IxviLinLib.regcard(activity, "i", "f", "l", "a@b.cd", "0812345", VISA, "12", "99", "a", "c", "1011", "123"));
		assertEquals(sent, server.received.size());
	}

	@Test
	public void regcardRegistersTheUserAndTheEncryptedCard() throws Exception
	{
		assertEquals(0, register("510010000000001", VISA));
		JSONObject card = lastSent("CARD");
		assertEquals(card.getString("session"), session);
		// The server answers the hex SHA-1 of the encrypted card, and 20 bytes give 40 hex
		// characters.
		assertEquals(40, cardHash.length());
		assertEquals(card.getJSONObject("card").getString("cc"), encryptedCard);
		assertFalse(encryptedCard.contains(VISA));
		// The BIN is the first six digits of the plain card number.
		assertEquals("411111", bin);
		// the phone's leading 0 becomes 62
		assertEquals("6281234567890", lastSent("AUTH").getString("phone"));
		// a dot early in the local part is a normal address
		assertEquals(0, call(() -> IxviLinLib.regcard(activity, "510010000000007", "f", "l", "a.b@example.com", "0812345", VISA, "12", "99", "a", "c", "10110", "123")));
	}

	@Test
	public void loginChecksThePasswordAndOpensANewSession() throws Exception
	{
		String imsi = "510010000000002";
		register(imsi, VISA);
		// The password that regcard generated is only visible in the AUTH request it sent, under
		// password.new1.
		String password = lastSent("AUTH").getJSONObject("password").getString("new1");
		String registered = session;
		int sent = server.received.size();
		// Both empty fields are refused locally, as the unchanged count below confirms.
		assertEquals("session null", IxviLinLib.login(activity, "", imsi, password));
		assertEquals("password null", IxviLinLib.login(activity, registered, imsi, ""));
		assertEquals(sent, server.received.size());

		assertEquals(0, call(() -> IxviLinLib.login(activity, registered, imsi, password)));
		// A successful AUTH login gets a fresh session from the server, and registercb overwrites
		// the harness field with it.
		assertNotEquals(registered, session);
		// signed in the order of every other AUTH request: session before api key
		JSONObject request = lastSent("AUTH");
		// The date comes from the request itself, so the expected signature does not depend on the
		// clock.
		byte[] digest = MessageDigest.getInstance("SHA1").digest((registered + API_KEY + request.getString("date") + "AUTH3" + password + imsi).getBytes());
		assertEquals(HttpApi.toHex(digest, 0, digest.length), request.getString("signature"));
		// The server's fail(11) comes back as the callback code, and its info becomes the callback
		// text.
		assertEquals(11, call(() -> IxviLinLib.login(activity, registered, imsi, password + "x")));
		assertEquals("wrong imsi or password", text);
	}

	@Test
	public void paycardWithVisaGoesThroughThe3DSecureScreen() throws Exception
	{
		register("510010000000003", VISA);
		// The Visa number starts with 4, so the token answer carries a redirect_url and paycard
		// opens OTPBrowser.
		assertNull(paycard(encryptedCard, "15000", "client-key", false));
		Intent started = await(() -> shadowOf(activity).getNextStartedActivity());
		OTPBrowser otp = passOtpScreen(started);
		WebView web = otp.findViewById(R.id.otp_webview);
		// The WebView loaded exactly the 3-D Secure URL carried by the Intent.
		assertEquals(started.getDataString(), shadowOf(web).getLastLoadedUrl());
		assertEquals(0, (int) code);
		assertTrue(order.startsWith("ORDER-"));
		// The server echoes the amount of the SUBMIT request in bank_result.
		assertEquals("15000", new JSONObject(bankResult).getString("gross_amount"));
		assertTrue(otp.isFinishing());
	}

	@Test
	public void paycardWithoutRedirectSubmitsAtOnce() throws Exception
	{
		register("510010000000004", MASTERCARD);
		// A Mastercard token has no redirect_url, so paycard submits directly and the callback
		// reports code 4 with no screen opened.
		assertEquals(4, call(() -> paycard(encryptedCard, "20000", "client-key", false)));
		assertTrue(order.startsWith("ORDER-"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void paytokenPaysOnlyWithASavedToken() throws Exception
	{
		register("510010000000005", MASTERCARD);
		// saveToken true makes the server add a saved_token_id to bank_result.
		assertEquals(4, call(() -> paycard(encryptedCard, "20000", "client-key", true)));
		String saved = new JSONObject(bankResult).getString("saved_token_id");

		assertEquals(0, call(() -> IxviLinLib.paytoken(activity, saved, session, "cust-1", "info", "m-2", "op-1", "bni", "20000", cardHash)));
		// A token the server never saved gets fail(12), which comes back as the callback code.
		assertEquals(12, call(() -> IxviLinLib.paytoken(activity, "never-saved", session, "cust-1", "info", "m-3", "op-1", "bni", "20000", cardHash)));
		// a paycard after a paytoken asks the gateway again
		assertEquals(4, call(() -> paycard(encryptedCard, "20000", "client-key", false)));
	}

	@Test
	public void paycardReportsGatewayFailuresAndLogsThem() throws Exception
	{
		register("510010000000006", MASTERCARD);
		String tokenUrl = System.getProperty(TOKEN_URL);
		int unused;
		// The socket is closed again at once, so nothing listens on that port and a connection
		// there fails.
		try (ServerSocket socket = new ServerSocket(0)) { unused = socket.getLocalPort(); }
		try
		{
			// Only the path changes, so the request reaches the server but finds no handler and
			// gets 404.
			System.setProperty(TOKEN_URL, tokenUrl.replace("/v2/token/encrypt", "/nowhere"));
			assertEquals(3, call(() -> paycard(encryptedCard, "20000", "client-key", false)));
			assertEquals("[404 Not Found]", text);
			// The failure is also sent to the server as a LOG request whose message is Base64
			// text.
			String logged = new String(Base64.getDecoder().decode(lastSent("LOG").getString("message")));
			assertTrue(logged, logged.contains("404 Not Found"));

			System.setProperty(TOKEN_URL, "http://127.0.0.1:" + unused + "/v2/token/encrypt?secure=true&bank=");
			// A refused connection is reported as code 1 with "[no network]".
			assertEquals(1, call(() -> paycard(encryptedCard, "20000", "client-key", false)));
			assertEquals("[no network]", text);
		}
		finally
		{
			// Restored in finally because later tests share the same server and property.
			System.setProperty(TOKEN_URL, tokenUrl);
		}
		// An empty amount is answered at once with "Free", before any client key or network check.
		assertEquals("Free", paycard(encryptedCard, "", "client-key", false));
		assertEquals("client key null", paycard(encryptedCard, "20000", "", false));
		Connection gateway = new Connection();
		// An empty second argument leaves error code 5 on the Connection.
		gateway.getTokenv2("client-key", "", "20000", "bni");
		assertEquals(5, gateway.getErrorCode());
	}
}

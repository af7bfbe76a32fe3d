package com.ixvilin.library;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The example: an app that registers a card, logs in, pays by card through the 3-D Secure screen
 * and pays again with the saved token, against the stand-in server (stubs/). It prints each return
 * value and callback. Run it with: mvn -q test -Dtest=Example
 */
public class Example extends AppHarness
{
	static String returned(String job, String result)
	{
		System.out.println(job + " returned " + result);
		return result;
	}

	@Override
	public void registercb(int errorcode, String errortext, String session, String cardhash, String cardrsa, String binnumber)
	{
		System.out.println("  registercb(" + errorcode + ", " + errortext + ", session " + session + ", card hash " + cardhash
				+ ", encrypted card of " + cardrsa.length() + " chars, BIN " + binnumber + ")");
		super.registercb(errorcode, errortext, session, cardhash, cardrsa, binnumber);
	}

	@Override
	public void paymentcb(int errorcode, String errortext, String authcode, String response)
	{
		System.out.println("  paymentcb(" + errorcode + ", " + errortext + ", order " + authcode + ", bank result " + response + ")");
		super.paymentcb(errorcode, errortext, authcode, response);
	}

	@Test
	public void run() throws Exception
	{
		// The server keeps the password under this imsi, so login must send the same one.
		String imsi = "510011234567890";
		call(() -> returned("regcard", IxviLinLib.regcard(activity, imsi, "Budi", "Santoso", "budi@example.com", "081234567890",
				VISA, "12", "30", "Jl. Merdeka 1", "Jakarta", "10110", "123")));
		// Kept now because later callbacks overwrite these fields; login's callback replaces
		// session.
		String card = encryptedCard, hash = cardHash, registered = session;

		// regcard registers the user with RegCard's default password
		call(() -> returned("login", IxviLinLib.login(activity, registered, imsi, "YOUR_DEFAULT_PASSWORD")));

		// paycard is not run through call: with a Visa card, paymentcb comes only after the 3-D
		// Secure screen. So the started activity is awaited first.
		returned("paycard", IxviLinLib.paycard(activity, R.layout.otp, R.id.otp_webview, card, session, "cust-1", "info",
				"m-1", "op-1", "bni", "15000", hash, "client-key", true));
		Intent otp = await(() -> shadowOf(activity).getNextStartedActivity());
		System.out.println("  OTPBrowser opened on " + otp.getDataString());
		passOtpScreen(otp);
		// The member is there only because paycard's last argument asked to save the token.
		String saved = new JSONObject(bankResult).getString("saved_token_id");

		call(() -> returned("paytoken", IxviLinLib.paytoken(activity, saved, session, "cust-1", "info", "m-2", "op-1", "bni",
				"15000", hash)));
	}
}

package com.ixvilin.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.PaymentServer;

/** Plays the app for the tests and the example: an Activity, the listener, and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness implements IxviLinListener
{
	static final String API_KEY = "app-api-key";
	static final String VISA = "4111111111111111";
	/**
	 * BeforeClass runs once per test class, so every test of a class shares this server and its
	 * received list. Tests therefore compare sizes or use the last request.
	 */
	static PaymentServer server;

	Activity activity;
	/**
	 * This is an Integer so that null can mean no callback yet, which is what await polls for.
	 */
	Integer code;
	String text, session, cardHash, encryptedCard, bin, order, bankResult;

	@BeforeClass
	public static void startStandIn() throws Exception
	{
		server = PaymentServer.start();
	}

	@Before
	public void startApp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// This runs before every test, so a test that calls initlib with null leaves no trace in
		// the next one.
		IxviLinLib.initlib(this, true, API_KEY);
	}

	public void registercb(int errorcode, String errortext, String session, String cardhash, String cardrsa, String binnumber)
	{
		this.session = session; cardHash = cardhash; encryptedCard = cardrsa; bin = binnumber;
		text = errortext; code = errorcode;
	}

	public void paymentcb(int errorcode, String errortext, String authcode, String response)
	{
		order = authcode; bankResult = response;
		text = errortext; code = errorcode;
	}

	/** Runs the main looper until the value is there (the background tasks post back to it). */
	static <T> T await(Supplier<T> value) throws InterruptedException
	{
		// 1000 rounds of 10 ms, about 10 s before giving up. Idling the main looper runs the
		// callbacks the background tasks posted.
		for (int i = 0; i < 1000; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			T v = value.get();
			if (v != null) return v;
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	/** Runs a job that must return null (started), then waits for its callback and answers its code. */
	int call(Supplier<String> job) throws InterruptedException
	{
		// Cleared first so that a code left by an earlier callback is not taken as this call's
		// answer.
		code = null;
		String res = job.get();
		if (res != null) throw new AssertionError(res);
		return await(() -> code);
	}

	/** regcard with good fields and a card that expires this month, then waits for registercb. */
	int register(String imsi, String card) throws InterruptedException
	{
		Calendar now = Calendar.getInstance();
		// Calendar.MONTH counts from 0, hence the + 1: January gives "01".
		String month = String.format("%02d", now.get(Calendar.MONTH) + 1);
		// Two digits, as regcard takes the year. The current month must pass, since a past year
		// gives "card expired".
		String year = String.format("%02d", now.get(Calendar.YEAR) % 100);
		return call(() -> IxviLinLib.regcard(activity, imsi, "Budi", "Santoso", "budi@example.com", "081234567890",
				card, month, year, "Jl. Merdeka 1", "Jakarta", "10110", "123"));
	}

	/**
	 * Opens the OTPBrowser that paycard started and plays its WebView: loads the 3-D Secure page,
	 * finishes on the page it sends the browser to, and waits for paymentcb.
	 */
	OTPBrowser passOtpScreen(Intent started) throws Exception
	{
		OTPBrowser screen = Robolectric.buildActivity(OTPBrowser.class, started).setup().get();
		WebView web = screen.findViewById(R.id.otp_webview);
		// The shadow WebView does not fetch pages, so the page it was told to load is requested
		// here.
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// The redirect is not followed, so that its Location header, the page the browser would be
		// sent to, can be read.
		page.setInstanceFollowRedirects(false);
		String callback = page.getHeaderField("Location");
		// Run through call so that code is cleared first and the wait lasts until paymentcb.
		call(() -> { shadowOf(web).getWebViewClient().onPageFinished(web, callback); return null; });
		return screen;
	}
}

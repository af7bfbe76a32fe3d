package com.ixvilin.library;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HTTP calls behind Connection. Neither call throws an IOException: a request that fails
 * answers an object with no "ec" (postJson) or a gateway-style status (getString).
 */
public class HttpApi
{
	/**
	 * Pattern yyyy-MM-dd HH:mm:ss in the default time zone, with no zone marker. Locale.US keeps
	 * the digits ASCII whatever the device locale is.
	 */
	public static String getDate()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	/**
	 * Gives two lowercase hex digits per byte, so the result is 2 * length chars; bytes 0x0a, 0xff
	 * give "0aff". offset + length must not pass data.length.
	 */
	public static String toHex(final byte[] data, final int offset, final int length)
	{
		final StringBuilder hex = new StringBuilder(length * 2);
		for (int i = offset; i < offset + length; i++)
			hex.append(String.format("%02x", data[i] & 0xff));
		return hex.toString();
	}

	/** Posts the JSON and answers the server's JSON object; a body that is not JSON throws. */
	public static JSONObject postJson(final String url, final JSONObject json) throws JSONException
	{
		final String body;
		try
		{
			final HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("POST");
			// Both the output flag and the headers must be set before getOutputStream, which opens
			// the connection.
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			final OutputStream out = con.getOutputStream();
			out.write(json.toString().getBytes("UTF-8"));
			out.close();
			// HttpURLConnection throws an IOException here for a 4xx or 5xx status, so an error
			// status also ends as the empty object.
			body = read(con.getInputStream());
		}
		catch (final IOException e)
		{
			return new JSONObject();
		}
		// Parsed outside the try, so a body that is not JSON raises JSONException rather than
		// giving the empty object.
		return new JSONObject(body);
	}

	/**
	 * GETs the URL and answers the body. A non-200 answer comes back as {"status_code":"HTTP",
	 * "status_message":"<code> <reason>"}, a request that cannot be made as status_code "NETWORK".
	 */
	public static String getString(final String url)
	{
		final Map<String, String> status = new HashMap<String, String>();
		try
		{
			final HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			// getResponseCode opens the connection; failing to connect lands in the catch as
			// NETWORK.
			final int code = con.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK)
				return read(con.getInputStream());
			status.put("status_code", "HTTP");
			status.put("status_message", code + " " + con.getResponseMessage());
		}
		catch (final IOException e)
		{
			status.put("status_code", "NETWORK");
			// valueOf turns a null message into "null"; org.json leaves a null map value out,
			// which would drop status_message.
			status.put("status_message", String.valueOf(e.getMessage()));
		}
		return new JSONObject(status).toString();
	}

	private static String read(final InputStream in) throws IOException
	{
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		final byte[] chunk = new byte[4096];
		int n;
		// All chunks are joined before decoding, so a UTF-8 character split across two reads stays
		// whole. The body is decoded as UTF-8 whatever charset the server names.
		while ((n = in.read(chunk)) > 0)
			buffer.write(chunk, 0, n);
		in.close();
		return buffer.toString("UTF-8");
	}
}

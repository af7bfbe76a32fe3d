/*
 * STAND-IN, not the real services: the library's payment server (request.php, one "action" per
 * JSON request) and the card gateway's token endpoint cannot be had here, so a test or the example
 * starts this small server on 127.0.0.1 and it points the library's sandbox settings at itself.
 * It answers from what it was sent and what it keeps: the sessions it opened, users under their
 * imsi and password, cards under a hash of their packed data, the tokens it issued and saved.
 * Its RSA key pair matches the modulus in RegCard.CryptRSA; a deployment puts the gateway's there.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentServer
{
	private static final String MODULUS = "dad7ba1b6b5e0bba9c07b55312d7c9bf909be34ef9497f71469603b9481c1327fa40348a0c8506d1ff84a3883ca4ddeb"
		+ "b780b62ebe08c8a141008e5ddf0e0b5996615dfbc735e9697aa0b22d11f250fb74a306e5414b2f31aaaebe276dea9bc9"
		+ "52f1d64e9832a4478cf72d07685544ae7829ea15014c3ff688829a99aa7a7ae5d8e8f07429ac2312aacd1756a1b4a54c"
		+ "e737c774fac8d7cf0c9a37d8299d52e219c3d5e3c4dd62397317a2628b345c8cb1ec0d143c44dc3db0ebfd4a5f937a0e"
		+ "5d72faf2f3ac82067d663318148f5b95c966a9d5b5d874dafd4327a6ee2fd7aa8b594317b505b2a400c8501d385f0896"
		+ "fbb6336e8067a9c368ae56a8cd9e5197";
	private static final String PRIVATE_EXPONENT = "014d9e43372745cb9ba67d2d83e3dd4ea900240894b511ea8f943d3183c4392fe72e68c69bfc6659a6ca26fe61a8d6c1"
		+ "52b53b8ccf7a33d61dfe52f84036865015fe34ac436dee55dd59cf8d338abc22cc6faab644b53b904a7fb86edc0fab18"
		+ "d38cd06f8c6179bebc68f8de53ec9c87219a49ae1157908dcadc3d2ac1536816040831f9e7421e34addc5e1a5f8ff6c2"
		+ "2194dbbed45c81d64464722d8f433487e710bbfcd87011f90584127e6714951ec84dd0bc8d6d68015f9c3044e3ee9c41"
		+ "d096fb10bb47eee1243c68587c20f8ec5b4781a449a46d3fc6588d4bcbeca43b1c5df14508d8f6ed844122dbc754c702"
		+ "20172ef72b36bced33586fe8c8497d01";
	private static final String QUESTION = "What is the name of your first school?";
	private static final String CALLBACK = "https://api.sandbox.veritrans.co.id/v2/token/callback/";
	private static final String[] CARD_FIELDS = {"card_number", "card_exp_month", "card_exp_year", "card_cvv"};

	/** Every request.php request, in the order it came, as it was sent. */
	public final List<JSONObject> received = new CopyOnWriteArrayList<JSONObject>();

	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
	private final Map<String, String> cards = new ConcurrentHashMap<String, String>();
	private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();
	private final Set<String> savedTokens = ConcurrentHashMap.newKeySet();
	private final AtomicInteger orders = new AtomicInteger();
	private final PrivateKey key;
	private final String base;

	/** Starts on a free port of 127.0.0.1 and sets the library's two sandbox URLs to it. */
	public static PaymentServer start() throws Exception
	{
		final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final PaymentServer server = new PaymentServer("http://127.0.0.1:" + http.getAddress().getPort());
		http.createContext("/request.php", exchange -> {
			final JSONObject request = parse(read(exchange.getRequestBody()));
			server.received.add(request);
			send(exchange, 200, server.answer(request).toString());
		});
		http.createContext("/v2/token/encrypt", exchange -> send(exchange, 200, server.token(exchange.getRequestURI().getRawQuery()).toString()));
		http.createContext("/v2/3ds/", exchange -> {
			final String token = exchange.getRequestURI().getPath().substring("/v2/3ds/".length());
			if (!server.issuedTokens.contains(token))
			{
				send(exchange, 404, "unknown token");
				return;
			}
			// the OTP is taken as given: the page sends the browser on to the gateway's callback
			exchange.getResponseHeaders().set("Location", CALLBACK + token);
			send(exchange, 302, "");
		});
		http.start();
		System.setProperty("ixvilin.sandbox.host_url", server.base + "/request.php");
		System.setProperty("ixvilin.sandbox.token_url", server.base + "/v2/token/encrypt?secure=true&bank=");
		return server;
	}

	private PaymentServer(final String base) throws Exception
	{
		this.base = base;
		key = KeyFactory.getInstance("RSA").generatePrivate(
				new RSAPrivateKeySpec(new BigInteger(MODULUS, 16), new BigInteger(PRIVATE_EXPONENT, 16)));
	}

	private JSONObject answer(final JSONObject request)
	{
		try
		{
			final String action = request.optString("action");
			final JSONObject answer = new JSONObject().put("ec", 0).put("info", "OK");
			if (action.equals("PROPERTIES"))
			{
				final String session = UUID.randomUUID().toString();
				sessions.add(session);
				final JSONObject question = new JSONObject().put("hash", sha1(QUESTION)).put("question", QUESTION);
				return answer.put("session", session)
						.put("secret_questions", new JSONArray().put(question))
						.put("extra", new JSONObject().put("useragent", "Mozilla/5.0 (Linux; Android "
								+ request.optString("os_version") + "; " + request.optString("handset_version") + ")"));
			}
			if (!sessions.contains(request.optString("session")))
				return fail(10, "unknown session");
			if (action.equals("AUTH"))
			{
				final JSONObject password = request.getJSONObject("password");
				final String imsi = request.optString("imsi");
				if (password.optString("new1").length() > 0)
				{
					passwords.put(imsi, password.getString("new1"));
					return answer;
				}
				if (!password.optString("current").equals(passwords.get(imsi)))
					return fail(11, "wrong imsi or password");
				final String session = UUID.randomUUID().toString();
				sessions.add(session);
				return answer.put("session", session);
			}
			if (action.equals("CARD"))
			{
				final String cc = request.getJSONObject("card").getString("cc");
				final String hash = sha1(cc);
				cards.put(hash, cc);
				return answer.put("hash", hash);
			}
			if (action.equals("SUBMIT"))
			{
				final JSONObject card = request.getJSONObject("card");
				final String token = card.optString("token");
				if (!(card.optBoolean("use_save_token") ? savedTokens : issuedTokens).contains(token))
					return fail(12, "unknown token");
				final JSONObject bank = new JSONObject().put("status", "approved")
						.put("gross_amount", request.optString("gross_amount")).put("token", token);
				if (card.optBoolean("save_token_id"))
				{
					final String saved = UUID.randomUUID().toString();
					savedTokens.add(saved);
					bank.put("saved_token_id", saved);
				}
				return answer.put("order", "ORDER-" + orders.incrementAndGet()).put("bank_result", bank);
			}
			if (action.equals("LOG"))
				return answer;
			return fail(13, "unknown action");
		}
		catch (final JSONException e)
		{
			return fail(14, "bad request: " + e.getMessage());
		}
	}

	/** The gateway: decrypts the card fields and issues a token; a Visa card also gets a 3-D Secure page. */
	private JSONObject token(final String query)
	{
		final Map<String, String> params = new HashMap<String, String>();
		for (final String pair : query.split("&"))
		{
			final int eq = pair.indexOf('=');
			params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		final Map<String, String> answer = new HashMap<String, String>();
		final String[] card = new String[CARD_FIELDS.length];
		try
		{
			final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			for (int i = 0; i < card.length; i++)
				card[i] = new String(cipher.doFinal(Base64.getDecoder().decode(params.get(CARD_FIELDS[i]))), "UTF-8");
		}
		catch (final Exception e)
		{
			answer.put("status_code", "400");
			answer.put("status_message", "card cannot be decrypted");
			return new JSONObject(answer);
		}
		final String token = card[0].substring(0, 6) + "-" + card[0].substring(card[0].length() - 4) + "-" + UUID.randomUUID();
		issuedTokens.add(token);
		answer.put("status_code", "200");
		answer.put("status_message", "OK");
		answer.put("token_id", token);
		if (card[0].startsWith("4"))
			answer.put("redirect_url", base + "/v2/3ds/" + token);
		return new JSONObject(answer);
	}

	private static JSONObject fail(final int ec, final String info)
	{
		final Map<String, Object> answer = new HashMap<String, Object>();
		answer.put("ec", ec);
		answer.put("info", info);
		return new JSONObject(answer);
	}

	private static JSONObject parse(final String body)
	{
		try
		{
			return new JSONObject(body);
		}
		catch (final JSONException e)
		{
			return new JSONObject();
		}
	}

	private static String sha1(final String text)
	{
		try
		{
			final StringBuilder hex = new StringBuilder();
			for (final byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8")))
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		}
		catch (final Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static String read(final InputStream in) throws IOException
	{
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		in.transferTo(buffer);
		return buffer.toString("UTF-8");
	}

	private static void send(final HttpExchange exchange, final int status, final String body) throws IOException
	{
		final byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		final OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}

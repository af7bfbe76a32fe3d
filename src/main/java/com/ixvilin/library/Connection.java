/*
 * Builds, signs and sends account, card, tokenization, payment and logging requests for a payment
 * client, and keeps the outcome of the most recent call in instance fields. Each public operation
 * resets some of that state, builds a JSONObject, adds a hex SHA-1 "signature" over chosen field
 * values in a fixed order, and posts it to the main or sandbox endpoint picked by
 * IxviLinLib.issandbox. Results are not returned directly; callers read them through the getters
 * after the call. Card details travel as one length-prefixed string: addCard produces it, and
 * getTokenv2 splits it again to build a token query URL.
 */
package com.ixvilin.library;

import android.os.Build;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.util.encoders.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public 	class 	Connection 
{
	/**
	 * Human-readable message from the last call: the server "info" field, or a bracketed local tag
	 * such as "[no network]" or "Free".
	 */
	private String 			info 		= "";
	private String 			order 		= "";
	private String			bank_result	= "";
	private String 			otp_url 	= "";
	/**
	 * Token from the last token call or SUBMIT response; getSaveToken copies the caller's saved
	 * token in here.
	 */
	private String 			token_id 	= "";
	/**
	 * Set from the response "hash" only when addCard gets ec 0; otherwise it stays empty.
	 */
	private String 			card_hash 	= "";
	private String 			session_result 	= "";
	/**
	 * Result code of the last call: the server "ec", or a local code. Local codes are 1 for IO or
	 * network failure, 2 for JSON failure, 3 for a status or missing-field problem, 4 for a token
	 * without redirect, 5 for an unpack failure and 153 for a zero total; -1 is the reset value.
	 */
	private int				errorcode	= -1;
	
	
	private final String HOST_URL 	= "https://api.paylib.example:4122/paylib/v1/request.php";
	/**
	 * The sandbox URLs can be overridden with JVM system properties, read once when the instance
	 * is created; the production URLs are fixed.
	 */
	private final String HOST_URL_SANDBOX 	= System.getProperty("ixvilin.sandbox.host_url", "https://api.paylib.example:4122/paylib/sandbox.v1/request.php");
	/**
	 * Bank name and query parameters are appended directly after the trailing "bank=" by
	 * getTokenv2.
	 */
	private final String TOKEN_URL 	= "https://api.veritrans.co.id/v2/token/encrypt?secure=true&bank="; 
	private final String TOKEN_URL_SANDBOX 	= System.getProperty("ixvilin.sandbox.token_url", "https://api.sandbox.veritrans.co.id/v2/token/encrypt?secure=true&bank="); 
	
	public 			String 	ErrorMessage() 			{ return info;	}
	public 			String 	getOtpUrl() 				{ return otp_url; }
	public 			String	getTokenId()				{ return token_id; }
	public 			String  getOrder()					{ return order; }
	public 			String	getBankResult()				{ return bank_result; }
	public 			int	 	getErrorCode() 				{ return errorcode;	}
	public	 		void 	setErrorcode(final int errcode) { errorcode = errcode; }
	public 			String  getCardHash()				{ return card_hash; }
	public 			String  getSession()				{ return session_result; }
	
	public			void	setOtpUrl(final String otpurl){ otp_url = otpurl;	}
	
	// Packs each value as a 3-digit length prefix followed by the value itself
	private 	String 	packCC(final 	String 	number, 
			 	 	 	 	final 	String 	expire_month,
			 	 	 		final 	String 	expire_year,
			 	 	 		final 	String 	vcc)
	{
		// The capacity of 12 covers the four 3-character length prefixes.
		final StringBuffer buffer = new StringBuffer(12 + number.length() + expire_month.length() + expire_year.length() + vcc.length());
		// Zero-pads each length to three digits: length 2 becomes "002", length 16 becomes "016".
		// Lengths of 1000 or more would produce a longer prefix that unpackCC cannot read back.
		if (number.length() < 10)
		{
			buffer.append("00");
		}
		else if(number.length() < 100)
		{
			buffer.append("0");
		}

		buffer.append(String.valueOf(number.length()));
		buffer.append(number);
		
		if (expire_month.length() < 10)
		{
			buffer.append("00");
		}
		else if(expire_month.length() < 100)
		{
			buffer.append("0");
		}
		
		buffer.append(String.valueOf(expire_month.length()));
		buffer.append(expire_month);
		
		
		
		if (expire_year.length() < 10)
		{
			buffer.append("00");
		}
		else if(expire_year.length() < 100)
		{
			buffer.append("0");
		}
		
		buffer.append(String.valueOf(expire_year.length()));
		buffer.append(expire_year);
		
		
		if (vcc.length() < 10)
		{
			buffer.append("00");
		}
		else if(vcc.length() < 100)
		{
			buffer.append("0");
		}
		
		buffer.append(String.valueOf(vcc.length()));
		buffer.append(vcc);
		
		return buffer.toString();
	}
	
	// Splits a string built by packCC back into its four length-prefixed values; null if fewer are there
	private String[] unpackCC(String cc)
	{
		int 			i	= 0;
		final String[] 	r	= new String[4];
		int				pos	= 0;
		// Reads a 3-digit length, then that many characters, four times. For a 16-digit number and
		// a 2-character month the input starts "016" + number + "002" + month.
		while(i < 4 && pos < cc.length())
		{
			final String t = cc.substring(pos, pos + 3); pos += 3;
			final int len = Integer.valueOf(t); 
			r[i++] = cc.substring(pos, pos + len); pos += len;
		}
		
		// Returns null when the string ends before all four values are read, for example an empty
		// string.
		return i < 4 ? null : r;
	}
	
	/**
	 * Escapes only '+' and '/'; every other character, including '&' and '=', passes into the
	 * query unchanged.
	 */
	private String	VT_URLEncode(final String in)
	{
		String s = in;
		s = s.replaceAll("\\+", "%2B");
		s = s.replaceAll("/", "%2F");
		return s;
	}
	/**
	 * Sends an AUTH request carrying the profile, password triple, secret question and cards. The
	 * body uses IxviLinLib.api_key, while the signature hashes the api_key parameter. Unlike
	 * login, it leaves the result fields untouched and lets every exception reach the caller.
	 */
	private JSONObject auth(final 	String api_key, final 	String session, final 	String imsi, int action_index,
			 	 	 		final 	String fname, final 	String lname, final 	String idcard, final 	String gender,
			 	 	 		final	String email, final 	String phonenumber,
			 	 	 		final 	String home, final 	String office,
			 	 	 		final 	String birthday,
			 	 	 		final 	String userid,
			 	 	 		final 	String currentPass, final 	String newPass, final 	String newpass2,
			 	 	 		final 	String question, final 	String answer,
			 	 	 		final  	JSONArray cards,final 	String ziphome,
			 	 	 		final 	String zipoffice) throws JSONException, NoSuchAlgorithmException, IOException
	{
		final 	String date 	= HttpApi.getDate();
		final 	JSONObject json = new JSONObject();
		json.put("session", session);
		json.put("api_key", IxviLinLib.api_key);
		json.put("imsi", imsi);
		json.put("date", date);
		json.put("action", "AUTH");
		json.put("action_index", action_index);
		final JSONObject fullname = new JSONObject();
		fullname.put("first", fname); fullname.put("last", lname);
		json.put("name", fullname);
		json.put("idcard", idcard);
		json.put("gender", gender);
		json.put("email", email);
		json.put("phone", phonenumber);
		json.put("address1", home);
		json.put("address2", office);
		json.put("zip_code1", ziphome);
		json.put("zip_code2", zipoffice);
		json.put("userid", userid);
		json.put("birthdate", birthday);
		final JSONObject password = new JSONObject();
		password.put("current", currentPass);
		password.put("new1", newPass); password.put("new2", newpass2);
		json.put("password", password);
		final JSONObject secret = new JSONObject();
		secret.put("hash", question);
		secret.put("answer", answer);
		json.put("secret_question", secret);
		// A null cards list is sent as an empty array so the field is always present.
		if(cards == null)
			json.put("cards", new JSONArray());
		else
			json.put("cards", cards);
	    
		// The digest covers the field values concatenated with no separators, in this exact order,
		// using the platform default charset. Adding, removing or reordering an update changes the
		// signature, and any null argument throws here.
		final MessageDigest sh1 = MessageDigest.getInstance("SHA1");
		sh1.update(session.getBytes());
		sh1.update(api_key.getBytes());
		sh1.update(date.getBytes());
		sh1.update("AUTH".getBytes());
		sh1.update(String.valueOf(action_index).getBytes());
		sh1.update(fname.getBytes());
		sh1.update(lname.getBytes());
		sh1.update(birthday.getBytes());
		sh1.update(email.getBytes());
		sh1.update(userid.getBytes());
		sh1.update(phonenumber.getBytes());
		sh1.update(currentPass.getBytes());
		sh1.update(newPass.getBytes());
		sh1.update(newpass2.getBytes());
		sh1.update(question.getBytes());
		sh1.update(answer.getBytes());
		sh1.update(imsi.getBytes());
		sh1.update(home.getBytes());
		sh1.update(office.getBytes());
		sh1.update(idcard.getBytes());
		sh1.update(gender.getBytes());
		sh1.update(ziphome.getBytes());
		sh1.update(zipoffice.getBytes());
		
		byte[] digest = sh1.digest();
		json.put("signature", HttpApi.toHex(digest, 0, digest.length));
		return  HttpApi.postJson(IxviLinLib.issandbox ? HOST_URL_SANDBOX : HOST_URL, json);
	}
	
	
	/**
	 * Registers a user through AUTH with action_index 0 and stores ec, info and the returned
	 * session. The same password is sent as both new1 and new2, and the unused profile fields are
	 * sent as empty strings.
	 */
	public	void 			createBiodata(final String api_key, 
										  final String session,
										  final String imsi,
										  final String fname, 
										  final String lname,
										  final String email,
										  final String phonenumber,
										  final String birthday,
										  final String userid,
										  final String question,
										  final String answer,
										  final String password)
	{
	    info 		= "";
	    errorcode = -1;
		try
		{
			final JSONObject json = auth(api_key,session, imsi, 0, fname, lname,"","",email,phonenumber, "","",birthday, userid,"",password,password,question,answer,null,"","");
			// Reads "ec" with -1 passed as the fallback, so a response without ec leaves the code
			// at -1.
			errorcode = JSonUtil.getInt(json,"ec", -1);
			if(json.has("info"))
				info = json.getString("info");
			if(json.has("session"))
				session_result	= json.getString("session");
		}
		catch (final JSONException e)		
		{  
			// JSON failures map to 2, IO failures to 1, and a missing SHA-1 algorithm to -1.
			errorcode = 2; 
		}
		catch (final IOException e) 
		{
			errorcode = 1;
		}
		catch (final NoSuchAlgorithmException e) 
		{ 
			errorcode = -1; 
		}
	}
	
	
	/**
	 * Packs the card details, sends them through a CARD request and, on ec 0, stores the returned
	 * card hash. It returns the packed card string on success and "" on any failure. The caller
	 * keeps the returned string for getTokenv2.
	 */
	public	String 		addCard(final String session,
			   						final String password,
			   						final String binnumber,
			   						final String firstname, final String lastname,
									final String number,
									final String expired_month,
									final String expired_year,
									final String address1,final String address2,
									final String city,
									final String state,
									final String zip_code,
									final String vcc,
									final String imsi)
	{
		info 		= "";
	    errorcode 	= -1;
		card_hash 	= "";
		try
		{  
			// The returned string holds the raw number, expiry and verification value. It is also
			// placed in the request body and hashed into the signature.
			final String cc = packCC(number, expired_month, expired_year, vcc);	
		    final JSONObject json = card(session, password, binnumber, 0, "", firstname, lastname,
											cc, address1, address2, city, state, zip_code);
			errorcode = JSonUtil.getInt(json, "ec", -1);
			if(json.has("info"))
				info = json.getString("info");
			// A non-zero ec returns "" before any hash is read, so card_hash stays empty.
			if(errorcode == 0)
				card_hash	= json.getString("hash");
			else
				return "";
			return cc;
		}
		catch (final IOException e)   
		{ 
			errorcode = 1; return "";
		}
		catch (final JSONException e) 
		{
			errorcode = 2; return "";
		}  	
		catch (final NoSuchAlgorithmException e) 
		{ 
			errorcode = -1; return "";
		}
	}

	/**
	 * Builds and posts the CARD request, with name and address as nested objects inside "card" and
	 * the current password as "password.current". It clears info first but leaves errorcode to the
	 * caller.
	 */
	private 	JSONObject card(final 	String session,
					 	        final 	String password,
					 	        final 	String binnumber,
					 	        final	int action_index,
					 	        final	String hashcc,
					 	        		final String firstname, final String lastname,
					 	        		final String cc,
					 	        		String address1,String address2,
					 	        		String city,
					 	        		String state,
					 	        		String zip_code) throws JSONException, NoSuchAlgorithmException, IOException
	{
		info 					= "";
		final String date 		= HttpApi.getDate();
		final String action 	= "CARD";
		
		final JSONObject json = new JSONObject();
		json.put("session", session);
		json.put("api_key", IxviLinLib.api_key);
		json.put("date", date);
		json.put("action", action);
		json.put("action_index", action_index);
		// addCard passes an empty string here; the value is still hashed, right after the
		// password.
		json.put("hash", hashcc);
		
		final JSONObject card = new JSONObject();
		JSONObject j = new JSONObject();
		j.put("first", firstname);
		j.put("last", lastname);
		card.put("name", j);
		card.put("cc", cc);
		card.put("bin_number", binnumber);
		j = new JSONObject();
		j.put("address1", address1);
		j.put("address2", address2);
		j.put("city", city);
		j.put("state", state);
		j.put("zip_code", zip_code);
		card.put("address", j);
		
		json.put("card", card);
		
		j = new JSONObject();
		j.put("current", password);
		json.put("password", j);
		
		
		final MessageDigest sh1 = MessageDigest.getInstance("SHA1");
		sh1.update(session.getBytes());  sh1.update(IxviLinLib.api_key.getBytes());  sh1.update(date.getBytes());   sh1.update(action.getBytes());
		sh1.update(String.valueOf(action_index).getBytes());
		sh1.update(password.getBytes());
		sh1.update(hashcc.getBytes()); sh1.update(firstname.getBytes()); sh1.update(lastname.getBytes()); sh1.update(cc.getBytes());
		sh1.update(binnumber.getBytes());
		sh1.update(address1.getBytes()); sh1.update(address2.getBytes()); sh1.update(city.getBytes());
		sh1.update(state.getBytes()); sh1.update(zip_code.getBytes());
		
		byte[] digest = sh1.digest();
		json.put("signature", HttpApi.toHex(digest, 0, digest.length));
		
		// Any IOException from the post propagates to addCard, which maps it to 1.
		return HttpApi.postJson(IxviLinLib.issandbox ? HOST_URL_SANDBOX : HOST_URL, json);
	}

	
	
	//if status code != 200
	//	http error
	//	status message
	//if status code == 200
	//	if "token id exist" not empty and "redirect url" not empty 
	//		return success.
	//	else if "token id exits" not empty and "redirect url" null (maybe't needed)
	//		return success.
	//	else 
	//		return failed.
	public 		void 	getTokenv2(final String client_key, 
			        	 			final String cc, 
			        	 			final String total, 
			        	 			final String bank)
	{ 
		// Clears the token-related results, but not errorcode, before any early return.
		info = ""; token_id = ""; otp_url = ""; order	= "";
		
		// A total of "0", "00", empty or null is treated as free: it sets 153 and makes no network
		// call.
		if(total == null || total.length() == 0 || Integer.valueOf(total) == 0)
		{ info = "Free"; errorcode	= 153; return; }
		

		// cc must be the string produced by packCC or addCard; anything with fewer than four
		// values yields code 5.
		final String[] card = unpackCC(cc);
		if(card == null)
		{
			info = "[decrypt error]" ; errorcode = 5;
			return;
		}
		
		// Card fields are sent as query parameters, escaped only for '+' and '/'. Bank, total and
		// client key are appended unescaped.
		final StringBuffer buffer = new StringBuffer(IxviLinLib.issandbox ? TOKEN_URL_SANDBOX : TOKEN_URL);
		buffer.append(bank);
		buffer.append("&gross_amount="); buffer.append(total); 
		buffer.append("&card_number="); buffer.append(VT_URLEncode(card[0])); 
		buffer.append("&card_exp_month="); buffer.append(VT_URLEncode(card[1]));
		buffer.append("&card_exp_year="); buffer.append(VT_URLEncode(card[2]));
		buffer.append("&card_cvv="); buffer.append(VT_URLEncode(card[3]));
		buffer.append("&client_key="); buffer.append(client_key);
		
		// The raw response text is kept so it can be forwarded by sendErrorCode when the call
		// fails.
		final String result = HttpApi.getString(buffer.toString());
		try
		{
			final JSONObject json = new JSONObject(result);
			final String code = JSonUtil.getString(json,"status_code", "");
			// With status "200", token plus redirect gives 0, token alone gives 4, and no token
			// gives 3. In that last case info is "[token_id null]" followed by "[redirect_url
			// null]" if that field is missing too.
			if(code.equals("200"))
			{
				if(json.has("token_id") && json.has("redirect_url"))
				{
					errorcode 		= 0;
					token_id 		= json.getString("token_id");
					otp_url 		= json.getString("redirect_url");
				}
				else if(json.has("token_id"))
				{
					errorcode 		= 4;
					token_id 		= json.getString("token_id");
				}
				else
				{
					errorcode = 3;
					if(!json.has("token_id"))
						info = "[token_id null]";
					if(!json.has("redirect_url"))
						info += "[redirect_url null]";
				}
			}
			else
			{
				// The status code "HTTP" maps to 3 with the status message in brackets; any other
				// non-200 code maps to 1 with "[no network]".
				errorcode = code.equals("HTTP") ? 3 : 1;
				if(errorcode == 3)
				{
					info = "[" + JSonUtil.getString(json, "status_message", "") + "]";
				}
				else
					info = "[no network]";
			}
		}
		catch(final JSONException e)
		{
			errorcode = 2;
			info = "[json error]";
		}
		
		// Codes 0 and 4 count as success; every other outcome, including JSON errors, posts the
		// raw response as a LOG request.
		if(errorcode != 0 && errorcode != 4)
			sendErrorCode(result);
	}

	
	/**
	 * Reuses an already saved card token instead of requesting a new one, with the same zero-total
	 * check as getTokenv2.
	 */
	public 		void 	getSaveToken(final String card_token, 
			        	 		final String total)
	{ 
		info = ""; token_id = ""; otp_url = ""; order	= "";
	
		if(total == null || total.length() == 0 || Integer.valueOf(total) == 0)
		{ info = "Free"; errorcode	= 153; return; }
		
		errorcode = 0;
		token_id = card_token;
		// otp_url is set to null rather than "", so callers of getOtpUrl must handle null after
		// this method.
		otp_url = null;
	}
	
	/**
	 * Posts a LOG request whose message is the Base64 of the given text, signed with the library
	 * session, api key and customer id. Its result is discarded and no result field changes.
	 */
	private void sendErrorCode(String emsg)
	{
		try {
			final byte[]	b64 		= Base64.encode(emsg.getBytes());
			final String 	encoded 	= new String(b64);
		
			final String 	email 		= "";
			final String 	fname 		= "";
			final String 	lname 		= "";
			// The customer id goes in the "phone" field and is hashed last. email and names are
			// sent and hashed as empty strings.
			final String 	phone 		= IxviLinLib.customerid;
			final String 	session 	= IxviLinLib.session;
			final String 	date 		= HttpApi.getDate();
			final String 	action 		= "LOG";
			final String 	action_index = "0";
			final JSONObject json = new JSONObject();
			json.put("session", session); 
			json.put("api_key", IxviLinLib.api_key);
			json.put("date", date);
			json.put("action", action); 
			json.put("action_index", action_index);
			json.put("message", encoded); 
			json.put("email", email); 
			json.put("first", fname); 
			json.put("last", lname); 
			json.put("phone", phone);
			
			MessageDigest sh1 = MessageDigest.getInstance("SHA1");
			sh1.update(session.getBytes()); sh1.update(IxviLinLib.api_key.getBytes()); sh1.update(date.getBytes());
			sh1.update(action.getBytes()); sh1.update(action_index.getBytes());
			sh1.update(encoded.getBytes());
			sh1.update(email.getBytes()); sh1.update(fname.getBytes()); sh1.update(lname.getBytes());
			sh1.update(phone.getBytes());
			byte[] digest = sh1.digest();
			json.put("signature", HttpApi.toHex(digest, 0, digest.length));

			// The response is ignored, and JSON and algorithm failures are swallowed. Any
			// IOException from this post propagates out of getTokenv2.
			HttpApi.postJson(IxviLinLib.issandbox ? HOST_URL_SANDBOX : HOST_URL, json);
		}catch (JSONException e) {
		}catch (NoSuchAlgorithmException e) {
		}
	}
	
	/**
	 * Sends a SUBMIT payment request and stores ec, info, order, otp_url, token and bank_result
	 * from the response. The method always returns 0; the outcome is read from getErrorCode and
	 * the other getters.
	 */
	public 		int		submit(final String session,  final String api_key,final String password, 
	   		   				   final String type, 
	   		   				   final String customer_id, 
			   				   final String operator,  
			   				   final String amount, final String mtrxid, final String trx_id, final int quantity, 
			   				   final String card_hash, final String card_token, final String action_index,
			   				   final boolean save_token_id, final String _total, final boolean use_save_token,
			   				   final String cc_info,final String bank, final JSONObject extra)
	{
		// bank_result is not reset here, so it keeps the previous call's value when the response
		// lacks it.
		errorcode = -1; info = ""; order = ""; otp_url = ""; token_id = "";
		try
		{
			final String date = HttpApi.getDate();
			final JSONObject json = new JSONObject();
			json.put("session", session); 
			json.put("api_key", api_key);
			json.put("date", date);
			json.put("action", "SUBMIT");
			json.put("action_index", action_index);
			
			JSONObject p = new JSONObject(); p.put("current", password);
			json.put("password", p);
			
			json.put("type", type); 
			json.put("operator", operator);
			json.put("customerid", customer_id);
			json.put("amount", amount); 
			json.put("gross_amount", _total);
			json.put("mtrxid", mtrxid);
			json.put("trxid", trx_id);
			json.put("quantity", quantity);
			
			p = new JSONObject();
			p.put("hash", card_hash);
			p.put("token", card_token);
			p.put("save_token_id", save_token_id);
			p.put("use_save_token", use_save_token);
			p.put("bank", bank);
			p.put("cc_info", cc_info);
			json.put("card", p);
			
			// A null extra is sent as an empty string, not an object.
			json.put("extra", extra == null ? "" : extra);
			
			// The signature covers the fields up to card_token only. The save/use-token flags,
			// bank, cc_info and extra are sent but not hashed.
			final MessageDigest sh1 = MessageDigest.getInstance("SHA1");
			sh1.update(session.getBytes());  sh1.update(api_key.getBytes());  sh1.update(date.getBytes());   sh1.update("SUBMIT".getBytes());
			sh1.update(action_index.getBytes());
			sh1.update(password.getBytes());
			
			sh1.update(type.getBytes());
			sh1.update(operator.getBytes());
			sh1.update(customer_id.getBytes());
			sh1.update(amount.getBytes());
			sh1.update(_total.getBytes());
			sh1.update(mtrxid.getBytes());
			sh1.update(trx_id.getBytes());
			sh1.update(String.valueOf(quantity).getBytes());
			sh1.update(card_hash.getBytes());
			sh1.update(card_token.getBytes());
			byte[] digest = sh1.digest();
			json.put("signature", HttpApi.toHex(digest, 0, digest.length));
	
			final JSONObject respond = HttpApi.postJson(IxviLinLib.issandbox ? HOST_URL_SANDBOX : HOST_URL, json);
			// Only JSON and algorithm exceptions are caught here; an IOException from postJson
			// would not compile unless postJson does not declare it, and no IO code is set.
			errorcode = JSonUtil.getInt(respond,"ec", -1);
			if(respond.has("info"))
				info = respond.getString("info");
			if(respond.has("order"))
				order = respond.getString("order");
			if(respond.has("otp_url"))
				otp_url = respond.getString("otp_url");
			
			if(respond.has("token"))
				token_id = respond.getString("token");
			if(respond.has("bank_result"))
				bank_result = respond.getString("bank_result");
		}
		catch (final JSONException e) 		{ errorcode = 2; }
		catch (final NoSuchAlgorithmException e) 		{ errorcode = -1; }
		
		return 0;	
	}

	/**
	 * Hashes the string values of the listed keys in array order, skipping keys absent from the
	 * request or unreadable as strings. It returns null only when SHA-1 is unavailable.
	 */
	public	String generateSig(JSONObject request, String signatures[])
	{
		MessageDigest sha1 = null;
		try {
			sha1 = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
		// Because absent keys are skipped without a marker, requests missing different keys can
		// hash the same concatenation.
		for(String k:signatures)
		{
			if(request.has(k))
			{
				try {
					String v = request.getString(k);
					if(v!=null)
						sha1.update(v.getBytes());
				} catch (JSONException e) { }
			}
		}

		byte[] digest = sha1.digest();
		return HttpApi.toHex(digest, 0, digest.length);
	}
	/**
	 * Sends a PROPERTIES request with device and platform details, stores ec, info, session and
	 * the user agent, and returns the hash of the first secret question. It falls back to a fixed
	 * default hash when the list is missing or the response cannot be parsed.
	 */
	public 	String	getProperties(final String imsi)
	{
		info 				= "";
		errorcode = -1;
		final JSONObject respond;
		final JSONObject request = new JSONObject();
		
		try 
		{
			request.put("api_key", IxviLinLib.api_key);
			request.put("date", HttpApi.getDate());
			request.put("action", "PROPERTIES");
			request.put("action_index", "0");
			request.put("imsi", imsi);
			// The imsi argument is sent as both "imsi" and "imei".
			request.put("imei", imsi);
			request.put("app_version", "1.0.0.1");
			request.put("app_code", "1000");
			request.put("os", "ANDROID");
			request.put("os_version", Build.VERSION.RELEASE);
			request.put("handset_version", Build.MODEL);
			request.put("manufacture",Build.MANUFACTURER);
			request.put("cid", "0");
			request.put("lac", "0");
			request.put("register_id", "");
			request.put("lat", "0");
			request.put("lon", "0");
			request.put("lang", "EN");
			request.put("facebook","");
			request.put("twitter","");
			// facebook and twitter are sent but left out of the signed key list.
			request.put("signature", generateSig(request, new String[]{"api_key","date","action","action_index","imsi","imei","app_version","app_code","os","os_version","handset_version"
																,"manufacture","cid","lac","register_id","lat","lon","lang"}));
		
		} catch (JSONException e) { }
		
		try
		{
			respond = HttpApi.postJson(IxviLinLib.issandbox ? HOST_URL_SANDBOX : HOST_URL, request);
			errorcode = JSonUtil.getInt(respond,"ec", -1);
			if(respond.has("info"))
				info = respond.getString("info");
			
			if(respond.has("session"))
				session_result	= respond.getString("session");
			
			// The user agent is updated only when "extra" is present; a missing "useragent" inside
			// it installs the built-in default string.
			if(respond.has("extra"))
			{
				final JSONObject extra = respond.getJSONObject("extra");
				IxviLinLib.user_agent = JSonUtil.getString(extra, "useragent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36");
			}
			
			// Only the first question's hash is used; an empty array makes getJSONObject(0) throw,
			// which lands in the catch below.
			final JSONArray question = JSonUtil.getArray(respond, "secret_questions");
			if(question == null)
				return "29bec9434692d3d613542d43db1f7321dfd066bf";
			else
			{
				final JSONObject obj 		= question.getJSONObject(0);
				final String hash			= JSonUtil.getString(obj,"hash", "29bec9434692d3d613542d43db1f7321dfd066bf");
				return hash;
			}
		}
		catch (final JSONException e) 
		{
			// A JSON failure keeps a server ec already read and only replaces the reset value -1
			// with 2.
			if(errorcode == -1)
				errorcode = 2; 
			return "29bec9434692d3d613542d43db1f7321dfd066bf";
		}
	    
	}
	
	/**
	 * Same AUTH request and signature order as auth, but it resets info and errorcode and signs
	 * with IxviLinLib.api_key. It stores ec, info and the session from the response and returns
	 * the response, or null if the post itself fails.
	 */
	JSONObject login(final String session, final String imsi, int action_index,
			final String fname, final String lname, final String idcard, final String gender,
 		final String email, final String phonenumber, final String home,final String office,
 		final String birthday, final String userid, final String currentPass, final String newPass,
 		final String newpass2, final String question, final String answer,
 		final JSONArray cards, final String ziphome,
 		final String zipoffice) throws JSONException, NoSuchAlgorithmException  {

		info 			= "";
		errorcode 			= -1;

		final 	String date 	= HttpApi.getDate();
		final 	JSONObject request	= new JSONObject();
		
		request.put("api_key", IxviLinLib.api_key);
		request.put("session", session);
		request.put("imsi", imsi);
		request.put("date", date);
		request.put("action", "AUTH");
		request.put("action_index", action_index);
		
		JSONObject fullname = new JSONObject();
		fullname.put("first", fname);
		fullname.put("last", lname);
		request.put("name", fullname);
		request.put("idcard", idcard);
		request.put("gender", gender);
		request.put("email", email);
		request.put("phone", phonenumber);
		request.put("address1", home);
		request.put("address2", office);
		request.put("zip_code1", ziphome);
		request.put("zip_code2", zipoffice);
		request.put("userid", userid);
		request.put("birthdate", birthday);
		JSONObject password= new JSONObject();
		password.put("current", currentPass);
		password.put("new1", newPass);
		password.put("new2", newpass2);
		request.put("password", password);
		JSONObject secret = new JSONObject();
		secret.put("hash", question);
		secret.put("answer", answer);
		request.put("secret_question", secret);
		
		if(cards == null)
			request.put("cards", new JSONArray());
		else
			request.put("cards", cards);
		
		JSONObject json = null;
		// Errors while building the request or a missing SHA-1 propagate to the caller; only
		// errors while reading the response are caught below.
		final MessageDigest sh1 = MessageDigest.getInstance("SHA1");

		sh1.update(session.getBytes());
		sh1.update(IxviLinLib.api_key.getBytes());
		sh1.update(date.getBytes());

		sh1.update("AUTH".getBytes());
		sh1.update(String.valueOf(action_index).getBytes());

		sh1.update(fname.getBytes());   sh1.update(lname.getBytes());
		sh1.update(birthday.getBytes());
		sh1.update(email.getBytes());   sh1.update(userid.getBytes());   

		sh1.update(phonenumber.getBytes());   
		sh1.update(currentPass.getBytes());   sh1.update(newPass.getBytes()); sh1.update(newpass2.getBytes());
		sh1.update(question.getBytes()); sh1.update(answer.getBytes());
		sh1.update(imsi.getBytes());   
		sh1.update(home.getBytes());  
		sh1.update(office.getBytes());  

		sh1.update(idcard.getBytes()); 
		sh1.update(gender.getBytes()); 	

		sh1.update(ziphome.getBytes());  
		sh1.update(zipoffice.getBytes());

		byte[] digest = sh1.digest();
		request.put("signature", HttpApi.toHex(digest, 0, digest.length));
		try
		{
			json = HttpApi.postJson(IxviLinLib.issandbox ? HOST_URL_SANDBOX : HOST_URL, request);
			errorcode = JSonUtil.getInt(json,"ec", -1);
			if(json.has("info"))
				info = json.getString("info");
			if(json.has("session"))
				session_result	= json.getString("session");
		}
		catch (final JSONException e) 
		{  
			// If the failure happens after ec was read, the server code is kept rather than
			// overwritten with 2.
			if(errorcode == -1)
				errorcode = 2; 
		}
		// json stays null when postJson throws a JSONException, so callers must check for null.
		return json;
 }
}

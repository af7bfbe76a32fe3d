/*
 * Collects a user's registration, card and login details, checks them and sends them to the server
 * in the background through Connection. inputregister and inputcard check their arguments,
 * returning null on success or a short error message, and only then store them in fields, with the
 * card fields RSA-encrypted first. sendregister and sendLogin start AsyncTasks that read those
 * fields, so the matching input or login call must come first. Both tasks report through
 * IxviLinLib._listener.registercb on the UI thread.
 */
package com.ixvilin.library;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Calendar;

import javax.crypto.Cipher;

import org.bouncycastle.util.encoders.Base64;
import org.json.JSONException;

public class RegCard 
{
	private String _imsi;
	private String _session;
	private String _fname;
	private String _lname;
	private String _email;
	private String _phone;
	private String _binnumber;
	/**
	 * Starts empty so that registercb receives an empty string when registration stops before
	 * addCard runs.
	 */
	private String _cardrsa	 			= "";
	private String _cardnumber;
	private String _expmonth;
	private String _expyear; 
	private String _vcc; 
	private String _address;
	private String _city;
	private String _zip;
	/**
	 * These defaults go to createBiodata and addCard unless login has replaced _password.
	 */
	private String _password			= "YOUR_DEFAULT_PASSWORD";
	private String _answer				= "YOUR_DEFAULT_ANSWER";

	/**
	 * Checks run in order and the first failure's message is returned; fields are set only when
	 * every check passes.
	 */
	public String inputregister(String imsi,String fname,String lname,String email,String phone){

		if(imsi == null || imsi.length()==0)return "imsi null";
		if(fname == null || fname.length()==0)return "firstname null";
		if(email == null || email.length()==0)return "email null";
		if(phone == null || phone.length()==0)	return "phone null";
		if(phone.length()<7)return "phone invalid";
		if((email.length()<5 || email.indexOf("@")<1 || email.lastIndexOf(".")<3))	return "email invalid";

		// A leading zero becomes the 62 country prefix, so "0812345678" is stored as
		// "62812345678"; a leading '+' is dropped, so "+62812..." becomes "62812...".
		if(phone.startsWith("0"))
			phone = "62" + phone.substring(1);
		if(phone.startsWith("+"))
			phone = phone.substring(1);

		_imsi		=imsi;
		_fname		=fname;
		_lname		=lname;
		_email		=email;
		_phone		=phone;
		return null;
	}

	public boolean isValidVisaNumber(String value) 
	{
		if (value == null)return false;
		if (value.length() != 16)return false;
		// These two 16-digit numbers are accepted without running the checksum.
		if (value.equals("4111111111111111"))return true;
		if (value.equals("5111111111111111"))return true;
		// Luhn checksum
		int sum = 0;
		// Row 0 keeps a digit and row 1 doubles it, subtracting 9 past 9: index 7 gives 14, stored
		// as 5.
		final int[][] WEIGHTS = new int[][]{{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {0, 2, 4, 6, 8, 1, 3, 5, 7, 9}};
		int flip = 0;
		// flip starts at 0, so the rightmost digit is never doubled and every second digit to its
		// left is.
		for (int i = value.length() - 1; i >= 0; --i) {
			int idx = value.charAt(i) - '0';
			if ((idx < 0) || (idx > 9)) {
				return false;
			}
			sum += WEIGHTS[flip++ & 0x1][idx];
		}
		return ((sum % 10) == 0);
	}

	public String inputcard(String cardnumber,String expired_month,String expired_year,String address,String city,String zip,String vcc){
		if(cardnumber == null || cardnumber.length()==0)return "card number null";
		if(expired_month == null || expired_month.length()==0)return "expired month null";
		if(expired_year == null || expired_year.length()==0)return "expired year null";
		if(address == null || address.length()==0)return "address null";
		if(city == null || city.length()==0)return "city null";
		if(zip == null || zip.length()==0)return "postal code null";
		if(vcc == null || vcc.length()==0)return "cvv null";
		// Only 16-digit numbers pass this check, so the six-digit substring taken later cannot
		// fail.
		if(!isValidVisaNumber(cardnumber)) return "card number invalid";
		// Only two digits each are parsed below, so Integer.parseInt cannot throw.
		if(!expired_month.matches("[0-9]{2}") || !expired_year.matches("[0-9]{2}") || 
				(Integer.parseInt(expired_month)<1 || Integer.parseInt(expired_month)>12))return "expired month/year invalid";
		if(vcc.length()!=3) return "cvv invalid";
		if(zip.length()<5)return "postal code invalid";
		//check if card is expired
		expired_year = "20"+expired_year;
		Calendar calendar = Calendar.getInstance();
		// Both dates become year*100+month, so months compare as plain integers; a card that
		// expires this month is equal, not less, and passes.
		int todayMonth = (calendar.get(Calendar.YEAR) * 100) + (calendar.get(Calendar.MONTH) + 1);
		int expiredMonth = Integer.parseInt(expired_month) + (Integer.parseInt(expired_year) * 100);			
		if(expiredMonth < todayMonth) return "card expired";

		//crypt data
		String [] enc = CryptRSA(cardnumber,expired_month,expired_year,vcc);
		if(enc==null)return "RSA encryption fail";
		_cardnumber	=enc[0];
		_expmonth	=enc[1];
		_expyear	=enc[2];
		_vcc		=enc[3];
		// The first six digits are kept in clear text and later passed to addCard and registercb.
		_binnumber	=cardnumber.substring(0, 6);
		_address	=address;
		_city		=city;
		_zip		=zip;
		return null;
	}

	/**
	 * Each value is encrypted on its own with the same cipher and then Base64-encoded; any
	 * exception makes the method return null, which inputcard reports as a failure.
	 */
	public String[] CryptRSA(String cardnumber,String expired_month,String expired_year,String cvv)
	{
		try
		{
			// Bytes 1,0,1 form the usual public exponent 65537.
			byte[] e={1,0,1};

			// RSA public key modulus: the stand-in gateway's (stubs/); a deployment puts the
			// gateway's own here
			byte[] modulus={0,-38,-41,-70,27,107,94,11,-70,-100,7,-75,83,18,-41,-55,-65,-112,-101,-29,78,-7,73,127,
				113,70,-106,3,-71,72,28,19,39,-6,64,52,-118,12,-123,6,-47,-1,-124,-93,-120,60,-92,-35,
				-21,-73,-128,-74,46,-66,8,-56,-95,65,0,-114,93,-33,14,11,89,-106,97,93,-5,-57,53,-23,
				105,122,-96,-78,45,17,-14,80,-5,116,-93,6,-27,65,75,47,49,-86,-82,-66,39,109,-22,-101,
				-55,82,-15,-42,78,-104,50,-92,71,-116,-9,45,7,104,85,68,-82,120,41,-22,21,1,76,63,
				-10,-120,-126,-102,-103,-86,122,122,-27,-40,-24,-16,116,41,-84,35,18,-86,-51,23,86,-95,-76,-91,
				76,-25,55,-57,116,-6,-56,-41,-49,12,-102,55,-40,41,-99,82,-30,25,-61,-43,-29,-60,-35,98,
				57,115,23,-94,98,-117,52,92,-116,-79,-20,13,20,60,68,-36,61,-80,-21,-3,74,95,-109,122,
				14,93,114,-6,-14,-13,-84,-126,6,125,102,51,24,20,-113,91,-107,-55,102,-87,-43,-75,-40,116,
				-38,-3,67,39,-90,-18,47,-41,-86,-117,89,67,23,-75,5,-78,-92,0,-56,80,29,56,95,8,
				-106,-5,-74,51,110,-128,103,-87,-61,104,-82,86,-88,-51,-98,81,-105};

			String[] str=new String[4];

			// The leading zero byte of the modulus keeps BigInteger from reading it as negative.
			BigInteger bi_modulus	= new BigInteger(modulus);
			BigInteger bi_e			= new BigInteger(e);

			RSAPublicKeySpec keySpec = new RSAPublicKeySpec(bi_modulus, bi_e);

			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey pubKey = keyFactory.generatePublic(keySpec);

			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
			cipher.init(Cipher.ENCRYPT_MODE, pubKey);
			byte[] enc= Base64.encode(cipher.doFinal(cardnumber.getBytes()));
			str[0]=new String(enc);
			enc= Base64.encode(cipher.doFinal(expired_month.getBytes()));
			str[1]=new String(enc);
			enc= Base64.encode(cipher.doFinal(expired_year.getBytes()));
			str[2]=new String(enc);
			enc= Base64.encode(cipher.doFinal(cvv.getBytes()));
			str[3]=new String(enc);
			return str;
		} catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Runs three requests in order on one Connection: getProperties, createBiodata, then addCard,
	 * each only when the previous one left error code 0.
	 */
	class RegistrationSender extends AsyncTask<Void, Integer, Connection>
	{
		private ProgressDialog dialog = null;


		@Override
		protected void onPreExecute() {
			// The dialog is shown on the UI thread before the work starts and is dismissed in
			// onPostExecute.
			dialog=ProgressDialog.show(IxviLinLib._context,null,"Requesting ...",true);
		}

		@Override
		protected void onPostExecute(Connection connection) 
		{
			dialog.dismiss();
			// _cardrsa was written on the worker thread; AsyncTask makes that write visible here.
			IxviLinLib._listener.registercb(connection.getErrorCode(),connection.ErrorMessage(),connection.getSession(),connection.getCardHash(),_cardrsa,_binnumber);
		}


		@Override
		protected Connection doInBackground(Void... params) 
		{
			
			Connection con =new Connection();
			// The returned value is passed to createBiodata, and the session it sets is reused by
			// the later calls.
			String qhash=con.getProperties(_imsi);
			if(con.getErrorCode()==0)
			{
				con.createBiodata(IxviLinLib.api_key,con.getSession(),_imsi,_fname,_lname,_email,_phone,"","",qhash,_answer,_password);
				if(con.getErrorCode()==0)
				{
					_cardrsa=con.addCard(con.getSession(), _password, _binnumber, _fname, _lname, _cardnumber, _expmonth, _expyear, _address, "", _city, "", _zip, _vcc, _imsi);
					return con;
				}else
					return con;
			}else 
				return con;
		}
	}

	/**
	 * Arguments are read by position: index 1 session, index 2 imsi, index 3 password; index 0 is
	 * not read.
	 */
	class LoginSender extends AsyncTask<String, Void, Connection>
	{
		private ProgressDialog dialog = null;


		@Override
		protected void onPreExecute() {
			dialog=ProgressDialog.show(IxviLinLib._context,null,"Requesting ...",true);
		}

		@Override
		protected void onPostExecute(Connection connection) 
		{
			dialog.dismiss();
			IxviLinLib._listener.registercb(connection.getErrorCode(),connection.ErrorMessage(),connection.getSession(),connection.getCardHash(),_cardrsa,_binnumber);
		}


		@Override
		protected Connection doInBackground(String... param) 
		{

			Connection con =new Connection();
			try {
				// On a caught exception the trace is printed and the Connection is still returned,
				// so the callback reports whatever error state it holds.
				con.login(param[1], param[2], 3, "", "", "", "", "", "", "", "","","",param[3], "", "", "", "", null, "", "");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return con;
		}
	}


	/**
	 * inputregister and inputcard must have succeeded first, or the task sends null fields.
	 */
	public String sendregister()
	{
		RegistrationSender ts=new RegistrationSender();
		// The task starts asynchronously and the result comes through
		// IxviLinLib._listener.registercb, so the null return does not signal success.
		ts.execute();
		return null;
	}

	public String sendLogin()
	{
		LoginSender ts=new LoginSender();
		// The leading null fills index 0, which doInBackground skips.
		ts.execute(null, _session, _imsi, _password);
		return null;
	}

	/**
	 * Only stores the values for sendLogin; nothing is sent until sendLogin is called.
	 */
	public String login(String session,String imsi,String password)
	{
		if(imsi == null || imsi.length()==0)return "imsi null";
		if(session == null || session.length()==0)return "session null";
		if(password == null || password.length()==0)	return "password null";
		_imsi=imsi;
		_session=session;
		_password=password;
		return null;
	}



}

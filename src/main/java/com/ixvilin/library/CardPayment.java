/*
 * Starts a card payment off the UI thread and reports its outcome. Each public entry point checks
 * its inputs, stores them in fields of the enclosing object and starts a Payor task. That task
 * reads those fields in the background and calls Connection. Back on the UI thread it either
 * passes the result to IxviLinLib._listener or opens OTPBrowser at the returned OTP URL. A null
 * return means the task was started; a string return gives the reason it was not.
 */
package com.ixvilin.library;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

public class CardPayment 
{
	private String _password = "YOUR_PASSWORD";
	private int resid,webid;
	private String _clientkey, _cardnumber, _total, _bank, _card_token;
	private boolean use_save_token = false;

	public String submit(int rid,int wid, String clientkey, String cardnumber, String total, String bank)
	{
		if(clientkey == null || clientkey.length() == 0) return "client key null";
		if(cardnumber == null || cardnumber.length() == 0) return "card data null";
		// An empty total returns "Free" without starting any payment.
		if(total == null || total.length() == 0) return "Free";
		resid = rid; webid = wid; _clientkey = clientkey; _cardnumber = cardnumber; _total = total; _bank = bank;
		// Clears the flag so that an earlier submittoken call does not send this payment down the
		// saved-token path.
		use_save_token = false;
		Payor payor = new Payor();
		payor.execute();
		return null;
	}
	public String submittoken(String card_token, String total)
	{
		if(card_token == null || card_token.length() == 0) return "save_token_id data null";
		if(total == null || total.length() == 0) return "Free";
		_total = total;
		_card_token = card_token;
		// On the saved-token path, doInBackground skips getTokenv2, and onPostExecute hands every
		// result straight to the listener.
		use_save_token = true;
		Payor payor = new Payor();
		payor.execute();
		return null;
	}
	class Payor extends AsyncTask<Void, Integer, Connection>
	{
		private ProgressDialog dialog = null;

		protected void onPreExecute()
		{
			dialog = ProgressDialog.show(IxviLinLib._context, null, "Requesting ...",true);
		}
		protected void onPostExecute(Connection result)
		{
			dialog.dismiss();
			if(use_save_token)
			{
				IxviLinLib._listener.paymentcb(result.getErrorCode(), result.ErrorMessage(), result.getOrder(),result.getBankResult());
				return;
			}
			// On the card path, if getTokenv2 gives 4 and submit then gives 0, the code is
			// rewritten to 4, so the listener receives 4. Only a 0 left by getTokenv2 reaches the
			// OTP check, and a 0 with no OTP URL reports nothing.
			if(result.getErrorCode() != 0)
			{
				IxviLinLib._listener.paymentcb(result.getErrorCode(), result.ErrorMessage(), result.getOrder(),result.getBankResult());
				return;
			}			
			if(result.getOtpUrl() != null)
			{
				Intent i = new Intent(IxviLinLib._context, OTPBrowser.class); 
				i.setData(Uri.parse(result.getOtpUrl())); 
				// The task copies resid and webid from the last submit call and adds the token
				// from the result.
				i.putExtra("resid", resid); i.putExtra("webid", webid); i.putExtra("token", result.getTokenId());
				IxviLinLib._context.startActivity(i);
			}
		}
		protected Connection doInBackground(Void ... v)
		{
			Connection _payment = new Connection();
			if(use_save_token)
			{
				_payment.submit(IxviLinLib.session, IxviLinLib.api_key, _password, IxviLinLib.type, IxviLinLib.customerid, 
					IxviLinLib.operator, IxviLinLib.amount, IxviLinLib.mtrxid, IxviLinLib.trxid, IxviLinLib.quantity, 
					IxviLinLib.cardhash, _card_token, IxviLinLib.action_index, IxviLinLib.save_token_id, _total, use_save_token, 
					IxviLinLib.cc_info, IxviLinLib.bank, IxviLinLib.extra);
			}
			else
			{
				_payment.getTokenv2(_clientkey, _cardnumber, _total, _bank);
				// Code 4 from getTokenv2 triggers submit with the token it just obtained. Any
				// other code skips submit and is returned unchanged.
				if(_payment.getErrorCode() == 4)
				{
					_payment.submit(IxviLinLib.session, IxviLinLib.api_key, _password, IxviLinLib.type, IxviLinLib.customerid, 
						IxviLinLib.operator, IxviLinLib.amount, IxviLinLib.mtrxid, IxviLinLib.trxid, IxviLinLib.quantity, 
						IxviLinLib.cardhash, _payment.getTokenId(), IxviLinLib.action_index, IxviLinLib.save_token_id, _total, false, 
						IxviLinLib.cc_info, IxviLinLib.bank, IxviLinLib.extra);
						if(_payment.getErrorCode() == 0) _payment.setErrorcode(4);
				}
			}
			return _payment;
		}
	}
}

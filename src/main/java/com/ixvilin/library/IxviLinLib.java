/*
 * Static entry point that keeps a listener and API key, then sends card registration, login and
 * payment calls to a RegCard and a CardPayment created on first use and kept afterwards. Every
 * entry method except initlib first needs initlib's listener and a non-null context, returning
 * "callback null" or "context null" otherwise, and stores the context in _context. The payment
 * methods copy their arguments into public static fields that OTPBrowser's background task reads
 * when it sends the payment, so a later payment call overwrites values an earlier one left there.
 */
package com.ixvilin.library;

import android.content.Context;

import org.json.JSONObject;

public class IxviLinLib {
    /**
     * Created lazily by the first call that needs them and reused by every later call, so their
     * state lasts across calls.
     */
    private static RegCard _reg = null;
    private static CardPayment _pay = null;
    /**
     * Set only by initlib; while null, every entry method returns "callback null", and OTPBrowser
     * calls paymentcb on it.
     */
    public static IxviLinListener _listener = null;
    public static Context _context = null;

    /**
     * OTPBrowser applies this as the WebView user agent only when it is non-empty.
     */
    public static String user_agent = "";

    /**
     * These fields hold the pending payment; each pay method sets quantity to 1, and
     * OTPBrowser.Payor passes them to Connection.submit.
     */
    public static int quantity;
    public static JSONObject extra;
    public static String session;
    public static String type;
    public static String customerid;
    public static String operator;
    public static String gross_amount;
    public static String amount;
    public static String trxid;
    public static String cardhash;
    public static String action_index;
    public static String client_key;
    public static String api_key;
    public static String mtrxid;
    public static String cc_info;
    public static String bank;

    public static boolean save_token_id = false;
    public static boolean issandbox = false;

    /**
     * Must run before the other methods; _issandbox is unboxed here, so passing null throws
     * NullPointerException.
     */
    public static void initlib(IxviLinListener listener,Boolean _issandbox,String _api_key)
    {
        api_key = _api_key;
        issandbox = _issandbox;
        _listener = listener;
    }
    public static String regcard(Context context,String imsi,String fname, String lname, String email, String phone,String cardplain,String expmonth,String expyear,String address,String city,String zip,String vcc)
    {
        String res = null;

        if (_listener == null)
            return "callback null";

        if (context == null)
            return "context null";

        _context = context;

        if(_reg == null)
            _reg = new RegCard();

        // Each step runs only while res is still null, so the first non-null message is returned;
        // if inputcard returns a message, sendregister is never called.
        if (res == null) {
            res = _reg.inputregister(imsi, fname, lname, email, phone);
        }
        if (res == null) {
            res = _reg.inputcard(cardplain,expmonth,expyear,address,city,zip,vcc);
        }
        if (res == null) {
            res = _reg.sendregister();
        }


        return res;
    }

    /**
     * RegCard.login checks the session, imsi and password and keeps them; sendLogin sends them
     * only when that check returned null, and its message is returned otherwise.
     */
    public static String login(Context context,String session,String imsi,String password)
    {
        String res = null;

        if (_listener == null)
            return "callback null";

        if (context == null)
            return "context null";
        _context = context;

        if(_reg == null)
            _reg = new RegCard();

        res = _reg.login(session, imsi, password);
        if (res == null)
            res = _reg.sendLogin();

        return res;
    }
/**
 * Fills every pending-payment field and then starts CardPayment.submit, whose result is returned
 * unchanged.
 */
public static String paycard(Context context,int rid,int wid,String _cardrsa,String _session,String _customerid, String _cc_info,String _mtrxid,String _operator_mid,String _bank,String _gross_amount,String _cardhash,String _client_key,boolean _save_token_id)
{
    if (_listener == null)
        return "callback null";

    if (context == null)
        return "context null";

    _context = context;

    if(_pay == null)
        _pay = new CardPayment();
    quantity = 1;


    session = _session;
    // The type, a zero amount, an empty trxid and action index "0" are fixed for every card
    // payment.
    type = "OTHER_PAYMENT";
    customerid = _customerid;
    operator = _operator_mid;
    amount = "0";
    gross_amount = _gross_amount;
    trxid = "";
    cardhash = _cardhash;
    action_index = "0";
    save_token_id = _save_token_id;
    client_key = _client_key;
    cc_info = _cc_info;
    mtrxid = _mtrxid;
    bank = _bank;

    // rid and wid are passed through unchanged, along with the client key, encrypted card and
    // gross amount.
    return _pay.submit(rid,wid,_client_key,_cardrsa,_gross_amount,_bank);
}
    /**
     * Unlike paycard, this leaves save_token_id, client_key and extra as earlier calls set them.
     */
    public static String paytoken(Context context,String _card_token,String _session,String _customerid, String _cc_info,String _mtrxid,String _operator_mid,String _bank,String _gross_amount,String _cardhash)
    {
        if (_listener == null)
            return "callback null";

        if (context == null)
            return "context null";

        _context = context;

        if(_pay == null)
            _pay = new CardPayment();
        quantity = 1;
        session = _session;
        type = "OTHER_PAYMENT";
        customerid = _customerid;
        operator = _operator_mid;
        amount = "0";
        gross_amount = _gross_amount;
        trxid = "";
        cardhash = _cardhash;
        action_index = "0";
        mtrxid = _mtrxid;
        cc_info = _cc_info;
        bank = _bank;

        return _pay.submittoken(_card_token,_gross_amount);
    }
}

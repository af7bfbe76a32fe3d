/*
 * Activity that shows the page at the intent's URI in a WebView and, once a page whose URL starts
 * with a token callback prefix finishes, sends the payment on a background task. The intent
 * supplies the URI, a layout resource id, the id of the WebView inside that layout, and a token.
 * Payor sends that token together with the payment fields IxviLinLib stored before. It then closes
 * the screen and reports the outcome through IxviLinLib's listener. One progress dialog field
 * covers first the page load and then the payment request.
 */
package com.ixvilin.library;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class OTPBrowser extends Activity {

 
    private WebView webView;
    /**
     * Filled from the "token" extra; getStringExtra gives null when that extra is absent, and that
     * null is what Payor sends.
     */
    private String tokenid="";

    
	/**
	 * Sends the payment once the callback URL is reached, using the static IxviLinLib fields plus
	 * this screen's token.
	 */
	class Payor extends AsyncTask<Void, Integer, Connection> {
		protected void onPreExecute() {
			dialog = ProgressDialog.show(OTPBrowser.this, null, "Requesting ...", true);
		}
		
		/**
		 * Runs on the UI thread after doInBackground; the activity finishes before paymentcb is
		 * called, whatever the error code.
		 */
		protected void onPostExecute(Connection result) {
			dialog.dismiss();
            finish();		
			IxviLinLib._listener.paymentcb(result.getErrorCode(), result.ErrorMessage(), result.getOrder(),result.getBankResult());
		}
		
		/**
		 * Runs off the main thread, so the blocking Connection.submit call does not freeze the
		 * WebView.
		 */
		protected Connection doInBackground(Void...params) {
	        Connection payment = new Connection();
	        payment.submit(
					IxviLinLib.session,
                    IxviLinLib.api_key,
					"",
					IxviLinLib.type,
					IxviLinLib.customerid,
					IxviLinLib.operator,
					IxviLinLib.amount,
					IxviLinLib.mtrxid,
                    IxviLinLib.trxid,
					IxviLinLib.quantity,
					IxviLinLib.cardhash,
					tokenid,
					IxviLinLib.action_index,
                    IxviLinLib.save_token_id,
					IxviLinLib.gross_amount,
					false,
					IxviLinLib.cc_info,
					IxviLinLib.bank,
					IxviLinLib.extra);

	        return payment;
		}
	}
	
    /**
     * Replaced by Payor's onPreExecute, so the loading dialog and the request dialog are never
     * both referenced at once.
     */
    private ProgressDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        Uri uri = getIntent().getData();
        // Both ids default to 0 when missing; inflating resource 0 throws
        // Resources.NotFoundException.
        int resid = getIntent().getIntExtra("resid",0);
        int webid = getIntent().getIntExtra("webid",0);
        tokenid = getIntent().getStringExtra("token");
        LayoutInflater inflater = LayoutInflater.from(this);

        View app =  inflater.inflate(resid, null);

        setContentView(app);

        // Returns null when webid is not in the inflated layout, which makes the next line throw.
        webView = app.findViewById(webid);

        webView.setWebViewClient(new MyWebViewClient());

        webView.setPadding(0,0,0,0);

        // Dismissed by onPageFinished or onReceivedError.
        dialog = ProgressDialog.show(OTPBrowser.this, null, "Loading ...", true);



        WebSettings webSettings = webView.getSettings();

        webSettings.setLoadWithOverviewMode(true);

        webSettings.setUseWideViewPort(true);

        webSettings.setBuiltInZoomControls(true);

        webSettings.setJavaScriptEnabled(true);

        if(IxviLinLib.user_agent.length()>0)
            webSettings.setUserAgentString(IxviLinLib.user_agent);

        // getData is null when the intent carries no URI, which would throw here.
        webView.loadUrl(uri.toString());


    }
    
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
	public void onDestroy () {
    	// Passing true also removes the cached files on disk, not only the in-memory cache.
    	webView.clearHistory();
    	webView.clearCache(true);
    	super.onDestroy();
	}
    
	private class MyWebViewClient extends WebViewClient
	{

	     @Override
	     public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    	 super.onPageStarted(view, url, favicon);
 	     
	     }
	     @Override
	     public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    	 dialog.dismiss();
	    	 super.onReceivedError(view, errorCode, description, failingUrl);
	     
	     }
	     
	     @Override
	     public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	 // The default returns false, so the WebView itself loads every link and redirect.
	    	 return super.shouldOverrideUrlLoading(view, url);
	     
	     }
	     
	     @Override
	     public void onPageFinished(WebView view, String url) {
	    	 // onPageFinished fires for each page, redirects included, so every finished URL that
	    	 // matches a callback prefix starts its own Payor.
	    	 dialog.dismiss();
	         super.onPageFinished(view, url);

	         // the 3-D Secure page redirects to the token callback once the OTP is done
	         if (url.startsWith("https://api.sandbox.veritrans.co.id/v2/token/callback/") || url.startsWith("https://api.veritrans.co.id/v2/token/callback/")) {
	        	 Payor payment = new Payor();
	        	 payment.execute();
	         }
	   
	     }
	
	     @Override
	     public void onLoadResource(WebView view, String url) {
	    	 super.onLoadResource(view, url);
	     
	     }
	     
	     @Override
	     public void onFormResubmission(WebView view, Message dontResend, Message resend) {
	    	 super.onFormResubmission(view, dontResend, resend);
	     
	     }
	     
	     
	}
}

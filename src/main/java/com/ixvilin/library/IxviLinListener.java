/*
 * Callbacks through which the library reports card registration and payment results, each with an
 * error code and text.
 */
package com.ixvilin.library;

public interface IxviLinListener {
	void registercb(int errorcode,String errortext,String session , String cardhash,String cardrsa,String binnumber);
	void paymentcb(int errorcode, String errortext, String authcode,
			String response);


}

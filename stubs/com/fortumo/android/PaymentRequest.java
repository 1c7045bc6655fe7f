/*
 * PaymentActivity reads productName for its broadcast.
 */
package com.fortumo.android;

/** Stand-in for the Fortumo billing SDK: the values of one payment. */
public class PaymentRequest {

	final String serviceId, appSecret, displayString, productName;
	final boolean consumable;

	PaymentRequest(String serviceId, String appSecret, String displayString, String productName,
			boolean consumable) {
		this.serviceId = serviceId;
		this.appSecret = appSecret;
		this.displayString = displayString;
		this.productName = productName;
		this.consumable = consumable;
	}
}

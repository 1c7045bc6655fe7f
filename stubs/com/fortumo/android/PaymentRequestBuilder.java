/*
 * Fields that are never set reach the request as null or false.
 */
package com.fortumo.android;

/** Stand-in for the Fortumo billing SDK: builds a PaymentRequest. */
public class PaymentRequestBuilder {

	private String serviceId, appSecret, displayString, productName;
	private boolean consumable;

	public void setService(String serviceId, String appSecret) {
		this.serviceId = serviceId;
		this.appSecret = appSecret;
	}

	public void setDisplayString(String displayString) {
		this.displayString = displayString;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setConsumable(boolean consumable) {
		this.consumable = consumable;
	}

	public PaymentRequest build() {
		return new PaymentRequest(serviceId, appSecret, displayString, productName, consumable);
	}
}

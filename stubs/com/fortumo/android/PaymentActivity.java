/*
 * Sends the status broadcast under Fortumo's stored permission on a later main-looper turn.
 */
package com.fortumo.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Fortumo billing SDK's payment screen. No payment can be made here: every
 * request is answered unpaid with a status broadcast. Backing out calls onPaymentCanceled.
 */
public class PaymentActivity extends Activity {

	public void makePayment(PaymentRequest request) {
		final Intent status = new Intent("com.fortumo.android.PAYMENT_STATUS_CHANGED");
		status.putExtra("product_name", request.productName);
		status.putExtra("billing_status", "not billed");
		// The answer comes after the screen has shown, as a real payment's would.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				sendBroadcast(status, Fortumo.broadcastPermission);
			}
		});
	}

	@Override
	public void onBackPressed() {
		onPaymentCanceled();
	}

	protected void onPaymentCanceled() {
	}
}

/*
 * Activity that runs one Fortumo payment and then closes. onCreate reads the service id, secret,
 * product and consumable flag from the starting intent and passes them to buy, which builds and
 * launches the payment request and listens for payment status broadcasts. The activity finishes on
 * the first such broadcast or when the payment is cancelled.
 */
package com.dalleria.nookapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.fortumo.android.Fortumo;
import com.fortumo.android.PaymentActivity;
import com.fortumo.android.PaymentRequestBuilder;

public class FortumoFnc extends PaymentActivity {

	/**
	 * Broadcasts are accepted only from senders holding this permission, and the same name is
	 * handed to Fortumo for its payment broadcasts.
	 */
	private static final String PAYMENT_BROADCAST_PERMISSION =
			"com.your.domain.PAYMENT_BROADCAST_PERMISSION";

	/**
	 * Closes the activity on any status change; the intent's contents are not read, so every
	 * status ends the activity the same way.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("FortumoFnc", "received");

			FortumoFnc.this.runOnUiThread(new Runnable() {

				public void run() {
				}
			});
			finish();
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		Log.i("FortumoFnc", "create");
		NookActivity.logUnity("onCreate called");
		
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent(); 
	    
	    // Keys match those NookActivity.buy puts; a missing string extra is null and a missing
	    // isConsumable is false.
	    String ID = intent.getStringExtra("ID");
		String SECRET = intent.getStringExtra("SECRET");
		String product_id = intent.getStringExtra("product_id");
		String product_description = intent.getStringExtra("product_description");
		boolean isConsumable = intent.getBooleanExtra("isConsumable", false);
		
		buy(ID, SECRET, product_id, product_description, isConsumable);
	}

	/**
	 * Registering here lets the receiver catch a status change once the payment starts; onResume
	 * and onPause then register and unregister it as the activity comes and goes.
	 */
	public void buy(String itemID, String appSECRET, String product_id, String product_description, boolean isConsumable) {

		Log.i("FortumoFnc", "buy");

		Fortumo.enablePaymentBroadcast(this, PAYMENT_BROADCAST_PERMISSION);
		PaymentRequestBuilder builder = new PaymentRequestBuilder();
		builder.setService(itemID, appSECRET);
		builder.setDisplayString(product_description);
		builder.setProductName(product_id);
		builder.setConsumable(isConsumable);
		makePayment(builder.build());

		IntentFilter filter = new IntentFilter(
				"com.fortumo.android.PAYMENT_STATUS_CHANGED");
		registerReceiver(updateReceiver, filter, PAYMENT_BROADCAST_PERMISSION, null);
	}

	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter(
				"com.fortumo.android.PAYMENT_STATUS_CHANGED");
		registerReceiver(updateReceiver, filter, PAYMENT_BROADCAST_PERMISSION, null);
	}

	@Override
	protected void onPause() {
		super.onPause();

		unregisterReceiver(updateReceiver);
	}
	
	protected void onPaymentCanceled()
	{
		Log.i("FortumoFnc", "cancelled");
		finish();
	}
}

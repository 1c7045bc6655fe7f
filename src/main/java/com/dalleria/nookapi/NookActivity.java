/*
 * Unity's main activity extended with a purchase bridge. Static helpers send messages to the Unity
 * object NookManager, and buy starts FortumoFnc with the purchase details as intent extras.
 */
package com.dalleria.nookapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class NookActivity extends UnityPlayerActivity
{

	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		Log.i("NookAndroidFnc", "Launched");
	}


	
	public static void logUnity(String msg)
	{
		UnityPlayer.UnitySendMessage("NookManager", "androidMsg", msg);
	}
	
	/**
	 * purchaseFailed and purchaseSuccess each send one message to NookManager; the success message
	 * carries the product name.
	 */
	public static void purchaseFailed()
	{
		Log.i("AndroidFnc", "purchase failed.");
		UnityPlayer.UnitySendMessage("NookManager", "purchaseFailed", "failed");
	}
	
	public static void purchaseSuccess(String product_name)
	{
		Log.i("AndroidFnc", "purchase successful.");
		UnityPlayer.UnitySendMessage("NookManager", "purchaseSuccess", product_name);
	}

	public void buy(String ID, String SECRET, String product_id, String product_description, boolean isConsumable) {

		NookActivity.logUnity("Starting purchase.");
		// Starting the payment activity is posted to the UI thread rather than done on the calling
		// thread.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){

			public void run() {
				// Create intent and load purchase dialog
				Intent i = new Intent(getApplicationContext(), FortumoFnc.class);
				i.putExtra("ID", ID);
				i.putExtra("SECRET", SECRET);		 
				i.putExtra("product_id", product_id);
				i.putExtra("product_description", product_description);
				i.putExtra("isConsumable", isConsumable);
				UnityPlayer.currentActivity.startActivity(i);
			}
		});
	}
}

/*
 * Stand-in for Google Play's billing service, which is not rebuilt. It answers unpaid: no
 * product is owned, and the buy intent leads to a purchase screen that does not exist here, so
 * no purchase ever comes back. Only a test's own call to own() makes it report a product.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class InAppBillingServiceStandIn extends IInAppBillingService.Stub {

	private final Context context;
	private final ArrayList<String> owned = new ArrayList<String>();

	public InAppBillingServiceStandIn(Context context) {
		this.context = context;
	}

	/** For tests only: report the product as owned from now on. */
	public void own(String productId) {
		owned.add(productId);
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>();
		for (String productId : owned) {
			data.add("{\"packageName\":\"" + packageName + "\",\"productId\":\"" + productId + "\"}");
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		if (owned.contains(sku)) {
			bundle.putInt("RESPONSE_CODE", 7);
			return bundle;
		}
		Intent purchase = new Intent("com.android.vending.billing.PURCHASE")
				.setPackage("com.android.vending").putExtra("sku", sku);
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putParcelable("BUY_INTENT",
				PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}
}

/*
 * Holds state shared across the app: maps from rate percent (15 to 20) to an icon and a background
 * color, analytics trackers created on first use, and the in-app billing service connection.
 * MainActivity binds the billing service with the connection returned here. Once the service
 * connects, a background task lists the owned products and then writes "remove_banner", true only
 * when the banner-removal product is among them. MainActivity reacts to that preference.
 */
package com.quaronix.tipcalc;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class MyApplication extends Application{
	/**
	 * Keyed by rate percent. Both maps must contain every value in R.array.rate, because
	 * MainActivity.setRate and the rate dialog look them up by that value.
	 */
	private HashMap<Integer, Integer> icons = new HashMap<Integer, Integer>();
	private HashMap<Integer, Integer> colors = new HashMap<Integer, Integer>();
	
	// 商品カテゴリID
	public static final String REMOVE_BANNER_PID = "remove_banner";
	/**
	 * MainActivity.onActivityResult only acts on results that carry this request code.
	 */
	public static final int PURCHASE_REQUEST_CODE = 1001;
	/**
	 * Null until onServiceConnected runs, and set back to null on disconnect.
	 */
	private IInAppBillingService mService;
	
	public MyApplication(){
		icons.put(20, R.drawable.rate_icon_20);
		icons.put(19, R.drawable.rate_icon_19);
		icons.put(18, R.drawable.rate_icon_18);
		icons.put(17, R.drawable.rate_icon_17);
		icons.put(16, R.drawable.rate_icon_16);
		icons.put(15, R.drawable.rate_icon_15);
		
		colors.put(20, Color.parseColor("#F2E018"));
		colors.put(19, Color.parseColor("#DECD16"));
		colors.put(18, Color.parseColor("#CCBD14"));
		colors.put(17, Color.parseColor("#BDAF13"));
		colors.put(16, Color.parseColor("#ADA111"));
		colors.put(15, Color.parseColor("#9E9310"));
	}
	
	/**
	 * GoogleAnalyticsのセットアップ
	 */
	private static final String PROPERTY_ID = "UA-XXXXXXX-X";
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER, 
    }
    
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
    /**
     * Creates at most one tracker per name and caches it. Synchronized so two first calls cannot
     * build two trackers for the same name. APP_TRACKER uses the property id, and the other names
     * use their XML configurations.
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker tracker = null;
            if (trackerId == TrackerName.APP_TRACKER) {
                tracker = analytics.newTracker(PROPERTY_ID);
            } else if (trackerId == TrackerName.GLOBAL_TRACKER) {
                tracker = analytics.newTracker(R.xml.global_tracker);
            } else {
                tracker = analytics.newTracker(R.xml.ecommerce_tracker);
            }

            mTrackers.put(trackerId, tracker);

        }
        return mTrackers.get(trackerId);
    }
	
	public HashMap<Integer, Integer> getRateIcons(){
		return icons;
	}
	
	public HashMap<Integer, Integer> getRateColors(){
		return colors;
	}
	
	/**
	 * The same instance must be passed to both bindService and unbindService.
	 */
	public ServiceConnection getBillingServiceConnection(){
        return mServiceConn;
    }
	
	public IInAppBillingService getBillingService(){
        return mService;
    }
    
	// 課金処理のために作成したフィールド
    private ArrayList<String> myPurcheasedItems = new ArrayList<String>();
    
    
	/**
	 * InApp Purchase用コード
	 */
    private ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Wraps the binder in the billing interface and then starts the purchase query off the
			// main thread.
			mService = IInAppBillingService.Stub.asInterface(service);
			new RequestListItem().execute();
		}
	};
	
    // 現在所有している商品の一覧を取得します
    class RequestListItem extends AsyncTask<Object, Object, Object>{
        @Override
        protected Object doInBackground(Object... param) {
            Log.d("InAppBilling", "doInBackground");
            
            try {
                // 所有している商品一覧を取得します
                Bundle skuDetails = mService.getPurchases(3, getPackageName(), "inapp", null);
                int response = skuDetails.getInt("RESPONSE_CODE");
                Log.d("InAppBilling", "RESPONSE_CODE => "+response);
                // Only a zero response code is read as a purchase list.
                if (response == 0) {
                    
                    // リストはとれましたか？
                    ArrayList<String> responseList = skuDetails.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    Log.d("InAppBilling", "INAPP_PURCHASE_DATA_LIST count => "+responseList.size());
                    for (String thisResponse : responseList) {
                        JSONObject object = new JSONObject(thisResponse);
                        myPurcheasedItems.add(object.getString("productId"));
                        Log.d("InAppBilling", "myPurcheasedItems add => "+ object.getString("productId"));
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            return null;
        }
        
        @Override
        public void onPostExecute(Object result){
        	// Runs on the main thread and always writes the flag, so a missing purchase resets it
        	// to false. MainActivity reacts to the change if it is registered at that moment.
        	SharedPreferences preferen = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        	SharedPreferences.Editor e = preferen.edit();
        	if(myPurcheasedItems.contains(REMOVE_BANNER_PID)){
        		e.putBoolean("remove_banner", true);
        		Log.d("InAppBilling", "onPostExecute => true");
        	}else{
        		e.putBoolean("remove_banner", false);
        		Log.d("InAppBilling", "onPostExecute => false");
        	}
        	e.commit();
        }
    }
    
    
}

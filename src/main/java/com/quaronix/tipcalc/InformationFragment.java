/*
 * A settings and about dialog that mirrors three boolean preferences in checkboxes, shows the app
 * name with its version, and offers an ad-removal purchase. onCreateDialog loads the default
 * shared preferences and sets each checkbox from its stored value, which defaults to true. It then
 * registers this fragment as their listener, so each toggle is written back at once by
 * onCheckedChanged. The purchase row is shown only while "remove_banner" is false; its button asks
 * the billing service held by MyApplication for a buy intent and launches it from the hosting
 * activity.
 */
package com.quaronix.tipcalc;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

public class InformationFragment extends DialogFragment implements CompoundButton.OnCheckedChangeListener{

	

	private SharedPreferences preference;
	private Dialog dialog;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		dialog = new Dialog(getActivity());
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.information_dialog);
		
		preference = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		
		CheckBox vibration = (CheckBox)dialog.findViewById(R.id.setting_vibration);
		CheckBox with_fomula = (CheckBox)dialog.findViewById(R.id.share_export_with_fomula);
		CheckBox with_taxinc = (CheckBox)dialog.findViewById(R.id.share_export_with_taxinc);
		// States are loaded before the listeners are attached, so setting them here does not write
		// the preferences back.
		vibration.setChecked(preference.getBoolean("vibrate", true));
		with_fomula.setChecked(preference.getBoolean("export_with_fomula", true));
		with_taxinc.setChecked(preference.getBoolean("export_with_taxinc", true));
		vibration.setOnCheckedChangeListener(this);
		with_fomula.setOnCheckedChangeListener(this);
		with_taxinc.setOnCheckedChangeListener(this);
		
		
		/* バージョンを取得 */
		TextView version = (TextView)dialog.findViewById(R.id.dialog_information_value);
		PackageManager packageManager = getActivity().getPackageManager();
		
		// If the lookup fails, these defaults produce "<name> .0"; normally versionName "1.2" and
		// versionCode 5 give "<name> 1.2.5".
		String versionName = "";
		int versionCode = 0;
		try {
			//バージョン取得の失敗の際は、カラの文字列に設定しておく
			PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES);
			versionName = packageInfo.versionName;
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		version.setText(getActivity().getResources().getString(R.string.app_name) + " " + versionName + "." + versionCode);
		
		
		
		/* 広告削除の項目は未購入の場合のみ表示する */
		LinearLayout wrapper = (LinearLayout)dialog.findViewById(R.id.setting_remove_ads_wrapper);
		// The flag defaults to false, so the row stays visible until the preference is set to
		// true.
		if(!preference.getBoolean("remove_banner", false)){
			wrapper.setVisibility(View.VISIBLE);
			Button btn = (Button)dialog.findViewById(R.id.btn_remove_bannner);
			btn.setOnClickListener(new InAppBilling(MyApplication.REMOVE_BANNER_PID));
		}else{
			wrapper.setVisibility(View.GONE);
		}

		return dialog;
	}



	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// All three checkboxes share this handler; the view id chooses which preference key is
		// written.
		String name = "";
		
		if(buttonView.getId() == R.id.setting_vibration){
			name = "vibrate";
		}
		if(buttonView.getId() == R.id.share_export_with_fomula){
			name = "export_with_fomula";
		}
		if(buttonView.getId() == R.id.share_export_with_taxinc){
			name = "export_with_taxinc";
		}
		
		SharedPreferences.Editor e = preference.edit();
		e.putBoolean(name, isChecked);
		// commit writes synchronously and returns only once the value is stored.
		e.commit();
	}

	
	/**
	 * Click listener bound to one product id, fixed when it is constructed.
	 */
	private class InAppBilling implements View.OnClickListener{
		
		String pid;
		
		public InAppBilling(String pid){
			this.pid = pid;
		}

		@Override
		public void onClick(View v) {
			Bundle bundle;
			try {
				MyApplication app = (MyApplication)getActivity().getApplication();
				IInAppBillingService mService = app.getBillingService();
				
				// Requests a buy intent from the In-app Billing v3 service for a one-time "inapp"
				// product, with an empty developer payload.
				bundle = mService.getBuyIntent(3, getActivity().getPackageName(), pid, "inapp", "");
				int response = bundle.getInt("RESPONSE_CODE");
				// 0 is the billing API's OK code; the dialog is dismissed only after the purchase
				// flow has been launched.
				if(response == 0){
					PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");
					// The purchase result goes to the hosting activity under PURCHASE_REQUEST_CODE,
					// not to this fragment.
					getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), MyApplication.PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
					InformationFragment.this.dismiss();
				}else{
					String error = "";
					// Known failure codes are mapped to fixed messages shown in a long toast.
					switch (response) {
					case 1: error = "User pressed back or canceled a dialog";break;
					case 3: error = "Billing API version is not supported for the type requested";break;
					case 4: error = "Requested product is not available for purchase";break;
					case 5: error = "Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest";break;
					case 6: error = "Fatal error during the API action";break;
					case 7: error = "Failure to purchase since item is already owned";break;
					case 8: error = "Failure to consume since item is not owned";break;
					default:
						break;
					}
					Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
			

		}
		
	}
	
}

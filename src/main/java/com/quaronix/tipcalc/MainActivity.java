/*
 * Runs the tip calculator screen. A calculator fragment placed in the layout reports formula
 * changes through listener callbacks, and this activity draws the formula, the current number, and
 * the tip and total worked out from the stored integer "rate" preference. Buttons open the rate,
 * tip list and information dialogs, or share the closed result as plain text. The rate dialog
 * forwards its dismissal to onDismiss, which can finish a pending calculation. Preference changes
 * are only heard between onResume and onPause. onCreate binds the billing service through the
 * application's shared connection, which onDestroy unbinds.
 */
package com.quaronix.tipcalc;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DecimalFormat;
import java.util.HashMap;

import jp.matsukubo.view.AutoResizeTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity
                            implements CalclateFragment.Listener, View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener, DialogInterface.OnDismissListener {

	private FragmentManager fragmentManager;
	/**
	 * Each dialog fragment is created once for the activity, and show() is called on the same
	 * instance every time its button is pressed.
	 */
	private CalclateFragment calclateFragment = new CalclateFragment();
	private RateFragment rateFragment = new RateFragment();
	private TipListFragment tipListFragment = new TipListFragment();
	private InformationFragment informationFragment = new InformationFragment();
	/**
	 * Tags passed to show() so the fragment manager can identify each dialog.
	 */
	private final String FRAGMENT_DIALOG_RATE        = "com.quaronix.tipcalc.RateFragment";
	private final String FRAGMENT_DIALOG_TIPLIST     = "com.quaronix.tipcalc.TipListFragment";
	private final String FRAGMENT_DIALOG_INFORMATION = "com.quaronix.tipcalc.InformationFragment";

	private AutoResizeTextView tv_current;
	private AutoResizeTextView tv_tip;
	private AutoResizeTextView tv_total;
	private ImageView          iv_information;
	private ImageView          iv_share;
	private LinearLayout       tutorial;
	private LinearLayout       btn_rate;
	private ImageView          btn_tiplist;

	private TextView tv_formula;
	private SharedPreferences preference;

	/**
	 * Groups the integer part in threes and prints up to nine fraction digits without trailing
	 * zeros, using the default locale's symbols; for example 1234.5 gives "1,234.5" and 12.0 gives
	 * "12".
	 */
	private DecimalFormat formatter = new DecimalFormat("###,###,###,###,###.#########");
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedBundleInstance){
		super.onCreate(savedBundleInstance);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		// フラグメントのセット
		fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.calc_fragment, calclateFragment);
		ft.commit();

		// Registers this activity for the calculator callbacks onChangeFormula, onCloseFormula and
		// onBuildError.
		calclateFragment.setListener(this);

		// View関係
		tv_formula         = (TextView)findViewById(R.id.formula);
		tv_current         = (AutoResizeTextView)findViewById(R.id.current);
		tv_tip             = (AutoResizeTextView)findViewById(R.id.value_tip);
		tv_total           = (AutoResizeTextView)findViewById(R.id.value_total);
		iv_information     = (ImageView)findViewById(R.id.information);
		iv_share           = (ImageView)findViewById(R.id.share);
		btn_tiplist        = (ImageView)findViewById(R.id.btn_tiplist);
		btn_rate           = (LinearLayout)findViewById(R.id.btn_rate);
		tutorial           = (LinearLayout)findViewById(R.id.tutorial);
		preference         =  PreferenceManager.getDefaultSharedPreferences((getApplicationContext()));
		iv_information.setClickable(true);
		iv_share.setClickable(true);
		btn_tiplist.setClickable(true);
		btn_rate.setClickable(true);
		btn_rate.setOnClickListener(this);
		btn_tiplist.setOnClickListener(this);
		iv_information.setOnClickListener(this);
		iv_share.setOnClickListener(this);
		// The key defaults to true, so the tutorial shows on first launch until dispatchTouchEvent
		// stores false.
		if(!preference.getBoolean("show_info", true)){
			tutorial.setVisibility(LinearLayout.GONE);
		}

		// InAppBilling
		MyApplication app = ((MyApplication)getApplication());
		// The connection object belongs to the application, so onDestroy can unbind the same
		// instance. When it connects, the application queries owned products and updates
		// "remove_banner".
		bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), app.getBillingServiceConnection(), Context.BIND_AUTO_CREATE);

		// AdMobのセット
		adView = new AdView(this);
		adView.setAdUnitId(getResources().getString(R.string.admob));
		adView.setAdSize(AdSize.BANNER);

		// The banner goes inside ad_wrapper, which is the same view that controllBanners hides or
		// shows.
		LinearLayout layout = (LinearLayout)findViewById(R.id.ad_wrapper);
		layout.addView(adView);

		// AdMob用コード
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);

		// GA
		Tracker t = ((MyApplication)getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
		t.setScreenName("MainActivity::onCreate");
		t.send(new HitBuilders.AppViewBuilder().build());
	}


	@Override
	public void onDestroy(){
		super.onDestroy();
		// The ad view is released and the billing connection from onCreate is unbound; unbinding
		// needs the identical ServiceConnection instance.
		adView.destroy();
		MyApplication app = ((MyApplication)getApplication());
		ServiceConnection service = app.getBillingServiceConnection();
        if (service != null) {
            unbindService(service);
        }
	}
	/*
	 * アプリのどこかしらを触った場合、説明を非表示にする
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event){
		// The first touch anywhere hides the tutorial and saves false, so it stays hidden on later
		// launches. The event still goes on to super, so the touch also reaches its target.
		if(preference.getBoolean("show_info", true)){
			tutorial.setVisibility(LinearLayout.GONE);
			SharedPreferences.Editor e = preference.edit();
			e.putBoolean("show_info", false);
			e.commit();
		}

		return super.dispatchTouchEvent(event);
	}

	@Override
	protected void onResume(){
		// The listener is off while paused, so setRate and controllBanners reapply "rate" and
		// "remove_banner" in case either changed in the meantime, for example after a purchase
		// result or the background purchase query.
		preference.registerOnSharedPreferenceChangeListener(this);
		setRate();
		adView.resume();
		controllBanners();
		super.onResume();
	}

	@Override
	protected void onPause(){
		// Mirrors the registration in onResume so no preference callbacks reach a paused activity.
		preference.unregisterOnSharedPreferenceChangeListener(this);
		adView.pause();
		super.onPause();
	}

	/*
	 * フラグメントがエラーを吐いた場合はこれを呼ばれます
	 */
	@Override
	public void onBuildError(){
		tv_current.setText("ERROR");
	}

	/**
	 * フラグメントから現在の数式が変更された場合に呼ばれます
	 * TextViewとAutoResizeTextViewに数式と計算結果を描画します
	 */
	@Override
	public void onChangeFormula(){
		// Swaps the ASCII operators for full-width symbols for display only, so "12*3" shows as
		// "12×3". The share text in onClick uses the unconverted formula.
		String f = calclateFragment.getFormatedFormula();
		f = f.replace("+", "＋");
		f = f.replace("-", "－");
		f = f.replace("*", "×");
		f = f.replace("/", "÷");
		f = f.replace("=", "＝");
		tv_formula.setText(f);
		Double current = calclateFragment.getCurrentNumber();
		// A null current number clears the display. Otherwise the formula view scrolls to its full
		// width so the newest input at the end stays visible.
		if(current != null){
			tv_current.setText(formatter.format(current));
			HorizontalScrollView hsv = (HorizontalScrollView)findViewById(R.id.formula_wrapper);
			hsv.scrollTo(tv_formula.getWidth(), 0);
		}else{
			tv_current.setText("");
		}

		// 税込と合計の更新
		tipAndTotal();
	}

	/**
	 * 数式が閉じられたときは答えを算出して表示します
	 */
	@Override
	public void onCloseFormula(){
		// A null result leaves the previous text in place. The tip and total are not recomputed
		// here.
		Double result = calclateFragment.calclate();
		if(result != null){
			tv_current.setText(formatter.format(result));
		}
	}

	/*
	 * 各ボタンに応じてダイアログの表示または計算結果の共有を行う
	 */
	@Override
	public void onClick(View v){
		// Separate checks by view id; each clicked view matches at most one of them.
		if(v.getId() == R.id.information){
			informationFragment.show(getSupportFragmentManager(), FRAGMENT_DIALOG_INFORMATION);
		}

		if(v.getId() == R.id.btn_rate){
			rateFragment.show(getSupportFragmentManager(), FRAGMENT_DIALOG_RATE);
		}

		if(v.getId() == R.id.btn_tiplist){
			tipListFragment.show(getSupportFragmentManager(), FRAGMENT_DIALOG_TIPLIST);
		}
		
		if(v.getId() == R.id.share){
			// Sharing needs a closed formula; otherwise only a toast is shown.
			if(!calclateFragment.isClose()){
				Toast.makeText(this, R.string.share_error, Toast.LENGTH_SHORT).show();
			}else{
				StringBuilder sbuilder = new StringBuilder();
				// Both export options default to true. The formula is appended directly before the
				// displayed current value with no separator, and the tip and total go on following
				// lines, each with its label.
				if (preference.getBoolean("export_with_fomula", true)) {
					sbuilder.append(calclateFragment.getFormatedFormula());
				}
				sbuilder.append(tv_current.getText().toString());
				if(preference.getBoolean("export_with_taxinc", true)){
					sbuilder.append("\n");
					sbuilder.append(getResources().getString(R.string.tip)+" "+tv_tip.getText());
					sbuilder.append("\n");
					sbuilder.append(getResources().getString(R.string.total)+" "+tv_total.getText());
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, sbuilder.toString());
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
			}
		}
	}

	/**
	 * 設定が変更されたときにもう一度計算し直す
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key ){
		// A rate change recomputes the tip and total and also redraws the rate button.
		if(key.equals("rate")){
			tipAndTotal();
			setRate();
		}
		if(key.equals("remove_banner")){
			controllBanners();
		}
	}

	/**
	 * Tip equals the rate percent divided by 100 times the result, and total equals the result
	 * plus the tip; for example a result of 50 at rate 15 gives tip 7.5 and total 57.5. While the
	 * formula is still open both fields are cleared. A null, infinite or NaN result leaves the old
	 * values shown.
	 */
	public void tipAndTotal(){
		if(calclateFragment.isClose()){
			Double result = calclateFragment.calclate();
			if(result != null && !result.isInfinite() && !result.isNaN()){
				double rate = preference.getInt("rate", 20) / 100.0;
				double tip = rate * result;
				double total = tip + result;
				tv_tip.setText(formatter.format(tip));
				tv_total.setText(formatter.format(total));
			}
		}else{
			tv_tip.setText("");
			tv_total.setText("");
		}
	}

	/**
	 * Scans R.array.rate for the stored percent to find the index of its label in the parallel
	 * R.array.rateString. The stored rate must appear in that array and in the application's icon
	 * and color maps, which hold 15 to 20.
	 */
	private void setRate(){
		int rate = preference.getInt("rate", 20);
		MyApplication app = (MyApplication)getApplication();
		HashMap<Integer, Integer> icons = app.getRateIcons();
		HashMap<Integer, Integer> colors = app.getRateColors();
		int[] ratelist = getResources().getIntArray(R.array.rate);
		String[] stringlist = getResources().getStringArray(R.array.rateString);
		int i = 0;
		for(; ratelist[i] != rate; i++);

		btn_rate.setBackgroundColor(colors.get(rate));
		((ImageView)findViewById(R.id.rate_list_icon)).setImageResource(icons.get(rate));
		((TextView)findViewById(R.id.rate_list_message)).setText(stringlist[i]);
		((TextView)findViewById(R.id.rate_list_value)).setText(rate+"%");
	}

	@Override
	public void onDismiss(DialogInterface dialog){
		// Runs when the rate dialog closes. If the formula is still open and ends in a number,
		// equal() completes it so the new rate is applied to a result.
		if(!calclateFragment.is_close && calclateFragment.isLastNumeric()) calclateFragment.equal();
	}

	/**
	 * Hides or shows both the ad wrapper and the tutorial's banner layer together. The null checks
	 * let a layout omit either view.
	 */
	public void controllBanners(){
		LinearLayout wrapper = (LinearLayout)findViewById(R.id.ad_wrapper);
		LinearLayout layer   = (LinearLayout)findViewById(R.id.tutorial_layer_banner);
		if(preference.getBoolean("remove_banner", false)){
			if(wrapper != null) wrapper.setVisibility(LinearLayout.GONE);
			if(layer   != null) layer.setVisibility(LinearLayout.GONE);
		}else{
			if(wrapper != null) wrapper.setVisibility(LinearLayout.VISIBLE);
			if(layer   != null) layer.setVisibility(LinearLayout.VISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only results with the purchase request code. If the returned purchase is the
        // banner-removal product, "remove_banner" is set to true. This can arrive before onResume
        // registers the listener, and the controllBanners call there applies the value.
        if (requestCode == MyApplication.PURCHASE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {

                try {
                    // 購入情報を取得します
                    JSONObject purchaseInfo = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA"));
                    if(purchaseInfo.getString("productId").equals(MyApplication.REMOVE_BANNER_PID)){
                    	SharedPreferences.Editor e = preference.edit();
                    	e.putBoolean("remove_banner", true);
                    	e.commit();
                    }
                } catch (JSONException e) {
                    // A purchase record that fails to parse is only logged, and the preference is
                    // left unchanged.
                    e.printStackTrace();
                }
            }
        }
    }
}

/*
 * Runs the app end to end under Robolectric. Each test starts MainActivity through RunApp.start,
 * taps keypad buttons by their labels, then reads the screen, the saved preferences, and the
 * intents, dialogs and toasts that were raised. The first group checks one user job per test; the
 * second group checks the rules those jobs rest on. Tests share the default SharedPreferences and
 * RunApp.billing, which each start call replaces. A dialog is taken as the latest one Robolectric
 * saw, so it must be read right after the click that shows it.
 */
package com.quaronix.tipcalc;

import static com.quaronix.tipcalc.RunApp.idle;
import static com.quaronix.tipcalc.RunApp.keys;
import static com.quaronix.tipcalc.RunApp.showing;
import static com.quaronix.tipcalc.RunApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TipCalcTest {

	private static SharedPreferences prefs() {
		// This is the store that RunApp.start polls for "remove_banner" and that the settings
		// write to.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Idling the main looper lets the click's dialog appear before the latest dialog is fetched; a
	 * click that shows none yields whatever dialog was shown before.
	 */
	private static Dialog open(MainActivity activity, int button) {
		activity.findViewById(button).performClick();
		idle();
		return ShadowDialog.getLatestDialog();
	}

	private static String share(MainActivity activity) {
		activity.findViewById(R.id.share).performClick();
		// getNextStartedActivity consumes the intent, so one test can share twice and have each
		// call read its own send.
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	// The jobs, one test each

	@Test
	public void start() {
		MainActivity a = RunApp.start();
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.calc_fragment) instanceof CalclateFragment);
		assertEquals("", text(a, R.id.formula));
		assertEquals("Excellent service", text(a, R.id.rate_list_message));
		assertEquals("20%", text(a, R.id.rate_list_value));
		assertEquals(R.drawable.rate_icon_20,
				shadowOf(((ImageView) a.findViewById(R.id.rate_list_icon)).getDrawable()).getCreatedFromResId());
		assertEquals(Color.parseColor("#F2E018"), ((ColorDrawable) a.findViewById(R.id.btn_rate).getBackground()).getColor());
		assertTrue(showing(a, R.id.tutorial));
		assertTrue(showing(a, R.id.ad_wrapper));
		assertTrue(((ViewGroup) a.findViewById(R.id.ad_wrapper)).getChildAt(0) instanceof AdView);
		assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.contains("MainActivity::onCreate"));
		// The default of true makes a missing key fail, so this proves start saved false because
		// no product was owned.
		assertFalse(prefs().getBoolean("remove_banner", true));
	}

	@Test
	public void enterFormula() {
		MainActivity a = RunApp.start();
		// The formula shows thousands grouping and full-width plus and minus signs; "00" typed
		// after "0" still leaves a single 0.
		keys(a, "1 2 3 4 . 5 + 6 7 - 8 9 x 0 00 / 1");
		assertEquals("1,234.5 ＋ 67 － 89 x 0 ÷ 1", text(a, R.id.formula));
		assertEquals("1", text(a, R.id.current));
	}

	@Test
	public void equals() {
		MainActivity a = RunApp.start();
		// 1234.5 + 6 = 1240.5; at the default 20% the tip is 248.1, and 1240.5 + 248.1 gives the
		// total of 1488.6.
		keys(a, "1 2 3 4 . 5 + 6 =");
		assertEquals("1,234.5 ＋ 6 ＝", text(a, R.id.formula));
		assertEquals("1,240.5", text(a, R.id.current));
		assertEquals("248.1", text(a, R.id.value_tip));
		assertEquals("1,488.6", text(a, R.id.value_total));
	}

	@Test
	public void clearAndAllClear() {
		MainActivity a = RunApp.start();
		// C after equals takes back only the ＝ and the result and blanks the tip; a second C drops
		// the last number, 3; AC empties both formula and current.
		keys(a, "1 2 + 3 = C");
		assertEquals("12 ＋ 3", text(a, R.id.formula));
		assertEquals("", text(a, R.id.value_tip));
		keys(a, "C");
		assertEquals("12 ＋ ", text(a, R.id.formula));
		keys(a, "AC");
		assertEquals("", text(a, R.id.formula));
		assertEquals("", text(a, R.id.current));
	}

	@Test
	public void error() {
		MainActivity a = RunApp.start();
		// A number typed with two decimal points ends with ERROR in the current display.
		keys(a, "1 . 2 . 3");
		assertEquals("ERROR", text(a, R.id.current));
	}

	@Test
	public void tipRate() {
		MainActivity a = RunApp.start();
		keys(a, "1 0 0 =");
		Dialog dialog = open(a, R.id.btn_rate);
		ListView list = (ListView) dialog.findViewById(R.id.rate_list);
		// Six rates are offered; row 1 is the 16% rate with its own message, icon and background
		// colour.
		assertEquals(6, list.getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Decent service", ((TextView) row.findViewById(R.id.rate_list_message)).getText().toString());
		assertEquals("16%", ((TextView) row.findViewById(R.id.rate_list_value)).getText().toString());
		assertEquals(R.drawable.rate_icon_16,
				shadowOf(((ImageView) row.findViewById(R.id.rate_list_icon)).getDrawable()).getCreatedFromResId());
		assertEquals(Color.parseColor("#ADA111"), ((ColorDrawable) row.getBackground()).getColor());
		// Picking row 1 closes the dialog, saves 16 under "rate" and recomputes the result: 100 at
		// 16% gives a tip of 16 and a total of 116.
		shadowOf(list).performItemClick(1);
		idle();
		assertFalse(dialog.isShowing());
		assertEquals(16, prefs().getInt("rate", 0));
		assertEquals("Decent service", text(a, R.id.rate_list_message));
		assertEquals("16%", text(a, R.id.rate_list_value));
		assertEquals("16", text(a, R.id.value_tip));
		assertEquals("116", text(a, R.id.value_total));
	}

	@Test
	public void tipList() {
		MainActivity a = RunApp.start();
		Dialog dialog = open(a, R.id.btn_tiplist);
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.tiplist_dialog_close).performClick();
		idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void settings() {
		MainActivity a = RunApp.start();
		Vibrator vibrator = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
		keys(a, "1");
		assertTrue(shadowOf(vibrator).isVibrating());
		// Vibration is on by default, so the key press vibrates; advancing the clock one second
		// lets that vibration end before the later check.
		shadowOf(a.getMainLooper()).idleFor(Duration.ofSeconds(1));

		Dialog dialog = open(a, R.id.information);
		assertEquals("TipCalc 1.0.1", ((TextView) dialog.findViewById(R.id.dialog_information_value)).getText().toString());
		// All three boxes start checked, and one click on each must store false; the reads default
		// to true, so a missing key fails.
		int[] boxes = {R.id.setting_vibration, R.id.share_export_with_fomula, R.id.share_export_with_taxinc};
		for (int box : boxes) {
			CheckBox checkBox = (CheckBox) dialog.findViewById(box);
			assertTrue(checkBox.isChecked());
			checkBox.performClick();
		}
		assertFalse(prefs().getBoolean("vibrate", true));
		assertFalse(prefs().getBoolean("export_with_fomula", true));
		assertFalse(prefs().getBoolean("export_with_taxinc", true));
		keys(a, "2");
		assertFalse(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void shareSendsFormulaTipAndTotal() {
		MainActivity a = RunApp.start();
		keys(a, "1 2 + 3");
		a.findViewById(R.id.share).performClick();
		// Sharing before equals shows the share_error toast and starts no activity.
		assertEquals(a.getString(R.string.share_error), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		keys(a, "=");
		// The shared text uses plain + and = in place of the display's full-width signs: 12 + 3
		// =15, with a tip of 3 at 20% and a total of 18.
		assertEquals("12 + 3 =15\nTip 3\nTotal 18", share(a));
	}

	@Test
	public void tutorialHidesForGoodOnFirstTouch() {
		MainActivity a = RunApp.start();
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertFalse(showing(a, R.id.tutorial));
		// A second activity built after the touch also starts with the tutorial hidden, so the
		// choice outlives the first activity.
		assertFalse(showing(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.tutorial));
	}

	@Test
	public void removeAds() {
		MainActivity a = RunApp.start();
		Dialog dialog = open(a, R.id.information);
		dialog.findViewById(R.id.btn_remove_bannner).performClick();
		idle();
		// The remove-banner button must send the buy intent with the app's purchase request code
		// and close the dialog.
		assertEquals(MyApplication.PURCHASE_REQUEST_CODE, shadowOf(a).getLastIntentSenderRequest().requestCode);
		assertFalse(dialog.isShowing());

		Intent purchase = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"remove_banner\"}");
		a.onActivityResult(MyApplication.PURCHASE_REQUEST_CODE, Activity.RESULT_OK, purchase);
		idle();
		assertTrue(prefs().getBoolean("remove_banner", false));
		assertFalse(showing(a, R.id.ad_wrapper));
		assertFalse(showing(a, R.id.tutorial_layer_banner));
	}

	// The rules the jobs rest on

	@Test
	public void numberStopsAtNineCharacters() {
		MainActivity a = RunApp.start();
		// 12345678 followed by 00 makes 123456780: the second 0 would exceed nine characters and
		// is dropped, and later keys also leave the number unchanged.
		keys(a, "1 2 3 4 5 6 7 8 00");
		assertEquals("123,456,780", text(a, R.id.current));
		keys(a, "00 1");
		assertEquals("123,456,780", text(a, R.id.current));
	}

	@Test
	public void afterEqualsDigitStartsAnewAndOperatorGoesOn() {
		MainActivity a = RunApp.start();
		// An operator after equals carries the formula on, so 2 + 3 + 1 gives 6; a digit after
		// equals starts a new formula with the tip cleared.
		keys(a, "2 + 3 = +");
		assertEquals("2 ＋ 3 ＋ ", text(a, R.id.formula));
		assertEquals("", text(a, R.id.value_tip));
		assertEquals("", text(a, R.id.value_total));
		keys(a, "1 =");
		assertEquals("6", text(a, R.id.current));
		keys(a, "4");
		assertEquals("4", text(a, R.id.formula));
		assertEquals("", text(a, R.id.value_tip));
	}

	@Test
	public void shareLeavesOutWhatSettingsTurnOff() {
		MainActivity a = RunApp.start();
		keys(a, "1 2 + 3 =");
		// commit writes at once, so the next share reads the new value. With formula export off,
		// only the result, tip and total remain; with tax-inc export off, the tip and total lines
		// go.
		prefs().edit().putBoolean("export_with_fomula", false).commit();
		assertEquals("15\nTip 3\nTotal 18", share(a));
		prefs().edit().putBoolean("export_with_fomula", true).putBoolean("export_with_taxinc", false).commit();
		assertEquals("12 + 3 =15", share(a));
	}

	@Test
	public void rateListChecksOnlyTheSavedRate() {
		// The rate is saved before start, so the list is built with 17 and only row 2, where 17
		// sits among the six rates, gets a check drawable.
		prefs().edit().putInt("rate", 17).commit();
		MainActivity a = RunApp.start();
		ListView list = (ListView) open(a, R.id.btn_rate).findViewById(R.id.rate_list);
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			boolean checked = ((ImageView) row.findViewById(R.id.rate_list_checkbox)).getDrawable() != null;
			assertEquals(i == 2, checked);
		}
	}

	@Test
	public void closingRateDialogClosesFormulaEndingInDigitOnly() {
		MainActivity a = RunApp.start();
		keys(a, "1 2 +");
		// Dismissing the rate dialog after an operator leaves the formula open; after a digit it
		// finishes the formula as equals would, giving 12 + 3 = 15 with a tip of 3.
		open(a, R.id.btn_rate).dismiss();
		idle();
		assertEquals("12 ＋ ", text(a, R.id.formula));
		keys(a, "3");
		open(a, R.id.btn_rate).dismiss();
		idle();
		assertEquals("12 ＋ 3 ＝", text(a, R.id.formula));
		assertEquals("15", text(a, R.id.current));
		assertEquals("3", text(a, R.id.value_tip));
	}

	@Test
	public void purchaseRefusedShowsItsMessage() {
		MainActivity a = RunApp.start();
		// Owning the product after start makes getBuyIntent answer with response code 7; the app
		// shows that as a toast and keeps the dialog open.
		RunApp.billing.own(MyApplication.REMOVE_BANNER_PID);
		Dialog dialog = open(a, R.id.information);
		dialog.findViewById(R.id.btn_remove_bannner).performClick();
		assertEquals("Failure to purchase since item is already owned", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
	}

	@Test
	public void ownedRemoveBannerHidesBannerAndPurchase() {
		// Passing the product to start makes getPurchases list it, so start's wait ends with
		// remove_banner saved as true and the banner, its tutorial layer and the purchase row
		// hidden.
		MainActivity a = RunApp.start(MyApplication.REMOVE_BANNER_PID);
		assertTrue(prefs().getBoolean("remove_banner", false));
		assertFalse(showing(a, R.id.ad_wrapper));
		assertFalse(showing(a, R.id.tutorial_layer_banner));
		Dialog dialog = open(a, R.id.information);
		assertEquals(View.GONE, dialog.findViewById(R.id.setting_remove_ads_wrapper).getVisibility());
	}
}

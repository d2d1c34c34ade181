package com.quaronix.tipcalc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its Android host would, under Robolectric: Google Play's billing service
 * (the stand-in) is served for MainActivity's BIND Intent, MainActivity is created, started and
 * resumed, and the billing query runs to its end. Run alone, it taps the keypad buttons named in
 * -Dkeys and prints the screen:
 * mvn -q -B test -Dtest=RunApp -Dkeys="1 2 3 4 . 5 + 6 ="
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	static InAppBillingServiceStandIn billing;

	/** Starts the app; the billing stand-in reports the given products as owned. */
	static MainActivity start(String... owned) {
		Application app = RuntimeEnvironment.getApplication();
		billing = new InAppBillingServiceStandIn(app);
		for (String productId : owned) {
			billing.own(productId);
		}
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), billing);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
		// The owned products are read on a background thread; wait until they are saved.
		for (int i = 0; i < 500 && !PreferenceManager.getDefaultSharedPreferences(app).contains("remove_banner"); i++) {
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the keypad buttons with the labels, split at spaces, as a user would. */
	static void keys(MainActivity activity, String labels) {
		for (String label : labels.trim().split("\\s+")) {
			if (label.isEmpty()) {
				continue;
			}
			Button key = key(activity.findViewById(R.id.calc_fragment), label);
			if (key == null) {
				throw new IllegalArgumentException("no key " + label);
			}
			key.performClick();
			idle();
		}
	}

	private static Button key(View view, String label) {
		if (view instanceof Button && label.equals(((Button) view).getText().toString())) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button key = key(((ViewGroup) view).getChildAt(i), label);
				if (key != null) {
					return key;
				}
			}
		}
		return null;
	}

	static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static boolean showing(MainActivity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void run() {
		MainActivity activity = start();
		keys(activity, System.getProperty("keys", ""));
		System.out.println("formula: " + text(activity, R.id.formula)
				+ "\ncurrent: " + text(activity, R.id.current)
				+ "\ntip:     " + text(activity, R.id.value_tip)
				+ "\ntotal:   " + text(activity, R.id.value_total)
				+ "\nrate:    " + text(activity, R.id.rate_list_message) + " " + text(activity, R.id.rate_list_value)
				+ "\ntutorial " + (showing(activity, R.id.tutorial) ? "showing" : "hidden")
				+ "\nbanner   " + (showing(activity, R.id.ad_wrapper) ? "showing" : "hidden"));
	}
}

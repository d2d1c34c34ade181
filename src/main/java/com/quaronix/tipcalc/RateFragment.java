/*
 * Dialog that lists the selectable tip rates from R.array.rate, labelled from the parallel
 * R.array.rateString. Each row shows the icon and color for its rate, and the stored rate gets a
 * check mark. Tapping a row stores that percent under "rate" and closes the dialog. The dismissal
 * is then forwarded to the hosting activity if it implements OnDismissListener, so MainActivity
 * can finish an open formula. MainActivity's preference listener updates the tip, total and rate
 * button.
 */
package com.quaronix.tipcalc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

/**
 * チップ率を設定する選択リスト用のフラグメント
 */
public class RateFragment extends DialogFragment implements AdapterView.OnItemClickListener{

	private Dialog dialog;
	private SharedPreferences preference;
	private int[] rateList;
	private String[] rateListString;
	private HashMap<Integer, Integer> icons;
	private HashMap<Integer, Integer> colors;

	public RateFragment(){}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		dialog = new Dialog(getActivity());
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.rate_dialog);

		ListView listView = (ListView)dialog.findViewById(R.id.rate_list);
		// getView reads rateList, icons and colors. All of them are assigned before this dialog is
		// returned and its list is laid out.
		RateAdapter adapter = new RateAdapter(getActivity(), android.R.layout.simple_list_item_1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		preference = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		rateListString = getResources().getStringArray(R.array.rateString);
		rateList     = getResources().getIntArray(R.array.rate);
		// Rows come from the label array, so a row's position also indexes rateList.
		adapter.addAll(rateListString);

		icons = ((MyApplication)getActivity().getApplication()).getRateIcons();
		colors = ((MyApplication)getActivity().getApplication()).getRateColors();

		return dialog;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		SharedPreferences.Editor e = preference.edit();
		// Stored as an integer percent; for example the third row stores rateList[2].
		e.putInt("rate", rateList[position]);
		e.commit();
		dialog.dismiss();
	}

	private class RateAdapter extends ArrayAdapter<String>{
		private LayoutInflater inflater;
		/**
		 * Read once when the adapter is built, so the check mark shows the rate as it was when the
		 * dialog opened.
		 */
		int defaultrate = 20;

		public RateAdapter(Context context, int resource) {
			super(context, resource);
			inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			preference = PreferenceManager.getDefaultSharedPreferences(context);
			defaultrate = preference.getInt("rate", 20);
		}

		/*
		 * リストの表示をカスタマイズする
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			// A new row is inflated on every call, and it is filled with the label, the percent
			// text, and the icon and color looked up by the rate value.
			View view = inflater.inflate(R.layout.rate_item, null);
			TextView message   = (TextView)(view.findViewById(R.id.rate_list_message));
			TextView value     = (TextView)(view.findViewById(R.id.rate_list_value));
			ImageView icon     = (ImageView)(view.findViewById(R.id.rate_list_icon));
			ImageView checked  = (ImageView)(view.findViewById(R.id.rate_list_checkbox));
			
			message.setText(getItem(position));
			int rate = rateList[position];
			value.setText(rate+"%");
			icon.setImageResource(icons.get(rate));
			view.setBackgroundColor(colors.get(rate));
			// Only the row whose rate equals the stored one gets the selected image.
			if(defaultrate == rate){
				checked.setImageResource(R.drawable.selected);
			}
			return view;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog){
		super.onDismiss(dialog);
		final Activity activity = getActivity();
		// Passes the dismissal on to the activity so it can finish an open calculation.
		if(activity != null & activity instanceof DialogInterface.OnDismissListener){
			((DialogInterface.OnDismissListener)activity).onDismiss(dialog);
		}
	}

}

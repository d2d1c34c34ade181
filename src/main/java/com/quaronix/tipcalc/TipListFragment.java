/*
 * Shows the tip list layout as an untitled dialog, which the close image inside it dismisses.
 */
package com.quaronix.tipcalc;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

public class TipListFragment extends DialogFragment {

	private Dialog dialog;
	public TipListFragment(){}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		dialog = new Dialog(getActivity());
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.tiplist_dialog);
		
		ImageView btn_close = (ImageView)dialog.findViewById(R.id.tiplist_dialog_close);
		// The listener captures the dialog field, which is assigned just above, so a tap closes
		// this dialog.
		btn_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}
}

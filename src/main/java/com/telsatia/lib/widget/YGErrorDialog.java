package com.telsatia.lib.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.telsatia.lib.R;

/**
 * An error popup showing a message image, with a button that dismisses it.
 */
public class YGErrorDialog extends Dialog {

	public YGErrorDialog(Context context) {
		super(context, R.style.PopupDialog);
		setContentView(R.layout.error_popup);
		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void setMessageImage(int resId) {
		((ImageView) findViewById(R.id.iv_message)).setImageResource(resId);
	}
}

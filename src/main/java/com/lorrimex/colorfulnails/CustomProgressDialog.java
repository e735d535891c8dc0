package com.lorrimex.colorfulnails;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

/**
 * A small dialog that shows a message while the app logs in or loads.
 */
public class CustomProgressDialog extends Dialog {

	private TextView message;

	private CustomProgressDialog(Context context) {
		super(context);
		// The title bar must be turned off before setContentView, because Android refuses a window
		// feature requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		message = new TextView(context);
		message.setPadding(32, 32, 32, 32);
		setContentView(message);
	}

	/**
	 * Each call makes a new dialog, nothing is shared between callers.
	 */
	public static CustomProgressDialog createDialog(Context context) {
		return new CustomProgressDialog(context);
	}

	public void setMessage(int resId) {
		message.setText(resId);
	}
}

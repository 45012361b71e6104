/*
 * Shows a one-button message dialog. setMessage and setPositiveButton only store the text and the
 * listener, and onCreate copies them into the inflated layout, so both setters must run before the
 * dialog is first shown.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class CompanionUtilAlertDialog extends CompanionUtilBaseDialog {

	private static final String TAG = CompanionUtilAlertDialog.class.getSimpleName();

	private String mAlertText;
	private TextView mAlertTextView;
	private String mButtonText;
	private View.OnClickListener mListener;

	public CompanionUtilAlertDialog(Context context) {
		super(context, android.R.style.Theme_Dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CompanionUtilLogUtil.d(TAG, "@@@ onCreate @@@");

		setStatusBarColor();

		setContentView(R_layout("companionutil_layout_alert_dialog"));
		// Gives a transparent background, clears dimming by passing an empty value with the
		// FLAG_DIM_BEHIND mask, and sizes the window to full width and content height.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

		mAlertTextView = (TextView) findViewById(R_id("com_ralverio_companionutil_id_alert_text"));
		mAlertTextView.setText(mAlertText);

		Button button = (Button) findViewById(R_id("com_ralverio_companionutil_id_alert_positive_button"));
		button.setText(mButtonText);

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismisses before calling the listener, which is null when setPositiveButton was
				// never called or was given null.
				dismiss();
				if (null != mListener) {
					mListener.onClick(v);
				}
			}
		});
	}

	public CompanionUtilAlertDialog setMessage(String text) {
		mAlertText = text;
		return this;
	}

	/**
	 * Returns this so calls can be chained, as setMessage also allows.
	 */
	public CompanionUtilAlertDialog setPositiveButton(String text, View.OnClickListener listener) {
		mButtonText = text;
		mListener = listener;
		return this;
	}

	public String getMessage() {
		return mAlertText;
	}

}

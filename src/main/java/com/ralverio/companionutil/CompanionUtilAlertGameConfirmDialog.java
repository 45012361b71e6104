/*
 * Shows a full-screen confirm dialog with a message, one or two game names, and positive and
 * negative buttons. The chained setters only store values; onCreate reads them once to choose a
 * layout and fill its views, so they must be called before the dialog is first shown. Each button
 * dismisses the dialog and then calls its listener if one was set.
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

public class CompanionUtilAlertGameConfirmDialog extends CompanionUtilBaseDialog {

	private String mMessage;
	private String mGameName1;
	private String mGameName2;

	private View.OnClickListener mPositiveListener;
	private View.OnClickListener mNegativeListener;

	public CompanionUtilAlertGameConfirmDialog(Context context) {
		super(context, android.R.style.Theme_Dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStatusBarColor();

		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// The two-name layout is used only when both names are set; a second name given alone
		// falls back to the single-name layout and is not shown.
		if (mGameName1 == null || mGameName2 == null) {
			setContentView(R_layout("companionutil_layout_alert_dialog_game_confirm"));
		} else {
			setContentView(R_layout("companionutil_layout_alert_dialog_game2_confirm"));
		}

		getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

		// A null message leaves whatever text the layout defines.
		if (mMessage != null) {
			TextView messageTextView = (TextView) findViewById(R_id("com_ralverio_companionutil_id_alert_confirm_message_text"));
			messageTextView.setText(mMessage);
		}

		if (mGameName1 != null) {
			TextView gameNameTextView = (TextView) findViewById(R_id("com_ralverio_companionutil_id_alert_confirm_game_name_text"));
			gameNameTextView.setText(mGameName1);
		}
		// The second name view is looked up only under the same condition that chose the two-name
		// layout.
		if (mGameName1 != null && mGameName2 != null) {
			TextView gameNameTextView = (TextView) findViewById(R_id("com_ralverio_companionutil_id_alert_confirm_game_name2_text"));
			gameNameTextView.setText(mGameName2);
		}

		Button positiveButton = (Button) findViewById(R_id("com_ralverio_companionutil_id_alert_confirm_positive_button"));
		positiveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				if (null != mPositiveListener) {
					mPositiveListener.onClick(v);
				}
			}
		});

		Button negativeButton = (Button) findViewById(R_id("com_ralverio_companionutil_id_alert_confirm_negative_button"));
		negativeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				if (null != mNegativeListener) {
					mNegativeListener.onClick(v);
				}
			}
		});

	}

	public CompanionUtilAlertGameConfirmDialog setMessage(String message) {
		mMessage = message;
		return this;
	}

	/**
	 * Sets only the first name and keeps any second name set earlier, so both may still be
	 * non-null when onCreate runs.
	 */
	public CompanionUtilAlertGameConfirmDialog setGameName(String gameName) {
		mGameName1 = gameName;
		return this;
	}

	public CompanionUtilAlertGameConfirmDialog setGameName(String gameName1, String gameName2) {
		mGameName1 = gameName1;
		mGameName2 = gameName2;
		return this;
	}

	/**
	 * A null listener is allowed; the button then only dismisses the dialog.
	 */
	public CompanionUtilAlertGameConfirmDialog setPositiveButton(View.OnClickListener listener) {
		mPositiveListener = listener;
		return this;
	}

	public CompanionUtilAlertGameConfirmDialog setNegativeButton(View.OnClickListener listener) {
		mNegativeListener = listener;
		return this;
	}

}

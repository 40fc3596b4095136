package com.brivilio.uc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * Small UI helpers shared by the screens.
 */
public class Helper {

	/**
	 * Only builds the toast; the caller decides when, or whether, to show it.
	 */
	public static Toast createToast(Context context, String text, int duration) {
		return Toast.makeText(context, text, duration);
	}

	/**
	 * Shows a dialog with two buttons. A button without its own listener reports its click to
	 * listener, with DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
	 */
	public static void showAlertDialog(Context context, String title, String message, int theme,
			String positiveText, DialogInterface.OnClickListener positiveListener,
			String negativeText, DialogInterface.OnClickListener negativeListener,
			DialogInterface.OnClickListener listener) {
		// show() creates and displays the dialog at once, and nothing is returned, so the caller
		// cannot dismiss it later. Both buttons always appear.
		new AlertDialog.Builder(context, theme)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(positiveText, positiveListener != null ? positiveListener : listener)
				.setNegativeButton(negativeText, negativeListener != null ? negativeListener : listener)
				.show();
	}
}

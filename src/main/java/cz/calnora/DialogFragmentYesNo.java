package cz.calnora;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;

import cz.calnora.eet.babisjevul.R;

/**
 * Hlaskovacka ano / ne
 */
public class DialogFragmentYesNo extends DialogFragment {
	String message;
	DialogInterface.OnClickListener positiveButtonListener;

	public void setTexts(String message) {
		this.message = message;
	}

	/**
	 * Create a new instance of DialogFragmentYesNo, providing the message
	 * as an argument.
	 */
	static public DialogFragmentYesNo newInstance(String message) {
		DialogFragmentYesNo f = new DialogFragmentYesNo();

		// Supply message input as an argument.
		Bundle args = new Bundle();
		args.putString("message", message);
		f.setArguments(args);

		return f;
	}

	static public DialogFragmentYesNo newInstance(String message, DialogInterface.OnClickListener positiveButtonListener) {
		DialogFragmentYesNo f = new DialogFragmentYesNo();

		// Supply message input as an argument.
		Bundle args = new Bundle();
		args.putString("message", message);
		f.setArguments(args);

		// The listener is kept only in a field, not in the arguments Bundle, which only notes it.
		f.setPositiveButtonListener(positiveButtonListener);
		args.putBoolean("hasListener", positiveButtonListener != null);

		return f;
	}

	public void setPositiveButtonListener(DialogInterface.OnClickListener positiveButtonListener) {
		this.positiveButtonListener = positiveButtonListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated fragment has lost its listener, so the question is closed rather than
		// offering a Yes that does nothing.
		if (savedInstanceState != null && positiveButtonListener == null && getArguments().getBoolean("hasListener")) {
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// if using newInstance with params
		if (message == null) {
			// A message set through setTexts takes precedence over the argument.
			message = getArguments().getString("message");
		}

		// Only a message whose first character is '<' is parsed as HTML; anything else, including
		// null or empty, is shown as plain text. With no listener, Yes just dismisses; No has no
		// listener and only closes the dialog.
		return new AlertDialog.Builder(getActivity()).setMessage((message != null && !message.isEmpty() && message.charAt(0) == '<') ? Html.fromHtml(message) : message)
				.setPositiveButton(R.string.Yes, (positiveButtonListener != null) ? positiveButtonListener : ((DialogInterface dialog, int which) -> dialog.dismiss()))
				.setNegativeButton(R.string.No, null).create();
	}
}

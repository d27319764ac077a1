package cz.calnora;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * Hlaska s kolecken po dobu dlouhe operace; zavira ji ten, kdo ji otevrel.
 */
public class DialogFragmentProgress extends DialogFragment {

	static public DialogFragmentProgress newInstance(String message) {
		DialogFragmentProgress f = new DialogFragmentProgress();
		Bundle args = new Bundle();
		args.putString("message", message);
		f.setArguments(args);
		f.setCancelable(false);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getArguments().getString("message"));
		dialog.setIndeterminate(true);
		return dialog;
	}
}

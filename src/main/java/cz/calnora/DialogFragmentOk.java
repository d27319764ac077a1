package cz.calnora;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import cz.calnora.eet.babisjevul.R;

/**
 * Hlaska s titulkem a tlacitkem OK
 */
public class DialogFragmentOk extends DialogFragment {

	static public DialogFragmentOk newInstance(String title, String message) {
		DialogFragmentOk f = new DialogFragmentOk();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString("title"))
				.setMessage(getArguments().getString("message"))
				.setPositiveButton(R.string.OK, null).create();
	}
}

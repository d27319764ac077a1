/*
 * Asks for the PIN that an action needs: type 1 the administrator's PIN (pin), type 2 the
 * operator's PIN (pinOperator), which the administrator's PIN also passes. The answer goes to the
 * PinDialogListener among the fragments beside it (or the activity), with the dialog's tag.
 */
package cz.calnora.eet.babisjevul;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * A PIN check whose answer reaches a listener as onPinOk or onPinCancel, tagged with the dialog's
 * fragment tag so one listener can tell several requests apart.
 */
public class DialogFragmentPin extends DialogFragment {

    public interface PinDialogListener {
        void onPinOk(String idDialog);

        void onPinCancel(String idDialog);
    }

    /**
     * The PIN type is kept in the arguments bundle, so it is still there when the fragment is
     * recreated; the OK handler reads it back under the same "pinType" key.
     */
    public static DialogFragmentPin newInstance(int pinType) {
        DialogFragmentPin f = new DialogFragmentPin();
        Bundle args = new Bundle();
        args.putInt("pinType", pinType);
        f.setArguments(args);
        return f;
    }

    /**
     * An empty stored PIN never matches, so an unset PIN cannot be passed with an empty entry.
     * Type 2 accepts either PIN; any other type is checked against the administrator PIN only.
     * Example: administrator "1234", operator "" → type 2 with "" fails, with "1234" passes.
     */
    static boolean isPinValid(android.content.Context ctx, int pinType, String pin) {
        String admin = Configuration.getPinAdministrator(ctx);
        boolean isAdmin = !admin.isEmpty() && admin.equals(pin);
        if (pinType == 2) {
            String operator = Configuration.getPinOperator(ctx);
            return isAdmin || (!operator.isEmpty() && operator.equals(pin));
        }
        return isAdmin;
    }

    /**
     * The first fragment of the parent manager that implements the interface wins. If there is
     * none, the activity is cast, so it must implement PinDialogListener.
     */
    private PinDialogListener getListener() {
        for (Fragment fragment : getParentFragmentManager().getFragments()) {
            if (fragment instanceof PinDialogListener) {
                return (PinDialogListener) fragment;
            }
        }
        return (PinDialogListener) getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EditText editPin = new EditText(getContext());
        editPin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.PIN)
                .setView(editPin)
                .setPositiveButton(R.string.OK, (dialog, which) -> {
                    if (isPinValid(getContext(), getArguments().getInt("pinType"), editPin.getText().toString())) {
                        getListener().onPinOk(getTag());
                    } else {
                        Toast.makeText(getContext(), R.string.Wrong_PIN, Toast.LENGTH_LONG).show();
                        // A wrong PIN shows the toast and is then reported as a cancel, so the
                        // caller handles it like the Cancel button.
                        getListener().onPinCancel(getTag());
                    }
                })
                .setNegativeButton(R.string.Cancel, (dialog, which) -> getListener().onPinCancel(getTag()))
                .create();
    }
}

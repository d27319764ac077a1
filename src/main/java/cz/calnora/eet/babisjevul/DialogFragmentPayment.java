/*
 * How the receipt is paid: the question (cash or card) that the host activity answers through
 * PaymentListener, and the rounding of the amount to pay in cash, by the mode of the cashRounding
 * and additionalCurrencyRounding settings.
 */
package cz.calnora.eet.babisjevul;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class DialogFragmentPayment extends DialogFragment {
    public static final int PAYMENT_CASH = 0;
    public static final int PAYMENT_CARD = 1;

    public interface PaymentListener {
        void onPaymentChosen(int payment);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] payments = {getString(R.string.By_cash), getString(R.string.By_card)};
        return new AlertDialog.Builder(requireContext())
                .setItems(payments, (dialog, which) -> ((PaymentListener) requireActivity()).onPaymentChosen(which))
                .create();
    }

    /**
     * 0 na halere/centy, 1 na 5 centu, 2 na cele koruny, 3 na 5 forintu.
     */
    public static double getRounded(int mode, double value) {
        switch (mode) {
            case 1:
                return DataHelper.round(DataHelper.round(value * 20, 0) / 20, 2);
            case 2:
                return DataHelper.round(value, 0);
            case 3:
                return DataHelper.round(value / 5, 0) * 5;
            default:
                return DataHelper.round(value, 2);
        }
    }
}

/*
 * How the receipt is paid: the question (cash, card when isPaymentCard, QR payment by transfer
 * when qr is set) that the host activity answers through
 * PaymentListener, and the rounding of the amount to pay in cash, by the mode of the cashRounding
 * and additionalCurrencyRounding settings.
 */
package cz.calnora.eet.babisjevul;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

public class DialogFragmentPayment extends DialogFragment {
    public static final int PAYMENT_CASH = 0;
    public static final int PAYMENT_CARD = 1;
    public static final int PAYMENT_QR = 2;

    public interface PaymentListener {
        void onPaymentChosen(int payment);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<Integer> payments = new ArrayList<>(List.of(PAYMENT_CASH));
        List<String> names = new ArrayList<>(List.of(getString(R.string.By_cash)));
        if (Configuration.isPaymentCard(requireContext())) {
            payments.add(PAYMENT_CARD);
            names.add(getString(R.string.By_card));
        }
        if (Configuration.isQr(requireContext())) {
            payments.add(PAYMENT_QR);
            names.add(getString(R.string.By_transfer) + " (QR)");
        }
        return new AlertDialog.Builder(requireContext())
                .setItems(names.toArray(new String[0]), (dialog, which) -> ((PaymentListener) requireActivity()).onPaymentChosen(payments.get(which)))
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

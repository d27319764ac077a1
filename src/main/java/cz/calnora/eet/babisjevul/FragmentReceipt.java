/*
 * One page of the receipts browser: the receipt (argument "receipt", its JSON) as it prints.
 */
package cz.calnora.eet.babisjevul;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Builds the page in code with no layout file; a new view tree is made each time the fragment
 * creates its view.
 */
public class FragmentReceipt extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment's arguments must hold the receipt JSON under "receipt". The text is the
        // receipt as formatted by the current settings.
        Receipt receipt = new Receipt(getArguments().getString("receipt"));
        TextView textView = new TextView(getContext());
        // A monospace font keeps the fixed-width columns of the print text lined up.
        textView.setTypeface(Typeface.MONOSPACE);
        textView.setText(ReceiptHelper.getReceiptPrintByConfig(getContext(), receipt));
        // The scroll view is the returned root, so a receipt longer than the screen can still be
        // read.
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.addView(textView);
        return scrollView;
    }
}

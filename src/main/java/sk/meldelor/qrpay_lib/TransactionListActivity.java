/*
 * The stored QR payments, newest first. A tap shows them page by page from the chosen one: the
 * payment's receipt text (with its error, if it ended with one) and its QR code, to print or send
 * by e-mail.
 */
package sk.meldelor.qrpay_lib;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import sk.meldelor.qrpay_lib.database.TransactionDatabase;
import sk.meldelor.qrpay_lib.database.TransactionEntity;

/**
 * The list read in onCreate is the state shared by the list view and DetailDialog. A tapped row's
 * position is also its page index, because both views use this same list.
 */
public class TransactionListActivity extends AppCompatActivity {
    private List<TransactionEntity> transactions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.List_transactions);
        setSupportActionBar(toolbar);

        // Read once, on the main thread, newest first as the DAO orders them. This activity reads
        // the list only here.
        transactions = TransactionDatabase.getInstance(this).transactionDao().getAllTransactions();
        TransactionListAdapter adapter = new TransactionListAdapter(transactions);
        adapter.setOnTransactionClickListener((transaction, position, v) -> {
            DetailDialog dialog = new DetailDialog();
            Bundle args = new Bundle();
            // Only the position goes into the arguments; the dialog takes the entities from the
            // activity itself.
            args.putInt("position", position);
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "detail");
        });
        RecyclerView recyclerView = findViewById(R.id.recycler_view_transactions);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Must be shown by a TransactionListActivity, since it casts its activity to reach the list.
     */
    public static class DetailDialog extends DialogFragment {

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            List<TransactionEntity> transactions = ((TransactionListActivity) requireActivity()).transactions;
            View view = inflater.inflate(R.layout.fragment_detail_dialog, container, false);
            ViewPager viewPager = view.findViewById(R.id.viewPager);
            viewPager.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    // One page per stored payment, so swiping runs through all of them and not
                    // only the tapped one.
                    return transactions.size();
                }

                @Override
                public boolean isViewFromObject(@NonNull View page, @NonNull Object object) {
                    // instantiateItem returns the page view itself as the key, so checking
                    // identity is enough.
                    return page == object;
                }

                @NonNull
                @Override
                public Object instantiateItem(@NonNull ViewGroup parent, int position) {
                    TransactionEntity t = transactions.get(position);
                    // The text is the receipt built with width argument 32, followed on a new line
                    // by the error text when the payment has one.
                    View page = inflater.inflate(R.layout.item_transaction_detail_page, parent, false);
                    ((TextView) page.findViewById(R.id.text)).setText(QrUtils.generatePrintReceipt(32, t)
                            + (TextUtils.isEmpty(t.errorText) ? "" : "\n" + t.errorText));
                    // If QR encoding fails, the error is printed and the page shows the text
                    // alone. Payments without qrData get no QR image.
                    try {
                        if (t.qrData != null) {
                            ((ImageView) page.findViewById(R.id.image_qr)).setImageBitmap(Utils.encodeAsBitmap(t.qrData, 400, 400));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The page must be added to the parent here; destroyItem removes it again when
                    // the pager drops that page.
                    parent.addView(page);
                    return page;
                }

                @Override
                public void destroyItem(@NonNull ViewGroup parent, int position, @NonNull Object object) {
                    parent.removeView((View) object);
                }
            });
            // Set after the adapter, so the tapped position already exists in the pager.
            viewPager.setCurrentItem(getArguments().getInt("position"));
            view.findViewById(R.id.printButton).setOnClickListener(v -> {
                // Printing and e-mail act on the page shown now, which after swiping may differ
                // from the tapped one.
                TransactionEntity t = transactions.get(viewPager.getCurrentItem());
                // The printed receipt is built with width argument 31, not the 32 used on screen.
                // The entity itself also goes with the broadcast.
                DataHelper.sendPrintBroadcast(requireContext(), QrUtils.generatePrintReceipt(31, t), t);
            });
            view.findViewById(R.id.emailButton).setOnClickListener(v -> {
                try {
                    String html = QrUtils.createHtmlReceipt(transactions.get(viewPager.getCurrentItem()));
                    // The receipt goes both as styled text from Html.fromHtml and as raw HTML, so
                    // a mail app can read either extra.
                    Intent intent = new Intent(Intent.ACTION_SEND).setType("text/html")
                            .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.Qr_receipt))
                            .putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html))
                            .putExtra(Intent.EXTRA_HTML_TEXT, html);
                    startActivity(Intent.createChooser(intent, getString(R.string.Send_receipt_by_email)));
                } catch (Exception e) {
                    // Any exception while building the HTML or starting the chooser shows this
                    // long toast instead.
                    Toast.makeText(requireContext(), R.string.Error_on_prepare_email, Toast.LENGTH_LONG).show();
                }
            });
            return view;
        }

        @Override
        public void onStart() {
            super.onStart();
            // getDialog is null when the fragment is embedded rather than shown as a dialog; the
            // window only exists once the dialog is started.
            Dialog dialog = getDialog();
            if (dialog != null) {
                // Stretches the dialog over the whole screen so the pager has room for the receipt
                // and its QR code.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }
}

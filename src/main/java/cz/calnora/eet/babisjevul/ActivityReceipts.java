/*
 * The receipts browser: the stored receipts, newest first. Choosing one opens
 * DialogFragmentReceipts on it, which pages through them all.
 */
package cz.calnora.eet.babisjevul;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Row positions in the list match indexes in receipts, because onResume adds one row per receipt
 * in list order, so getReceiptByPosition and getItemsCount can be driven by a clicked row's
 * position.
 */
public class ActivityReceipts extends AppCompatActivity {
    /**
     * Empty until the first onResume, then replaced by a fresh list from the database on each
     * resume.
     */
    private List<Receipt> receipts = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        // Starts empty; onResume fills it.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) ->
                DialogFragmentReceipts.newInstance(position).show(getSupportFragmentManager(), "dialogReceipts"));
        setContentView(listView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // po stornu nebo opakovanem odeslani jsou uctenky jine
        receipts = new EetDb().getReceipts(this);
        // Clearing first keeps each resume from appending a second copy of every row.
        adapter.clear();
        for (Receipt receipt : receipts) {
            // A row reads as the number, the date and time, then the sum and currency, separated
            // by three spaces.
            adapter.add(receipt.getNumber() + "   " + Receipt.getDatetimeAsString(receipt.getDatetime()) + "   "
                    + Reports.formatLoc(receipt.getSum()) + " " + EkasaUtils.getCurrency());
        }
    }

    Receipt getReceiptByPosition(int position) {
        Receipt receipt = receipts.get(position);
        // Items are loaded only on request, as type 0 with this receipt's id as parent, and
        // replace whatever items the cached receipt held; a position outside 0 to getItemsCount()
        // - 1 throws from List.get.
        receipt.setItems(new EetDb().getItemsByTypeAndParentId(this, 0, receipt.getId()));
        return receipt;
    }

    int getItemsCount() {
        return receipts.size();
    }
}

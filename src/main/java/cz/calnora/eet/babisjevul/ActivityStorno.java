/*
 * Storno of a stored receipt (extra RECEIPT_ID): its lines with negated amounts, shown as the
 * storno receipt prints, and registered on confirmation. The storno refers to the original by its
 * number and its lines' parent; the original is then marked canceled.
 */
package cz.calnora.eet.babisjevul;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

public class ActivityStorno extends AppCompatActivity {

    static Receipt createStorno(Receipt original, List<Item> items) {
        for (Item item : items) {
            item.amount = -item.amount;
            item.parentId = original.getId();
        }
        Receipt storno = new Receipt();
        storno.setItems(items);
        storno.setStornoNumber(original.getNumber());
        storno.setCanceled(true); // doklad rusi jiny (parent jeho radku)
        storno.setPaidBy0(Receipt.getSumByItems(items));
        return storno;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EetDb db = new EetDb();
        Receipt original = db.getReceiptById(this, getIntent().getLongExtra("RECEIPT_ID", 0));
        Receipt storno = createStorno(original, db.getItemsByTypeAndParentId(this, 0, original.getId()));

        TextView textView = new TextView(this);
        textView.setTypeface(Typeface.MONOSPACE);
        textView.setText(ReceiptHelper.getReceiptPrintByConfig(this, storno));
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        Button button = new Button(this);
        button.setText(R.string.Storno);
        button.setOnClickListener(v -> {
            button.setEnabled(false);
            new EetSenderTask(this, storno, done -> {
                original.setCanceled(true);
                db.updateReceipt(this, original);
                setResult(RESULT_OK);
                finish();
            }).execute();
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(button);
        layout.addView(scrollView);
        setContentView(layout);
        setTitle(getString(R.string.Storno) + " " + original.getNumber());
    }
}

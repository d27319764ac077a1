/*
 * The app's start: the receipt-entry screen. It loads the settings (asking for the country on the
 * first run), sets up ItemsActivity from them and keeps the total and the confirm button current.
 */
package cz.calnora.eet.babisjevul;

import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

public class ActivityMain extends ItemsActivity {

    private static final int[] STATES = {Configuration.STATE_CZ, Configuration.STATE_SK, Configuration.STATE_HU,
            Configuration.STATE_DE, Configuration.STATE_EU};

    private Button confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Configuration.init(this);
        boolean isStateSet = Configuration.STATE != Configuration.STATE_NOT_SET;

        isCodeVisible = Configuration.isCodeVisible(this);
        isVatVisible = Configuration.isVatVisible(this);
        isNameEditable = Configuration.isNameEditable(this);
        isPriceEditable = Configuration.isPriceEditable(this);
        isAmountEditable = Configuration.isAmountEditable(this);
        isVatEditable = Configuration.isVatEditable(this);
        isSpecialTaxMode = Configuration.isSpecialTaxMode(this);
        isExcludeTax = Configuration.isExcludeTax(this);
        isZeroPriceEnabled = Configuration.isZeroPriceEnabled(this);
        isAdditionalCurrency = Configuration.isAdditionalCurrency(this);

        List<Item> items = new ArrayList<>();
        if (!isStateSet) {
            items.add(new Item()); // bez zvolene zeme neni TEXT_ITEM, do volby zeme jen prazdny radek
        }
        setItems(items);
        setContentView(R.layout.activity_main);
        super.onCreate(savedInstanceState);

        confirmButton = findViewById(R.id.button_confirm);
        if (isStateSet) {
            showSum(confirmButton);
        } else {
            showStateDialog();
        }
    }

    private void showStateDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.Select_country)
                .setCancelable(false)
                .setItems(R.array.states, (dialog, which) -> {
                    Configuration.setState(this, STATES[which]);
                    startActivity(getIntent()); // znovu od zacatku, s nastavenim pro zvolenou zemi
                    finish();
                }).show();
    }

    @Override
    void onItemCreated(Item newItem) {
        newItem.name = Configuration.TEXT_ITEM;
        newItem.amount = 1;
        newItem.vat = Configuration.getDefaultVat(this);
    }

    @Override
    void onItemAdded(Item item) {
        showSum(confirmButton);
    }

    @Override
    void onItemRemoved(Item item) {
        showSum(confirmButton);
    }

    @Override
    void onItemChanged(Item item, int id) {
        showSum(confirmButton);
    }

    @Override
    void onItemFocused(Item item) {
    }

    @Override
    void onItemCategoryClicked(Item item) {
    }

    @Override
    void onItemAmountClicked(Item item) {
        EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editText.setText(DataHelper.normalizeAmount(item.amount));
        editText.selectAll();
        new AlertDialog.Builder(this)
                .setTitle(R.string.Amount)
                .setView(editText)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    try {
                        item.amount = Double.parseDouble(editText.getText().toString());
                        refreshAmountInView(getItems().indexOf(item));
                    } catch (NumberFormatException e) {
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}

/*
 * Shows an editable list of receipt lines, one inflated row per Item, and keeps the shared items
 * list and the row views in step, so that child i of layoutItems normally shows items.get(i). Each
 * row's view tag holds its Item. Listeners find the Item through that tag: text watchers write
 * edits back into it, and editor actions append a new blank line when the last line is finished.
 * Delete buttons either remove lines or, for lines whose color starts with "Printed", move units
 * into a marked companion line. Subclasses supply the list through setItems, react through the
 * abstract onItem callbacks, and call showSum to recompute derived prices, the total, the title,
 * the customer display and the confirm button. The layout and the list must be in place before
 * onCreate runs, because nothing here sets them.
 */
package cz.calnora.eet.babisjevul;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cz.calnora.EetUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Registers itself as the focus listener of the row fields, so a user moving between fields is
 * reported to the subclass as a focused Item.
 */
public abstract class ItemsActivity extends AppCompatActivity implements View.OnFocusChangeListener {

    /**
     * Row container; most index-based methods assume its child order matches the order of items.
     */
    public LinearLayout layoutItems;

    public boolean isCodeVisible = false;
    public boolean isFolderVisible = false;  // Zobrazit ikonu k výběru typu položky (nastavitelné)
    public boolean isCheckboxVisible = false;    // Zobrazit zaškrtávátko k (ne)vybrání položky
    public boolean isAmountVisible = true;
    public boolean isVatVisible = true;
    public boolean isNameEditable = true;
    public boolean isPriceEditable = true;
    public boolean isAmountEditable = true;
    /**
     * When false, the amount field cannot take focus, and a tap on an editable amount is passed to
     * onItemAmountClicked instead.
     */
    public boolean isAmountFocusable = false;
    public boolean isVatEditable = true;
    public boolean isSpecialTaxMode = false;
    /**
     * When set, price fields show and edit price_excl_tax instead of price.
     */
    public boolean isExcludeTax = false;
    /**
     * When set, the trailing line can show a formatted zero price instead of a blank field, unless
     * that line is still named Configuration.TEXT_ITEM.
     */
    public boolean isZeroPriceEnabled = false;
    public boolean isRemoveEnabled = true;
    public boolean isAdditionalCurrency = false;

    /**
     * Read from configuration in onCreate; it controls the line-sum column and whether watchers
     * rewrite that column.
     */
    private boolean isSum = false;

    /**
     * Held by reference from setItems and changed in place (added to, removed from, cleared), so
     * the caller's list always reflects the rows.
     */
    private List<Item> items;
    /**
     * Only passed on to CustomerDisplay.show in showSum.
     */
    private int hardware;
    /**
     * Raised around focus changes made by code, so onFocusChange does not report them as user
     * focus.
     */
    private boolean focusListenerDisabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both values are read before any row is built, because addItemToView and computeSum
        // depend on isSum.
        hardware = Configuration.getHardware();
        isSum = Configuration.isShowLineSum(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Header columns follow the public flags as they are when onCreate runs, so subclasses
        // must set those flags before calling it.
        findViewById(R.id.textView_control).setVisibility(isCheckboxVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.imageView_specialTaxMode).setVisibility(isSpecialTaxMode ? View.VISIBLE : View.GONE);
        findViewById(R.id.textView_code).setVisibility(isCodeVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.textView_amount).setVisibility(isAmountVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.textView_vat).setVisibility(isVatVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.textView_sum).setVisibility(isSum ? View.VISIBLE : View.GONE);

        String currency = EkasaUtils.getCurrency();
        TextView textView = findViewById(R.id.textView_price);
        textView.setText(isExcludeTax ? currency + " za kus\nbez DPH" : currency + " za kus");
        layoutItems = findViewById(R.id.linearLayout_items);

        if (items.size() == 0) {   // je třeba vždy mít alespoň jednu položku, aby bylo kam psát
            Item item = new Item();
            items.add(item);
            onItemCreated(item);
        }
        for (Item item : items) { // zobrazit existující výchozí položky
            addItemToView(item);
        }
    }

    @Override
    public void onFocusChange(View view, boolean focus) {
        if (focusListenerDisabled) {
            return;
        }

        if (focus) {
            Item item = (Item) ((View) view.getParent()).getTag();        // item je u předka
            if (item == null) {
                item = (Item) ((View) view.getParent().getParent()).getTag(); // item je u prarodiče
            }
            onItemFocused(item);
        }
    }

    @Override
    public boolean onSupportNavigateUp(){
        // The toolbar up arrow behaves exactly like the back button.
        onBackPressed();
        return true;
    }

    public View addItemToView(Item item) {
        // An index of -1 makes layoutItems.addView append the row at the end.
        return addItemToView(item, -1);
    }

    /**
     * Builds and attaches a row for an Item but never adds the Item to items; callers must insert
     * into the list at the same position to keep indexes aligned. Initial texts are set before the
     * watchers are attached, so filling a row neither writes back into the Item nor calls
     * onItemChanged.
     */
    public View addItemToView(Item item, int index) {
        View view = getLayoutInflater().inflate(R.layout.layout_line, null, false);
        view.setTag(item); // u jednotlivého controlu volat getParent().getTag()

        CheckBox checkboxControl = view.findViewById(R.id.checkBox_control);
        checkboxControl.setOnClickListener(onClickCheckboxListener);
        checkboxControl.setVisibility(isCheckboxVisible ? View.VISIBLE : View.GONE);
        checkboxControl.setChecked(item.selected);

        CheckBox checkboxSpecialTaxMode = view.findViewById(R.id.checkBox_specialTaxMode);
        checkboxSpecialTaxMode.setChecked(item.isSpecialTaxMode);
        checkboxSpecialTaxMode.setOnClickListener(onClickUsedWareListener);
        checkboxSpecialTaxMode.setVisibility(isSpecialTaxMode ? View.VISIBLE : View.GONE);

        if (isFolderVisible && item.type == 2 && isSpecialTaxMode) {
            checkboxSpecialTaxMode.setVisibility(View.INVISIBLE); // jen aby se zarovnaly sloupečky
        }

        ImageButton imageButtonType = view.findViewById(R.id.imageButton_type);
        imageButtonType.setOnClickListener(onClickCategoryListener);
        imageButtonType.setVisibility(isFolderVisible && item.type == 2 ? View.VISIBLE : View.GONE);

        EditText editTextCode = view.findViewById(R.id.editText_itemCode);
        editTextCode.setText(item.code);
        editTextCode.addTextChangedListener(new LocalTextWacher(item, R.id.editText_itemCode));
        editTextCode.setVisibility(isCodeVisible ? View.VISIBLE : View.GONE);
        // The code field takes input only when the column is visible and the line is of type 1.
        editTextCode.setEnabled(isCodeVisible && item.type == 1);

        EditText editTextName = view.findViewById(R.id.editText_itemName);
        editTextName.setText(item.name);
        editTextName.addTextChangedListener(new LocalTextWacher(item, R.id.editText_itemName));
        // The focus listener is detached while the new row's name takes focus, so that focus is
        // reported once through the direct onItemFocused call and not again through onFocusChange.
        // Every newly built row grabs focus, so after a batch of rows the last one is focused.
        editTextName.setOnFocusChangeListener(null);
        editTextName.requestFocus();
        onItemFocused(item);
        editTextName.setOnFocusChangeListener(this);
        // The name is editable only on type-0 lines, only while isNameEditable is set, and never
        // on lines whose color starts with "Printed".
        editTextName.setEnabled(item.type == 0 && isNameEditable && (item.color == null || !(item.color.startsWith("Printed"))));

        ColorStateList textColor = editTextName.getTextColors(); // neaktivní text zobrazit stejnou barvou jako aktivní
        // Maps both the disabled state and every other state to the current default color, so
        // disabled fields look like enabled ones.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}},
                new int[]{textColor.getDefaultColor(), textColor.getDefaultColor()});
        editTextName.setTextColor(colorStateList);
        editTextName.setHighlightColor(editTextName.isEnabled() ? 0xff81d4fa : 0x80bdbdbd);

        TextView textViewNote = view.findViewById(R.id.textview_note);
        // The note is shown in parentheses and hidden entirely when empty.
        textViewNote.setText("(" + item.note + ")");
        textViewNote.setVisibility(TextUtils.isEmpty(item.note) ? View.GONE : View.VISIBLE);
        TextView textViewComment = view.findViewById(R.id.textview_comment);
        textViewComment.setText(item.comment);
        textViewComment.setVisibility(TextUtils.isEmpty(item.comment) ? View.GONE : View.VISIBLE);

        // Display-only column: it is always disabled and is updated by the price, amount and VAT
        // watchers.
        EditText editTextItemSum = view.findViewById(R.id.editText_itemSum);
        editTextItemSum.setText(computeSum(item));
        editTextItemSum.setVisibility(isSum ? View.VISIBLE : View.GONE);
        editTextItemSum.setEnabled(false);
        editTextItemSum.setTextColor(colorStateList);

        EditText editTextPrice = view.findViewById(R.id.editText_itemPrice);
        double price = isExcludeTax ? item.price_excl_tax : item.price;
        // isWithoutItem is true when zero prices are allowed and the last line has been renamed
        // from Configuration.TEXT_ITEM. For example, a new last line with price 0 and zero prices
        // disallowed shows an empty field to type into. The same line with zero prices allowed and
        // a real name shows the normalized zero.
        boolean isWithoutItem = isZeroPriceEnabled && !items.get(items.size()-1).name.equals(Configuration.TEXT_ITEM);
        if (item == items.get(items.size()-1) && price == 0 && !isWithoutItem) { // poslední položka s nulovou cenou se zobrazí prázdná
            editTextPrice.setText("");
        } else {
            editTextPrice.setText(DataHelper.normalizePrice(price));
        }
        // The watcher receives the sum field so it can refresh the line total as the price is
        // typed.
        editTextPrice.addTextChangedListener(new LocalTextWacher(item, R.id.editText_itemPrice, editTextItemSum));
        editTextPrice.setOnEditorActionListener(new LocalEditorActionListener(item));
        editTextPrice.setOnFocusChangeListener(this);
        editTextPrice.setEnabled(item.type == 0 && isPriceEditable &&
                (item.color == null || !(item.color.startsWith("Printed"))));
        editTextPrice.setTextColor(colorStateList);

        EditText editTextAmount = view.findViewById(R.id.editText_itemAmount);
        editTextAmount.setText(DataHelper.normalizeAmount(item.amount));
        editTextAmount.addTextChangedListener(new LocalTextWacher(item, R.id.editText_itemAmount, editTextItemSum));
        // The amount field only starts the next-line logic when there is no editable VAT column
        // after it.
        if (!isVatVisible || !isVatEditable) {
            editTextAmount.setOnEditorActionListener(new LocalEditorActionListener(item));
        }
        editTextAmount.setOnFocusChangeListener(this);
        editTextAmount.setVisibility(isAmountVisible ? View.VISIBLE : View.GONE);
        // Discount lines (type 1 or 4) never get an editable or focusable amount; this local
        // isAmountEditable shadows the field of the same name.
        boolean discountOnItem = isDiscountOnItem(item);
        boolean isAmountEditable = this.isAmountEditable && !discountOnItem && (item.color == null || !(item.color.startsWith("Printed")));
        editTextAmount.setFocusable(isAmountFocusable && !discountOnItem);

        if (discountOnItem) {
            editTextAmount.setEnabled(false);
            editTextAmount.setTextColor(colorStateList);
        }
        // With a non-focusable but editable amount, a tap hands the line to the subclass to
        // collect the amount.
        if (isAmountEditable && !isAmountFocusable) {
            editTextAmount.setOnClickListener(view1 -> onItemAmountClicked(item));
        }

        EditText editTextVat = view.findViewById(R.id.editText_itemTax);
        editTextVat.setText(DataHelper.normalizeNumber(item.vat));
        editTextVat.addTextChangedListener(new LocalTextWacher(item, R.id.editText_itemTax, editTextItemSum));
        editTextVat.setOnEditorActionListener(new LocalEditorActionListener(item));
        editTextVat.setOnFocusChangeListener(this);
        editTextVat.setVisibility(isVatVisible ? View.VISIBLE : View.GONE);
        // Besides the usual rules, the VAT field is enabled only when item.discountPercent is 0. A
        // disabled view receives no clicks, so the VAT dialog opens only when this rule holds.
        editTextVat.setEnabled(isVatEditable && item.discountPercent == 0 && !discountOnItem &&
                (item.color == null || !(item.color.startsWith("Printed"))));
        // VAT is never typed in; it is chosen through showVatDialog.
        editTextVat.setFocusable(false);
        editTextVat.setOnClickListener(view1 -> showVatDialog(item, editTextVat));

        // This runs after the VAT watcher is attached, so blanking the field also sets item.vat to
        // 0 for type-2 lines. No onItemChanged call follows, because those lines are not type 0.
        if (item.type == 2) {
            editTextVat.setText("");
        }

        ImageButton imageButtonDelete = view.findViewById(R.id.imageButton_delete);
        imageButtonDelete.setOnClickListener(onClickListenerDelete);

        // Covers both "PrintedAndMarked" and "PrintedAndRemoved" lines.
        if (item.color != null && item.color.startsWith("PrintedAnd")) {
            setItemAsMarkedOrRemoved(view);
        }
        layoutItems.addView(view, index);
        return view;
    }

    /**
     * The row checkbox stores its state in item.selected, which isSelection, getSelectedItems and
     * removeAllChecked read.
     */
    View.OnClickListener onClickCheckboxListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Item item = (Item) ((View) view.getParent()).getTag();
            item.selected = ((CheckBox) view).isChecked();
            onItemChanged(item, view.getId());
        }
    };

    /**
     * Copies the checkbox state into item.isSpecialTaxMode and reports the change under that
     * checkbox's id.
     */
    View.OnClickListener onClickUsedWareListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Item item = (Item) ((View) view.getParent()).getTag();
            item.isSpecialTaxMode = ((CheckBox) view.findViewById(R.id.checkBox_specialTaxMode)).isChecked();
            onItemChanged(item, R.id.checkBox_specialTaxMode);
        }
    };

    View.OnClickListener onClickCategoryListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Item item = (Item) ((View) view.getParent()).getTag();
            onItemCategoryClicked(item);
        }
    };

    /**
     * The button's parent is the row view, whose tag removeOrMarkItem needs.
     */
    View.OnClickListener onClickListenerDelete = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isRemoveEnabled) {
                removeOrMarkItem((View) view.getParent());
            }
        }
    };

    /**
     * Changes only the look of the row: the control checkbox is cleared and locked, and the name
     * and amount are struck through. setChecked does not fire the click listener, so item.selected
     * keeps its value.
     */
    private void setItemAsMarkedOrRemoved(View view) {
        CheckBox checkBox = view.findViewById(R.id.checkBox_control);
        checkBox.setChecked(false);
        checkBox.setEnabled(false);

        EditText editTextItemName = view.findViewById(R.id.editText_itemName);
        editTextItemName.setPaintFlags(editTextItemName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        editTextItemName.setTextColor(0xfff44336);

        EditText editTextItemAmount = view.findViewById(R.id.editText_itemAmount);
        editTextItemAmount.setPaintFlags(editTextItemAmount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        editTextItemAmount.setTextColor(0xfff44336);
    }

    /**
     * Clears the strike-through by XOR, so it must only be called on a row that
     * setItemAsMarkedOrRemoved has struck through; on an unmarked row the XOR would add the
     * strike-through instead.
     */
    private void setItemAsPrinted(View view) {
        CheckBox checkBoxControl = view.findViewById(R.id.checkBox_control);
        checkBoxControl.setEnabled(true);

        EditText editTextItemName = view.findViewById(R.id.editText_itemName);
        editTextItemName.setPaintFlags(editTextItemName.getPaintFlags() ^ Paint.STRIKE_THRU_TEXT_FLAG);
        editTextItemName.setTextColor(0xff000000);

        EditText editTextItemAmount = view.findViewById(R.id.editText_itemAmount);
        editTextItemAmount.setPaintFlags(editTextItemAmount.getPaintFlags() ^ Paint.STRIKE_THRU_TEXT_FLAG);
        editTextItemAmount.setTextColor(0xff000000);
    }

    /**
     * Removes the Item by identity and then its row; if the list becomes empty, a fresh blank line
     * is added, so there is always one line to type into.
     */
    private void removeItemInView(View view) {
        Item item = (Item) view.getTag();
        items.remove(item);
        layoutItems.removeView(view);
        if (items.size() == 0) {
            Item newitem = new Item();
            items.add(newitem);
            onItemCreated(newitem);
            addItemToView(newitem);
        }
    }

    /**
     * Lines whose color starts with "Printed" are never deleted directly. A "Printed" line gives
     * up one unit to a "PrintedAndMarked" line just below it, and a "PrintedAndMarked" line
     * reverts to "Printed". Other lines are removed, together with dependent lines.
     */
    private void removeOrMarkItem(View view) {
        Item item = (Item) view.getTag();

        if (item.color != null && item.color.startsWith("Printed")) {
            switch (item.color) {
                case "Printed":
                    // items.size() stands in for the row count here, so the row below is inspected
                    // only when this is not the last line.
                    int index = layoutItems.indexOfChild(view);
                    Item itemRemoved = null;
                    if (index < (items.size() - 1)) {
                        View childView = layoutItems.getChildAt(index + 1);
                        itemRemoved = (Item) childView.getTag();
                    }

                    // Example: "Printed" Coffee with amount 3 at index 2 and a marked Coffee with
                    // amount 1 at index 3. Coffee drops to 2, index moves to 3, and the marked
                    // line rises to 2. If the amount reaches 0, the row is removed, the next row
                    // slides into the same index, and index is not advanced.
                    item.amount--;
                    if (item.amount > 0) {
                        refreshAmountInView(index);
                        ++index;
                    } else {
                        removeItemInView(view);
                    }

                    if (itemRemoved != null &&
                            "PrintedAndMarked".equals(itemRemoved.color) &&
                            item.name.equals(itemRemoved.name)) {
                        itemRemoved.amount++;
                        refreshAmountInView(index);
                    } else {
                        // With no matching marked line below, a one-unit "PrintedAndMarked" copy
                        // is inserted at the same index in both the list and the layout.
                        itemRemoved = new Item(item);
                        itemRemoved.color = "PrintedAndMarked";
                        itemRemoved.amount = 1;
                        items.add(index, itemRemoved);
                        addItemToView(itemRemoved, index);
                    }
                    break;
                case "PrintedAndMarked":
                    // Only the color and the look change back; the amount stays as it is and is
                    // not merged into any line above.
                    item.color = "Printed";
                    setItemAsPrinted(view);
                    break;
            }
            onItemChanged(item, R.id.imageButton_delete);
        } else {
            if (item.type == 0) { // při smazání zboží smazat i jeho slevu na následujícím řádku
                int index = layoutItems.indexOfChild(view);
                // The pre-increment moves index to the following row, and that row is checked only
                // if it exists.
                if (index >= 0 && ++index < layoutItems.getChildCount()) {
                    View childView = layoutItems.getChildAt(index);
                    final Item item2 = (Item) childView.getTag();
                    if (item2 != null) {
                        // Only discount lines (type 1 or 4) directly below the goods line are
                        // removed with it; other neighbours stay. The discount row is removed
                        // first, which does not shift the index of the goods row.
                        if (item2.type == 1 || item2.type == 4) {
                            removeItemInView(childView);
                        }
                    }
                }
            }

            removeItemInView(view);
            if (!hasWareItem()) { // nezbylo žádné zboží, odstranit i zbylé položky typu 2 a 3
                // Runs backwards so that removing a row does not shift rows still to be visited.
                for (int i = layoutItems.getChildCount() - 1; i >= 0; i--) {
                    View childView = layoutItems.getChildAt(i);
                    final Item item2 = (Item) childView.getTag();
                    if (item2 != null && (item2.type == 2 || item2.type == 3)) {
                        removeItemInView(childView);
                    }
                }
            }
            // Reported only for real removals, not for the "Printed" marking path above, which
            // reports through onItemChanged instead.
            onItemRemoved(item);
        }
    }

    /**
     * Removes the last real line, skipping a trailing line with an empty name. Example: four rows
     * with an empty last one means numItems becomes 3, row 2 is removed, and focus moves to row 1,
     * the new last real line. Focus moves only when codes are unsupported or the camera serves as
     * the reader.
     */
    public void removeLastItemInView() {
        int numItems = layoutItems.getChildCount();
        if (numItems > 1 && items.get(numItems - 1).name.isEmpty()) {
            --numItems;
        }
        removeOrMarkItem(layoutItems.getChildAt(numItems - 1));
        if (numItems > 2 && (!Configuration.isCodeSupported(this) || Configuration.isCameraAsReader(this))) {
            layoutItems.getChildAt(numItems - 2).findViewById(R.id.editText_itemName).requestFocus();
        }
    }

    /**
     * A corrective line is a type-0 line with itemType "O" that references another receipt.
     */
    private static boolean isCorrectiveItem(Item item) {
        return item.type == 0 && "O".equals(item.itemType) &&
                !TextUtils.isEmpty(item.referenceReceiptId);
    }

    /**
     * A returned line is a type-0 line with itemType "V" that references another receipt.
     */
    private static boolean isReturnedItem(Item item) {
        return item.type == 0 && "V".equals(item.itemType) &&
                !TextUtils.isEmpty(item.referenceReceiptId);
    }

    /**
     * True for any type-0 "OZ" line, and for corrective lines whose name starts with the localized
     * Deducted_deposit text.
     */
    private boolean isDeductedDepositItem(Item item) {
        if (item.type != 0) {
            return false;
        }
        if ("OZ".equals(item.itemType)) {
            return true;
        }
        return isCorrectiveItem(item) && item.name != null &&
                item.name.startsWith(getString(R.string.Deducted_deposit));
    }

    /**
     * Multiplies the displayed price (with or without tax, per isExcludeTax) by the amount, for
     * example 12.5 × 2 = 25. It returns an empty string for a zero sum on the trailing line,
     * following the same rule as the price field.
     */
    private String computeSum(Item item) {
        double price = isExcludeTax ? item.price_excl_tax : item.price;
        double sum = price * item.amount;
        boolean isWithoutItem = isZeroPriceEnabled && !items.get(items.size()-1).name.equals(Configuration.TEXT_ITEM);
        return item == items.get(items.size()-1) && sum == 0 && !isWithoutItem ? "" : DataHelper.normalizePrice(sum); // poslední zatím prázdná
    }

    /**
     * One watcher per field, bound to the field's Item and id; the sum field is passed only to
     * watchers whose edits change the line total.
     */
    private class LocalTextWacher implements TextWatcher {

        Item item;
        int id;
        EditText edittextSum;

        LocalTextWacher(Item item, int id) {
            this.item = item;
            this.id = id;
        }

        LocalTextWacher(Item item, int id, EditText edittextSum) {
            this.item = item;
            this.id = id;
            this.edittextSum = edittextSum;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Set by refreshItemInView, so texts written by code are not copied back into the
            // Item.
            if (textWatcherDisabled) {
                return;
            }
            // Text that does not parse, such as a lone "-" or "1,5", throws and is ignored,
            // leaving the Item unchanged and sending no callback. An empty amount or price counts
            // as 0.
            try {
                String s = editable.toString();
                switch (id) {
                    case R.id.editText_itemName:
                        item.name = s;
                        break;
                    case R.id.editText_itemCode:
                        item.code = s;
                        break;
                    case R.id.editText_itemAmount:
                        item.amount = s.isEmpty() ? 0 : Double.parseDouble(s);
                        if (isSum && edittextSum != null ) {
                            edittextSum.setText(computeSum(item));
                        }
                        break;
                    case R.id.editText_itemPrice:
                        double price = s.isEmpty() ? 0 : Double.parseDouble(s);
                        if (price > 0 && (isReturnedItem(item) || isDeductedDepositItem(item))) { // bude se doplňovat záporné číslo
                            // Input filters are lifted while the minus sign is inserted, so no
                            // filter can reject it. The insert runs this watcher again: typing "5"
                            // becomes "-5", which is not above 0, so the second pass stores -5.
                            // The return keeps the positive value from being stored.
                            InputFilter[] filters = editable.getFilters();
                            editable.setFilters(new InputFilter[0]);
                            editable.insert(0, "-");
                            editable.setFilters(filters);
                            return;
                        }
                        if (isExcludeTax) {
                            item.price_excl_tax = price;
                        } else {
                            item.price = price;
                        }
                        if (isSum && edittextSum != null ) {
                            edittextSum.setText(computeSum(item));
                        }
                        break;
                    case R.id.editText_itemTax:
                        // VAT text must be a whole number; a decimal rate fails to parse and is
                        // ignored.
                        item.vat = s.isEmpty() ? 0 : Integer.parseInt(s);
                        if (isSum && edittextSum != null) {
                            edittextSum.setText(computeSum(item));
                        }
                        break;
                }
                // Non-goods lines report only amount edits; their other fields change without
                // telling the subclass.
                if (item.type == 0 || id == R.id.editText_itemAmount) {
                    onItemChanged(item, id);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Handles the keyboard's next action on price, VAT and, when no VAT column follows, amount
     * fields.
     */
    private class LocalEditorActionListener implements TextView.OnEditorActionListener {

        private Item item;

        LocalEditorActionListener(Item item) {
            this.item = item;
        }

        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            if (i == EditorInfo.IME_ACTION_NEXT) {
                // Returning true consumes the action, so focus stays on a field whose text does
                // not parse.
                if (!isValidEntry((EditText) textView)) {
                    return true;
                }
                if (item == items.get(items.size() - 1)) { // pokud je tato položka poslední, přidá se další
                    // The new line is appended to both the list and the layout, and as a new row
                    // it takes focus.
                    Item newItem = new Item();
                    items.add(newItem);
                    onItemCreated(newItem);
                    addItemToView(newItem);
                    return true;
                }
            }
            // Returning false lets the system move focus to the next field as usual.
            return false;
        }
    }

    /**
     * Called whenever this class itself creates a blank line, before that line gets a row.
     */
    abstract void onItemCreated(Item newItem);

    /**
     * Called only from insertItem, when a new line is kept within the item limit.
     */
    abstract void onItemAdded(Item item);

    abstract void onItemRemoved(Item item);

    /**
     * The id tells which field or control caused the change, such as a field id, a checkbox id or
     * the delete button id.
     */
    abstract void onItemChanged(Item item, int id);

    abstract void onItemFocused(Item item);

    abstract void onItemCategoryClicked(Item item);

    abstract void onItemAmountClicked(Item item);

    /**
     * Price must parse as a double, while amount and VAT must parse as integers, so an amount of
     * "1.5" blocks the next action. Unknown field ids count as invalid.
     */
    private boolean isValidEntry(EditText editText) {
        try {
            String s = editText.getText().toString();
            switch (editText.getId()) {
                case R.id.editText_itemName:
                    return true;
                case R.id.editText_itemPrice:
                    Double.valueOf(s);
                    return true;
                case R.id.editText_itemAmount:
                    Integer.valueOf(s);
                    return true;
                case R.id.editText_itemTax:
                    Integer.valueOf(s);
                    return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Must be called before onCreate, which reads the list straight away.
     */
    public void setItems(List<Item> items) {
        this.items = items;
    }

    public List<Item> getItems() {
        return items;
    }

    /**
     * Returns the checked lines, or every line when none is checked, minus lines colored
     * "PrintedAndRemoved". Example: A checked, B unchecked, C "PrintedAndRemoved" and unchecked
     * gives [A]; with nothing checked it gives [A, B].
     */
    public List<Item> getSelectedItems() {
        List<Item> selectedItems = new ArrayList<>();
        List<Item> removedItems = new ArrayList<>();

        for (Item item : items) {
            if (item.selected) {
                selectedItems.add(item);
            }
            if ("PrintedAndRemoved".equals(item.color)) {
                removedItems.add(item);
            }
        }
        if (selectedItems.size() == 0) {
            selectedItems.addAll(items);
        }
        selectedItems.removeAll(removedItems);
        return selectedItems;
    }

    /**
     * Appends the Item and its row, then drops the line before it if that line was an unused
     * placeholder. That is a zero-price line where zero prices are not allowed, or whose name is
     * still TEXT_ITEM, or whose name equals the new item's code. The placeholder's row is second
     * to last because the new row was just appended.
     */
    public View addItem(Item item) {
        items.add(item);
        View view = addItemToView(item);
        if (items.size() > 1) {
            Item lastItem = items.get(items.size() - 2);
            double price = isExcludeTax ? lastItem.price_excl_tax : lastItem.price;
            if (price == 0 && (!isZeroPriceEnabled || lastItem.name.equals(Configuration.TEXT_ITEM) ||
                    lastItem.name.equals(item.code))) {
                removeItemInView(layoutItems.getChildAt(layoutItems.getChildCount() - 2));
            }
        }
        return view;
    }

    /**
     * Replaces the contents of the held list rather than the list itself; onItemCreated is called
     * only for the blank line added when the input is empty.
     */
    public void setAndShowItems(List<Item> items) {
        layoutItems.removeAllViews();
        this.items.clear();
        for (Item item : items) {
            this.items.add(item);
            addItemToView(item);
        }
        if (items.size() == 0) {   // je třeba vždy mít alespoň jednu položku, aby bylo kam psát
            Item item = new Item();
            this.items.add(item);
            onItemCreated(item);
            addItemToView(item);
        }
    }

    /**
     * Leaves exactly one new blank line.
     */
    public void removeAll() {
        layoutItems.removeAllViews();
        items.clear();
        Item item = new Item();
        items.add(item);
        onItemCreated(item);
        addItemToView(item);
    }

    /**
     * Without a visible selection, this clears everything and returns 0. Otherwise it returns the
     * number of rows left. After each removal, i and count are decremented so the row that slid
     * into the same index is checked next. Example: [a✓, b, c✓] gives 1. A blank line added
     * because the list emptied is not counted.
     */
    public int removeAllChecked() {
        int count;
        if (!isSelection()) {
            removeAll();
            count = 0;
        } else {
            count = layoutItems.getChildCount();
            for (int i=0; i<count; i++) {
                if (items.get(i).selected) {
                    removeItemInView(layoutItems.getChildAt(i));
                    i--;
                    count--;
                }
            }
        }
        return count;
    }

    /**
     * Checked flags count only while the checkbox column is visible.
     */
    private boolean isSelection() {
        if (!isCheckboxVisible) {
            return false;
        }
        for (Item item : items) {
            if (item.selected) {
                return true;
            }
        }
        return false;
    }

    /**
     * With sum set, the Item merges into the first line that is not "Printed…" and has the same
     * name, price and VAT, and true is returned. Otherwise a copy is appended. A 13-character code
     * starting with "2", with code support on, adds the item's own amount; any other item counts
     * as one unit.
     */
    public boolean insertItem(Item item, boolean sum) {
        boolean result = false;

        if (sum) {
            for (int i = 0; i < layoutItems.getChildCount(); i++) {
                View view = layoutItems.getChildAt(i);
                Item sum2item = (Item) view.getTag();
                if (item.name.equals(sum2item.name) && item.price == sum2item.price && item.vat == sum2item.vat &&
                        (sum2item.color == null || !sum2item.color.startsWith("Printed"))) {
                    if (Configuration.isCodeSupported(this) && item.code != null && item.code.length() == 13 && item.code.startsWith("2")) {
                        sum2item.amount += item.amount;
                    } else {
                        sum2item.amount++;
                    }
                    EditText editTextItemAmount = view.findViewById(R.id.editText_itemAmount);
                    EditText editTextItemName = view.findViewById(R.id.editText_itemName);
                    EditText editTextItemSum = view.findViewById(R.id.editText_itemSum);
                    // The focus listener is off while the merged row's name is focused, so that
                    // move is reported once through the onItemFocused call below.
                    focusListenerDisabled = true;
                    editTextItemAmount.setText(DataHelper.normalizeAmount(sum2item.amount));
                    editTextItemName.requestFocus();
                    editTextItemName.selectAll();
                    editTextItemSum.setText(computeSum(sum2item));
                    focusListenerDisabled = false;
                    onItemFocused(sum2item);
                    result = true;
                    break;
                }
            }
        }
        if (!result) {
            // A limit of 0 means no limit; over the limit, the just-added line is taken out again
            // and no callbacks are sent.
            int maxItems = Configuration.getLimitReceiptItems(this);
            Item itemWithAmount1 = new Item(item);
            if (!Configuration.isCodeSupported(this) || item.code == null || item.code.length() != 13 || !item.code.startsWith("2")) {
                itemWithAmount1.amount = 1;
            }
            View view = addItem(itemWithAmount1);
            if (items.size() > maxItems && maxItems != 0) {
                removeItemInView(view);
                items.remove(itemWithAmount1);
            } else {
                onItemAdded(itemWithAmount1);
                onItemFocused(itemWithAmount1);
                // A zero-price line, when zero prices are not allowed, gets its price field
                // focused so a price can be entered.
                if (item.price == 0 && !Configuration.isZeroPriceEnabled(this)) {
                    layoutItems.getChildAt(layoutItems.getChildCount() - 1).findViewById(R.id.editText_itemPrice).requestFocus();
                }
            }
        }
        return result;
    }

    /**
     * Finds the row whose tag is this exact Item. It rewrites the name and blanks the amount and
     * VAT texts with watchers muted, so the Item keeps its amount and VAT values. Then it reports
     * focus and a name change.
     */
    public void refreshItemInView(Item item) {
        for (int i = 0; i < layoutItems.getChildCount(); i++) {
            View view = layoutItems.getChildAt(i);
            Item sum2item = (Item)view.getTag();
            if (sum2item != item) {
                continue;
            }
            EditText editTextItemName = view.findViewById(R.id.editText_itemName);
            EditText editTextItemAmount = view.findViewById(R.id.editText_itemAmount);
            EditText editTextItemVat = view.findViewById(R.id.editText_itemTax);
            textWatcherDisabled = true;
            focusListenerDisabled = true;
            editTextItemName.setText(item.name);
            editTextItemName.requestFocus();
            editTextItemName.selectAll();
            editTextItemAmount.setText("");
            editTextItemVat.setText("");
            textWatcherDisabled = false;
            focusListenerDisabled = false;
            onItemFocused(item);
            onItemChanged(item, R.id.editText_itemName);
            break;
        }
    }

    public void refreshItemPriceInView(int index) {
        View view = layoutItems.getChildAt(index);
        Item item = (Item) view.getTag();
        EditText textView = view.findViewById(R.id.editText_itemPrice);
        // Always uses two decimals with a US decimal point and reads item.price whatever
        // isExcludeTax is. The price watcher runs on this text and parses it back into the Item.
        textView.setText(String.format(Locale.US, "%.2f", DataHelper.round(item.price, 2)));
        textView.setTextColor(item.price < 0 ? 0xfff44336 : 0xff000000);
    }

    public void refreshItemNoteInView(int index) {
        View view = layoutItems.getChildAt(index);
        Item item = (Item) view.getTag();
        TextView textView = view.findViewById(R.id.textview_note);
        textView.setText("(" + item.note + ")");
        textView.setVisibility(TextUtils.isEmpty(item.note) ? View.GONE : View.VISIBLE);
    }

    public void refreshItemCommentInView(int index) {
        View view = layoutItems.getChildAt(index);
        Item item = (Item) view.getTag();
        TextView textView = view.findViewById(R.id.textview_comment);
        textView.setText(item.comment);
        textView.setVisibility(TextUtils.isEmpty(item.comment) ? View.GONE : View.VISIBLE);
    }

    /**
     * Setting the text runs the amount watcher, which reparses the same amount and refreshes the
     * line sum.
     */
    public void refreshAmountInView(int index) {
        View view = layoutItems.getChildAt(index);
        Item item = (Item) view.getTag();
        EditText editTextAmount = view.findViewById(R.id.editText_itemAmount);
        editTextAmount.setText(DataHelper.normalizeAmount(item.amount));
    }

    /**
     * The tag is replaced first, because refreshItemInView finds the row by Item identity. The
     * items list is not changed here, so the caller keeps the list in step.
     */
    public void setAndRefreshItemInView(Item item, int index) {
        View view = layoutItems.getChildAt(index);
        view.setTag(item);
        refreshItemInView(item);
        refreshItemPriceInView(index);
        refreshAmountInView(index);
    }

    /**
     * Acts only on rows whose checkbox is ticked. toColor must be a string Color.parseColor
     * accepts. toggleProduct only ever switches lines to type 2; a type-2 line would toggle to 1,
     * but that branch changes nothing.
     */
    public void refreshSelectedItemsInView(boolean toggleProduct, String toColor) {
        int count = layoutItems.getChildCount();

        for (int i = 0; i < count; i++) {
            View view = layoutItems.getChildAt(i);
            CheckBox checkBox = view.findViewById(R.id.checkBox_control);
            if (checkBox.isChecked()) {
                Item item = (Item) view.getTag();
                if (toColor != null) {
                    item.color = toColor;
                    view.findViewById(R.id.editText_itemName).setBackgroundColor(Color.parseColor(toColor));
                }
                if (toggleProduct) {
                    int newType = item.type == 2 ? 1 : 2;
                    if (newType == 2) {
                        item.type = newType;
                        view.findViewById(R.id.checkBox_specialTaxMode).setVisibility(View.INVISIBLE);
                        view.findViewById(R.id.imageButton_type).setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Read by every LocalTextWacher; raised only while refreshItemInView writes texts.
     */
    boolean textWatcherDisabled = false;

    /**
     * The VAT-dependent flags (VAT editing, special tax mode, excluding tax) are kept only while
     * the VAT column is visible. Rows are paired with items.get(i) by index, so the list and the
     * layout must be aligned when this runs.
     */
    public void refreshVatViews(boolean isVatVisible, boolean isNameEditable, boolean isPriceEditable, boolean isAmountEditable,
                                boolean isVatEditable, boolean isSpecialTaxMode, boolean isExcludeTax,
                                boolean isAmountVisible, boolean isZeroPriceEnabled) {
        this.isNameEditable = isNameEditable;
        this.isPriceEditable = isPriceEditable;
        this.isAmountEditable = isAmountEditable;
        this.isVatEditable = isVatEditable & isVatVisible;
        this.isVatVisible = isVatVisible;
        this.isSpecialTaxMode = isSpecialTaxMode & isVatVisible;
        this.isExcludeTax = isExcludeTax & isVatVisible;
        this.isAmountVisible = isAmountVisible;
        this.isZeroPriceEnabled = isZeroPriceEnabled;

        findViewById(R.id.textView_vat).setVisibility(this.isVatVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.imageView_specialTaxMode).setVisibility(this.isSpecialTaxMode ? View.VISIBLE : View.GONE);
        findViewById(R.id.textView_amount).setVisibility(this.isAmountVisible ? View.VISIBLE : View.GONE);

        String currency = EkasaUtils.getCurrency();
        TextView textView = findViewById(R.id.textView_price);
        textView.setText(this.isExcludeTax ? currency + " za kus\nbez DPH" : currency + " za kus");

        int count = layoutItems.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = layoutItems.getChildAt(i);
            Item item = items.get(i);

            // Printed and discount lines stay locked, as addItemToView made them.
            boolean isPrinted = item.color != null && item.color.startsWith("Printed");
            CheckBox checkBoxMode = view.findViewById(R.id.checkBox_specialTaxMode);
            checkBoxMode.setVisibility(this.isSpecialTaxMode ? View.VISIBLE : View.GONE);
            checkBoxMode.setEnabled(this.isVatEditable);
            EditText editTextItemName = view.findViewById(R.id.editText_itemName);
            editTextItemName.setEnabled(item.type == 0 && this.isNameEditable && !isPrinted);
            editTextItemName.setHighlightColor(editTextItemName.isEnabled() ? 0xff81d4fa : 0x80bdbdbd);
            view.findViewById(R.id.editText_itemPrice).setEnabled(item.type == 0 && this.isPriceEditable && !isPrinted);
            EditText editTextItemAmount = view.findViewById(R.id.editText_itemAmount);
            editTextItemAmount.setEnabled(this.isAmountEditable && !isDiscountOnItem(item));
            editTextItemAmount.setVisibility(isAmountVisible ? View.VISIBLE : View.GONE);
            TextView editTextItemTax = view.findViewById(R.id.editText_itemTax);
            editTextItemTax.setVisibility(isVatVisible ? View.VISIBLE : View.GONE);
            editTextItemTax.setEnabled(this.isVatEditable && item.discountPercent == 0 && !isDiscountOnItem(item) && !isPrinted);
        }
    }

    /**
     * A goods line counts only with a non-zero price and a non-empty name, so the blank trailing
     * line never does.
     */
    public boolean hasWareItem() {
        for (Item item : items) {
            if (item.type == 0 && item.price != 0 && item.name != null && !item.name.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two passes over the lines. The first fixes discount VAT and percentage-discount prices and
     * sums everything except type 2, also collecting sumWithoutVat. The second prices type-2 lines
     * from sumWithoutVat. The total then drives the title, the customer display and the confirm
     * button.
     */
    public void showSum(Button confirmButton) {
        if (confirmButton == null) {
            return;
        }
        boolean selection = isSelection();
        double count = 0;
        double sumWithoutVat = 0;
        boolean isWithoutWare = false;
        boolean isPayment = false;

        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);

            // A discount line takes the VAT of the line above. The field text is updated too,
            // which runs its watcher.
            if (isDiscountOnItem(item)) {
                if (i > 0) { // převzít sazbu ze zboží
                    Item prevItem = items.get(i-1);
                    if (item.vat != prevItem.vat) {
                        item.vat = prevItem.vat;
                        View view = layoutItems.getChildAt(i);
                        if (view != null) {
                            EditText editText = view.findViewById(R.id.editText_itemTax);
                            editText.setText(DataHelper.normalizeNumber(item.vat));
                        }
                    }
                }
            }

            if (item.type == 1 && i > 0) { // přepočítat cenu procentní slevy z předchozí položky
                Item prevItem = items.get(i-1);
                // item.discountPercent is a percentage of the previous line's value, rounded to
                // hundredths. Example: price 200, amount 2, discountPercent -10 gives
                // Math.round(200 × 2 × -10) = -4000, so the price is -40.0. It is rewritten only
                // when it differs.
                double newPrice = Math.round(prevItem.price * prevItem.amount * item.discountPercent);
                double newPriceCZK = newPrice / 100.0;

                if (item.price != newPriceCZK) {
                    setAndShowPrice(i, newPriceCZK);
                }
            }

            // Type-2 lines are skipped here because their price depends on sumWithoutVat, which is
            // complete only after this loop.
            if (item.type != 2) {
                // Once marked or removed after printing, a line adds nothing to the total; its
                // price is zeroed on every call, and negativeOriginalPrice is written only once.
                if (item.color != null && item.color.startsWith("PrintedAnd")) {
                    if (item.negativeOriginalPrice == 0) {
                        item.negativeOriginalPrice = -item.price; // zapamatovat si zápornou původní cenu
                    }
                    item.price = 0;
                }
                // A named line with a zero price can disable the confirm button below.
                if (item.price == 0 && !item.name.isEmpty()) {
                    isWithoutWare = true;
                }
                // With a visible selection, only checked lines add to the total.
                if (!selection || item.selected) {
                    double sum = DataHelper.multiply(item.price, item.amount, 2);
                    count += sum;

                    if (item.type == 0) {
                        // Example: goods at 100 followed by a type-1 discount of -10 adds neither
                        // to sumWithoutVat, since the discount is not type 0. Goods at 50 with no
                        // discount after them add 50.
                        if (i == items.size() - 1 || items.get(i + 1).type != 1) {
                            sumWithoutVat += sum;     // jen zboží bez navazující slevy
                        }
                    }
                }
            }
            if ("VP".equals(item.itemType)) {
                isPayment = true;
            }
        }

        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            if (item.type == 2) {
                // Example: discountPercent 10 and sumWithoutVat 250 price the line at 25. These
                // lines add to the total whether or not they are selected.
                double newPrice = item.discountPercent / 100.0 * sumWithoutVat;
                if (item.price != newPrice) {
                    setAndShowPrice(i, newPrice);
                }
                double sum = DataHelper.multiply(newPrice, item.amount, 2);
                count += sum;
            }
        }
        if (isPayment) {
            // Any line with itemType "VP" makes Receipt.getSumByItems supply the total instead of
            // the running count.
            count = Receipt.getSumByItems(items);
        }
        String currency = EkasaUtils.getCurrency();
        String sumText =
                DataHelper.formatNumber(count, !Configuration.IS_CZ && !Configuration.IS_HU ? 2 : 0) + " " + currency;

        if (isAdditionalCurrency) {
            // The total is converted by dividing by the configured exchange rate and then rounded
            // by the configured rounding rule before display.
            double sumAdditionalCurrency = count / Configuration.getExchangeRate(this);
            sumAdditionalCurrency = DialogFragmentPayment.getRounded(Configuration.getAdditionalCurrencyRounding(
                    this), sumAdditionalCurrency);
            sumText += " / " + DataHelper.formatNumber(sumAdditionalCurrency, 2) + " " +
                    Configuration.getAdditionalCurrency(this) + " ";
        }
        getSupportActionBar().setTitle(sumText + getString(R.string._total));
        Item item = items.get(items.size()-1);
        if (item.name.isEmpty() && items.size() >= 2) { // pro zobrazení u zákazníka poslední položka
            item = items.get(items.size()-2);
        }
        // The customer display gets a snapshot receipt over the same list with the computed sum,
        // plus a synthetic TOTAL line.
        Item lineTotal = new Item(getString(R.string.TOTAL), 0.0, count, 0.0);
        Receipt receiptAfterCancellation = new Receipt();
        receiptAfterCancellation.setItems(items);
        receiptAfterCancellation.setSum(count);

        CustomerDisplay.show(this, hardware, receiptAfterCancellation, item, lineTotal, false);
        // Confirm is disabled for a zero total unless zero receipts are allowed, and for any named
        // zero-price line unless zero items are allowed.
        confirmButton.setEnabled(!((count == 0 && !Configuration.isZeroReceiptEnabled(this)) ||
                (isWithoutWare && !Configuration.isZeroItemEnabled(this))));
    }

    private void showVatDialog(Item item, EditText editText) {
        double[] vats = Configuration.getVats(this);
        // Only the first vats.length / 2 + 1 values are offered; for an array of 6 that is 4
        // options. The entry equal to the current VAT is preselected, and the first entry when
        // none matches.
        String[] vatItems = new String[vats.length / 2 + 1]; // převést sazby z pole double do pole String
        int index = 0;
        for (int i = 0; i < vatItems.length; i++) {
            vatItems[i] = DataHelper.normalizeNumber(vats[i]);
            if (vats[i] == item.vat) {
                index = i;
            }
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.Select_VAT)
                .setSingleChoiceItems(vatItems, index, (dialog, index1) -> {
                    item.vat = vats[index1];
                    editText.setText(DataHelper.normalizeNumber(item.vat));
                    // The chosen rate is written to the Item and the field; only goods lines
                    // report it, and the dialog closes on the first choice.
                    if (item.type == 0) {
                        onItemChanged(item, R.id.editText_itemTax);
                    }
                    dialog.dismiss();
                }).create().show();
    }

    /**
     * Types 1 and 4 are discounts tied to the line above them, with locked amount and inherited
     * VAT.
     */
    static boolean isDiscountOnItem(Item item) {
        return item.type == 1 || item.type == 4;
    }

    /**
     * Also derives price_excl_tax from the line's VAT when tax is excluded. Writing the text runs
     * the price watcher, which parses it back per isExcludeTax.
     */
    private void setAndShowPrice(int index, double price) {
        View view = layoutItems.getChildAt(index);
        Item item = items.get(index);
        item.price = price;
        if (isExcludeTax) {
            item.price_excl_tax = EetUtil.calculatePriceWithoutTax(price, item.vat);
        }
        TextView textView = view.findViewById(R.id.editText_itemPrice);
        textView.setText(String.format(Locale.US, "%.2f", DataHelper.round(isExcludeTax ? item.price_excl_tax : price, 2)));
    }

    /**
     * Searches from the bottom for the row whose name or amount field has focus. If that row's
     * name is still empty and it is not the first row, the amount goes to the row above instead.
     * Setting the text lets the amount watcher store it.
     */
    void setFocusedItemAmount(String amount) {
        for (int i = layoutItems.getChildCount() - 1; i >= 0; i--) {
            View view = layoutItems.getChildAt(i);
            EditText editTextItemName = view.findViewById(R.id.editText_itemName);
            EditText editTextItemAmount = view.findViewById(R.id.editText_itemAmount);
            if (editTextItemName.isFocused() || editTextItemAmount.isFocused()) {
                if (editTextItemName.getText().toString().isEmpty() && i > 0) { // položka je automaticky přidaná další
                    editTextItemAmount = layoutItems.getChildAt(i - 1).findViewById(R.id.editText_itemAmount); // nad touto
                }
                editTextItemAmount.setText(amount);
                break;
            }
        }
    }
}

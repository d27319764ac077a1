/*
 * The app's start: the receipt-entry screen. It loads the settings (asking for the country on the
 * first run), sets up ItemsActivity from them and keeps the total and the confirm button current.
 */
package cz.calnora.eet.babisjevul;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import cz.calnora.Utils;

import sk.meldelor.qrpay_lib.QrDisplayActivity;
import sk.meldelor.qrpay_lib.TransactionListActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Receipt entry screen built on ItemsActivity. onCreate reads the settings into the inherited
 * flags. Without a chosen country it shows only the country dialog, which saves the choice and
 * restarts the activity. Confirm builds a Receipt from the filled lines. Cash goes straight to
 * register. Card and QR payments keep the receipt in pendingReceipt until onActivityResult or the
 * terminal callback reports payment, then move the sum to the matching payment field. The menu
 * also adds discounts and wares, starts special eKasa receipts, and starts or stops the REST API
 * service. The service stays bound through apiConnection, and its running state is persisted so
 * the next launch restarts it.
 */
public class ActivityMain extends ItemsActivity implements DialogFragmentEkasaSpecialReceipt.EkasaSpecialDialogListener,
        DialogFragmentPayment.PaymentListener {

    /**
     * Request codes that tell onActivityResult which started activity is answering.
     */
    private static final int REQUEST_SETTINGS = 1;
    private static final int REQUEST_CARD = 2;
    private static final int REQUEST_QR = 3;

    /**
     * Indexed by the position picked from R.array.states, so that array must list the countries in
     * this order and have no more than these five entries.
     */
    private static final int[] STATES = {Configuration.STATE_CZ, Configuration.STATE_SK, Configuration.STATE_HU,
            Configuration.STATE_DE, Configuration.STATE_EU};

    /**
     * Kept so showSum can redraw the total on it after every change to the lines.
     */
    private Button confirmButton;
    /** Uctenka, ktera ceka na platbu kartou nebo QR kodem. */
    private Receipt pendingReceipt;
    /**
     * Non-null only while bound to the service; stopApiServer and onDestroy use it to decide
     * whether to unbind.
     */
    private HttpServerService apiServer;

    /**
     * Pripojeni k bezicimu serveru REST API: jeho zaznam a adresa se ukazuji na obrazovce.
     */
    private final ServiceConnection apiConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the service's local binder, so the service object is reached directly.
            // Its address and port head the log.
            apiServer = ((HttpServerService.LocalBinder) binder).getService();
            TextView log = findViewById(R.id.textView_apiLog);
            log.setText(apiServer.getIpAddress() + ":" + apiServer.getPort() + "\n");
            // Hands the service this activity and the log view; onDestroy clears them again.
            apiServer.setGuiParameters(ActivityMain.this, log);
            findViewById(R.id.scrollView_apiLog).setVisibility(View.VISIBLE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process is lost without an unbind; dropping the reference
            // makes stopApiServer and onDestroy skip the unbind.
            apiServer = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Configuration must be loaded before STATE and the flags below are read.
        Configuration.init(this);
        boolean isStateSet = Configuration.STATE != Configuration.STATE_NOT_SET;

        // The inherited ItemsActivity flags, the item list and the layout are all set before
        // super.onCreate is called.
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

        // The click listener is set even without a country, but the total is shown only once a
        // country is set.
        confirmButton = findViewById(R.id.button_confirm);
        confirmButton.setOnClickListener(view -> confirm());
        if (isStateSet) {
            showSum(confirmButton);
            // The persisted flag restarts the API server that was running when the app last
            // closed.
            if (Configuration.isApiServerStarted(this)) {
                startApiServer();
            }
            // tisk z obrazovky QR platby: text a QR kod platby na tiskarnach z nastaveni
            sk.meldelor.qrpay_lib.DataHelper.printHandler = intent -> {
                ReceiptHelper.printViaEpson(getApplicationContext(), intent.getStringExtra("print_text"), false, intent.getStringExtra("qr_data"));
                // Returns true after handing the text and QR data to the configured printers.
                return true;
            };
            if (Configuration.isLicenseAutoCheck(this)) {
                // The licence check runs off the UI thread and gets the application context, not
                // this activity.
                new Thread(() -> ElioLicense.loadAndSaveLicense(getApplicationContext())).start();
            }
        } else {
            // Without a country, the API server, print handler and licence check are not set up;
            // the dialog restarts the activity once a country is picked.
            showStateDialog();
        }
    }

    /**
     * Zaregistruje uctenku z radku obrazovky, placenou hotove; po dokonceni zacne novou.
     */
    private void confirm() {
        // The payment dialog is shown only when card or QR payment is enabled; otherwise the
        // receipt is registered straight away with the cash values from createReceiptFromLines.
        if (Configuration.isPaymentCard(this) || Configuration.isQr(this)) {
            new DialogFragmentPayment().show(getSupportFragmentManager(), "dialogPayment");
        } else {
            register(createReceiptFromLines(), true);
        }
    }

    @Override
    public void onPaymentChosen(int payment) {
        // The receipt is built from the lines as they are when a payment is chosen; any choice
        // other than card or QR registers it as cash.
        Receipt receipt = createReceiptFromLines();
        if (payment == DialogFragmentPayment.PAYMENT_CARD) {
            payByCard(receipt);
        } else if (payment == DialogFragmentPayment.PAYMENT_QR) {
            payByQr(receipt);
        } else {
            register(receipt, true);
        }
    }

    /**
     * Cela castka kartou na terminalu z nastaveni, jako u REST API; uctenka se zaregistruje az po
     * zaplaceni, s udaji o karte.
     */
    private void payByCard(Receipt receipt) {
        // The card amount is the plain sum of the items, not the cash-rounded sum that
        // createReceiptFromLines put into paidBy0.
        double sum = Receipt.getSumByItems(receipt.getItems());
        String currency = Configuration.IS_CZ ? "CZK" : "EUR";
        // Kept because the result comes back later, in onActivityResult or in the terminal
        // callback, and registerByCard works on it.
        pendingReceipt = receipt;
        Intent intent;
        switch (Configuration.getCardTerminalType(this)) {
            case Configuration.CARD_TERMINAL_NEXO:
            case Configuration.CARD_TERMINAL_BESTERON:
                // Both terminal types use one activity and get the amount as text with 2 decimals;
                // the other terminals get a double.
                intent = new Intent(this, ActivityNexo.class).putExtra("amount", DataHelper.formatNumber(sum, 2));
                break;
            case Configuration.CARD_TERMINAL_SUMUP:
                // This terminal is refused unless the licence allows it; the receipt stays pending
                // and nothing is registered.
                if (!EkasaRestApi.isSumupAllowed(this)) {
                    Utils.showDialogOK(this, getString(R.string.Warning), getString(R.string.Not_allowed_by_license));
                    return;
                }
                intent = new Intent(this, ActivitySumup.class).putExtra("amount", sum);
                break;
            case Configuration.CARD_TERMINAL_SOFTPAY:
                intent = new Intent(this, ActivitySoftpay.class).putExtra("amount", sum);
                break;
            case Configuration.CARD_TERMINAL_NEXI:
                Nexi nexi = new Nexi();
                nexi.setHostAndPort(Configuration.getNexoUrl(this));
                // The amount goes in minor units: 12.34 gives 1234, and Math.round absorbs the
                // binary error of the multiplication.
                nexi.processPayment(Math.round(sum * 100), currency, Configuration.isLockCardTerminal(this), (status, exception) ->
                        runOnUiThread(() -> {
                            // Only a call without an exception, with a status and with result code
                            // 0 counts as paid; the card name and number become the receipt info.
                            if (exception == null && status != null && status.resultCode == 0) {
                                registerByCard(status.cardName + " " + status.cardNumber);
                            } else {
                                // The message comes from the exception first, then from the
                                // status, and otherwise is a fixed text.
                                Utils.showDialogOK(this, getString(R.string.Warning), exception != null ? String.valueOf(exception)
                                        : status != null ? status.resultMessage : "Payment failed");
                            }
                        }));
                return;
            default: // bez terminalu
                // Without a configured terminal the receipt is still registered as paid by card,
                // with no card details.
                registerByCard(null);
                return;
        }
        // Every terminal activity also gets the currency, CZK for the Czech setting and EUR
        // otherwise.
        startActivityForResult(intent.putExtra("currency", currency), REQUEST_CARD);
    }

    /**
     * Platba prevodem: QR kod platby s udaji prijemce z nastaveni a identitou pokladny z eKasy.
     */
    private void payByQr(Receipt receipt) {
        pendingReceipt = receipt;
        // The amount is in cents, as with the card terminal. The Czech setting forces version
        // "CZ". In the QR text, "$ID" is replaced by the formatted receipt number.
        Intent intent = new Intent(this, QrDisplayActivity.class)
                .putExtra(QrDisplayActivity.EXTRA_AMOUNT_IN_CENTS, Math.round(Receipt.getSumByItems(receipt.getItems()) * 100))
                .putExtra(QrDisplayActivity.EXTRA_VERSION, Configuration.IS_CZ ? "CZ" : Configuration.getQrVersion(this))
                .putExtra(QrDisplayActivity.EXTRA_IBAN, Configuration.getIban(this))
                .putExtra(QrDisplayActivity.EXTRA_DIC, Configuration.getDic(this))
                .putExtra(QrDisplayActivity.EXTRA_CREDITOR_NAME, Configuration.getCorporation(this))
                .putExtra(QrDisplayActivity.EXTRA_MESSAGE, Configuration.getQrText(this).replace("$ID", ReceiptHelper.geFormatedReceiptNumber(this, false)))
                .putExtra(QrDisplayActivity.EXTRA_CONFIRMATION_REQUIRED, Configuration.isQrConfirmationRequired(this))
                .putExtra(QrDisplayActivity.EXTRA_AUTH_PASSWORD, Configuration.getCertPassword(this))
                .putExtra(QrDisplayActivity.EXTRA_ACTION_PRINT, getPackageName() + ".QR_PRINT");
        try {
            // The identity file is read first and put into the intent. If only the auth file fails
            // to read, the intent carries the identity without the auth data.
            intent.putExtra(QrDisplayActivity.EXTRA_IDENTITY_DATA, new String(Files.readAllBytes(new File(Configuration.getChduIdentityFileName(this)).toPath()), StandardCharsets.UTF_8));
            intent.putExtra(QrDisplayActivity.EXTRA_AUTH_DATA, Base64.encodeToString(Files.readAllBytes(new File(Configuration.getChduAuthFileName(this)).toPath()), Base64.NO_WRAP));
        } catch (IOException e) {
            // bez CHDU jen QR bez potvrzeni platby
        }
        // Only RESULT_OK registers the receipt; any other result leaves it pending and the lines
        // stay on screen.
        startActivityForResult(intent, REQUEST_QR);
    }

    private void registerByCard(String cardInfo) {
        // The whole item sum moves from cash (paidBy0) to card (paidBy1) and is also the amount
        // received, so no cash rounding applies. With null card info nothing is added to the
        // receipt.
        double sum = Receipt.getSumByItems(pendingReceipt.getItems());
        pendingReceipt.setPaidBy0(0);
        pendingReceipt.setPaidBy1(sum);
        pendingReceipt.setReceivedAmount(sum);
        if (cardInfo != null) {
            EkasaRestApi.addInfoToReceipt(pendingReceipt, cardInfo);
        }
        register(pendingReceipt, true);
    }

    private Receipt createReceiptFromLines() {
        List<Item> lines = new ArrayList<>();
        for (Item item : getItems()) {
            // The placeholder line from onItemCreated has name TEXT_ITEM and price 0 and is
            // dropped. A line is kept once its price is non-zero or its name has been changed,
            // even at price 0.
            if (item.price != 0 || !item.name.equals(Configuration.TEXT_ITEM)) { // nevyplneny radek se nezapocita
                lines.add(item);
            }
        }
        Receipt receipt = new Receipt();
        receipt.setItems(lines);
        // Only the cash payment and the received amount are rounded; the items keep their exact
        // prices.
        double sum = DialogFragmentPayment.getRounded(Configuration.getCashRounding(this), Receipt.getSumByItems(lines));
        receipt.setPaidBy0(sum);
        receipt.setReceivedAmount(sum);
        return receipt;
    }

    /**
     * Zaregistruje doklad; doklad z radku obrazovky je po dokonceni nahrazen novym.
     */
    private void register(Receipt receipt, boolean isFromLines) {
        // When the task calls back, lines taken from the screen are cleared and the total is
        // redrawn in every case.
        new EetSenderTask(this, receipt, done -> {
            if (isFromLines) {
                removeAll();
            }
            showSum(confirmButton);
        }).execute();
    }

    /**
     * Zvlastni doklad eKasy: vklad a vyber, uhrada faktury (jedina polozka s castkou), doklad o
     * mieste predaja; paragon a zakaznik dopni doklad z radku obrazovky.
     */
    @Override
    public void onClickOkEkasaSpecialReceipt(int receiptType, String amount, String note, String invoiceNumber, String paragonNumber,
                                             long issueTimestamp, String customerId, String customerIdType, String cadastralUnit,
                                             String parcelNumber, String axisX, String axisY, String location) {
        // Only paragon and customer receipts carry the screen lines, and only they clear the
        // screen after registering; the other types build a fresh Receipt and leave the lines
        // alone.
        boolean isFromLines = receiptType == DialogFragmentEkasaSpecialReceipt.TYPE_PARAGON
                || receiptType == DialogFragmentEkasaSpecialReceipt.TYPE_CUSTOMER;
        Receipt receipt = isFromLines ? createReceiptFromLines() : new Receipt();
        switch (receiptType) {
            case DialogFragmentEkasaSpecialReceipt.TYPE_DEPOSIT:
            case DialogFragmentEkasaSpecialReceipt.TYPE_WITHDRAW:
                boolean isDeposit = receiptType == DialogFragmentEkasaSpecialReceipt.TYPE_DEPOSIT;
                receipt.setType(isDeposit ? 16 : 17);
                // A withdrawal is stored with a negative sum: an amount of "20" gives a sum and
                // cash payment of -20.
                receipt.setSum(isDeposit ? Double.parseDouble(amount) : -Double.parseDouble(amount));
                receipt.setPaidBy0(receipt.getSum());
                break;
            case DialogFragmentEkasaSpecialReceipt.TYPE_INVOICE:
            case DialogFragmentEkasaSpecialReceipt.TYPE_INVOICE_QR:
            case DialogFragmentEkasaSpecialReceipt.TYPE_PARAGON_INVOICE:
                Item payment = new Item();
                payment.name = getString(R.string.Payment_invoice) + " " + invoiceNumber;
                payment.price = Double.parseDouble(amount);
                payment.amount = 1;
                // List.of gives a fixed-size list, so it is copied into an ArrayList to keep the
                // receipt's items changeable.
                receipt.setItems(new ArrayList<>(List.of(payment)));
                receipt.setType(19);
                receipt.setInvoiceNumber(invoiceNumber);
                receipt.setSum(payment.price); // uhrada faktury si necha svou presnou castku
                receipt.setPaidBy0(payment.price);
                break;
            case DialogFragmentEkasaSpecialReceipt.TYPE_CUSTOMER:
                receipt.setCustomerId(customerId);
                receipt.setCustomerIdType(customerIdType);
                break;
            case DialogFragmentEkasaSpecialReceipt.TYPE_LOCATION:
                receipt.setType(32);
                // Location text falls back in turn: the given location, then the two axes
                // separated by a space, then the cadastral unit and parcel number.
                receipt.setLocation(location != null ? location : axisX != null ? axisX + " " + axisY : cadastralUnit + " " + parcelNumber);
                break;
        }
        // Paragon number and issue date go on both paragon types, the plain one built from the
        // lines and the invoice one.
        if (receiptType == DialogFragmentEkasaSpecialReceipt.TYPE_PARAGON || receiptType == DialogFragmentEkasaSpecialReceipt.TYPE_PARAGON_INVOICE) {
            receipt.setParagonNumber(paragonNumber);
            receipt.setIssueDate(issueTimestamp);
        }
        // The note is set on every type, including the default-less cases the switch does not
        // touch.
        receipt.setComment(note);
        register(receipt, isFromLines);
    }

    private void showStateDialog() {
        // The dialog cannot be cancelled, so the screen cannot be used until a country is chosen.
        new AlertDialog.Builder(this)
                .setTitle(R.string.Select_country)
                .setCancelable(false)
                .setItems(R.array.states, (dialog, which) -> {
                    // The choice is saved before the restart, so the next onCreate finds the
                    // country set.
                    Configuration.setState(this, STATES[which]);
                    startActivity(getIntent()); // znovu od zacatku, s nastavenim pro zvolenou zemi
                    finish();
                }).show();
    }

    @Override
    void onItemCreated(Item newItem) {
        // Every new line starts as the TEXT_ITEM placeholder with amount 1 and the default VAT;
        // createReceiptFromLines skips it while its price is 0 and its name is unchanged.
        newItem.name = Configuration.TEXT_ITEM;
        newItem.amount = 1;
        newItem.vat = Configuration.getDefaultVat(this);
    }

    /**
     * Adding, removing or changing a line redraws the total on the confirm button.
     */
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

    /**
     * Focusing a line and clicking its category change nothing on this screen.
     */
    @Override
    void onItemFocused(Item item) {
    }

    @Override
    void onItemCategoryClicked(Item item) {
    }

    @Override
    void onItemAmountClicked(Item item) {
        // If the text is not a number, parseDouble throws inside the callback; askNumber swallows
        // it, so the amount and the view stay as they were.
        askNumber(R.string.Amount, DataHelper.normalizeAmount(item.amount), amount -> {
            item.amount = Double.parseDouble(amount);
            refreshAmountInView(getItems().indexOf(item));
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Special receipts are offered only for the Slovak setting, and the QR transaction list
        // only when QR payment is on.
        menu.findItem(R.id.action_special).setVisible(Configuration.IS_SK);
        menu.findItem(R.id.action_qr_transactions).setVisible(Configuration.isQr(this));
        // The check mark shows the persisted state, which startApiServer and stopApiServer keep
        // current.
        menu.findItem(R.id.action_api).setChecked(Configuration.isApiServerStarted(this));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_wares:
                showWaresDialog();
                return true;
            case R.id.action_discount:
                // The last discount typed is offered again. For example, "10" gives
                // discountPercent -10 and the name with "10 %". A non-number throws before the
                // percentage is stored or a line is added.
                askNumber(R.string.Discount_percent, Configuration.getDiscount(this), percent -> {
                    Item discount = new Item();
                    discount.type = 1; // sleva na predchozi polozku
                    discount.discountPercent = -Double.parseDouble(percent);
                    discount.amount = 1;
                    discount.name = getString(R.string.Discount) + " " + percent + " %";
                    Configuration.setDiscount(this, percent);
                    addItem(discount);
                    showSum(confirmButton);
                });
                return true;
            case R.id.action_receipts:
                startActivity(new Intent(this, ActivityReceipts.class));
                return true;
            case R.id.action_special:
                // The position picked in R.array.special_receipts is passed on as the dialog's
                // receipt type.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.Special_receipt)
                        .setItems(R.array.special_receipts, (dialog, which) ->
                                DialogFragmentEkasaSpecialReceipt.newInstance(which, null).show(getSupportFragmentManager(), "dialogSpecial"))
                        .show();
                return true;
            case R.id.action_qr_transactions:
                startActivity(new Intent(this, TransactionListActivity.class));
                return true;
            case R.id.action_api:
                // The toggle follows the persisted flag, not the bound reference, so it still
                // works after the activity is recreated.
                if (Configuration.isApiServerStarted(this)) {
                    stopApiServer();
                } else {
                    startApiServer();
                }
                return true;
            case R.id.action_settings:
                startActivityForResult(new Intent(this, ActivitySettings.class), REQUEST_SETTINGS);
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void startApiServer() {
        // Starting the service keeps it running past an unbind; binding gives the log view, and
        // the persisted flag restarts it on the next launch.
        Intent intent = new Intent(this, HttpServerService.class);
        ContextCompat.startForegroundService(this, intent);
        bindService(intent, apiConnection, BIND_AUTO_CREATE);
        Configuration.setApiServerStarted(this, true);
    }

    private void stopApiServer() {
        // Unbinds only when bound, since unbinding a connection that is not bound throws.
        if (apiServer != null) {
            unbindService(apiConnection);
            apiServer = null;
        }
        stopService(new Intent(this, HttpServerService.class));
        findViewById(R.id.scrollView_apiLog).setVisibility(View.GONE);
        Configuration.setApiServerStarted(this, false);
    }

    @Override
    protected void onDestroy() {
        // The service loses its references to this activity and log view, and the connection is
        // unbound. The service is not stopped, so the API keeps serving after the screen is gone.
        if (apiServer != null) {
            apiServer.setGuiParameters(null, null);
            unbindService(apiConnection);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ActivitySettings vraci IS_RESTART_NEEDED, kdyz zmena nastaveni meni tuto obrazovku
        if (requestCode == REQUEST_SETTINGS && data != null && data.getBooleanExtra("IS_RESTART_NEEDED", false)) {
            // The settings can change the flags read in onCreate, so the screen is rebuilt to
            // apply them.
            recreate();
        } else if (requestCode == REQUEST_QR && resultCode == RESULT_OK) {
            // A confirmed QR payment moves the whole item sum from cash to paidBy4, as
            // registerByCard does for paidBy1.
            double sum = Receipt.getSumByItems(pendingReceipt.getItems());
            pendingReceipt.setPaidBy0(0);
            pendingReceipt.setPaidBy4(sum); // prevodem
            pendingReceipt.setReceivedAmount(sum);
            register(pendingReceipt, true);
        } else if (requestCode == REQUEST_CARD && data != null) {
            // A result from that terminal activity is reshaped first. Its "Message" extra is
            // replaced by the card info on success or by the additional response otherwise, so the
            // common check below handles every terminal alike.
            if (data.hasExtra("MaskedPan")) { // ActivityNexo
                Nexo nexo = new Nexo();
                nexo.result = data.getStringExtra("Result");
                nexo.brand = data.getStringExtra("Brand");
                nexo.maskedPan = data.getStringExtra("MaskedPan");
                nexo.transactionID = data.getStringExtra("TransactionID");
                data.putExtra("Message", "Success".equals(nexo.result) ? nexo.createInfo(this) : data.getStringExtra("AdditionalResponse"));
            }
            // Only a "Result" of "Success" registers the pending receipt; anything else, including
            // a missing result, only shows the message and leaves the receipt unregistered.
            if ("Success".equals(data.getStringExtra("Result"))) {
                registerByCard(data.getStringExtra("Message"));
            } else {
                Utils.showDialogOK(this, getString(R.string.Warning), data.getStringExtra("Message"));
            }
        }
    }

    private void showWaresDialog() {
        // The dialog lists the stored items of type 1 as name, price and currency.
        List<Item> wares = new EetDb().getItemsByType(this, 1);
        String[] names = new String[wares.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = wares.get(i).name + "  " + DataHelper.normalizePrice(wares.get(i).price) + " " + EkasaUtils.getCurrency();
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.Wares)
                .setItems(names, (dialog, which) -> {
                    // A new Item is built from the chosen ware before its type is changed, and the
                    // merge setting decides how insertItem places it.
                    Item line = new Item(wares.get(which));
                    line.type = 0; // na uctence je zbozi radek typu 0
                    insertItem(line, Configuration.isMergeItems(this));
                    showSum(confirmButton);
                }).show();
    }

    /**
     * Zepta se na cislo; text, ktery neni cislo, se zahodi.
     */
    private void askNumber(int title, String value, Consumer<String> onNumber) {
        // The field is prefilled and all of it selected, so typing replaces the old value.
        EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editText.setText(value);
        editText.selectAll();
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(editText)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Only a NumberFormatException thrown by the callback is swallowed, which
                    // closes the dialog with no change; other exceptions from the callback are not
                    // caught here.
                    try {
                        onNumber.accept(editText.getText().toString());
                    } catch (NumberFormatException e) {
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}

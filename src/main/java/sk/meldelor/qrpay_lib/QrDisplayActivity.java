package sk.meldelor.qrpay_lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import sk.meldelor.qrpay_lib.database.TransactionEntity;
import sk.meldelor.qrpay_lib.ekasa.AuthData;
import sk.meldelor.qrpay_lib.ekasa.IdentityData;
import sk.meldelor.qrpay_lib.kverkom.KverkomUtils;
import sk.meldelor.qrpay_lib.kverkom.PaymentLink;
import sk.meldelor.qrpay_lib.network.ApiClient;
import sk.meldelor.qrpay_lib.network.MqttKeyStoreSubscriberAsync;

/**
 * Activity for displaying a QR code with payment information and handling transaction confirmation workflow.
 * <p>
 * Responsibilities:
 * - Accept transaction input parameters via Intent extras.
 * - Generate a payment QR and show it on local screen and external hub device (HemiSerial or HemiEkasa).
 * - Show the QR on a PresentationDisplay.
 * - Decide the flow based on transaction version and confirmation flag and optionally wait for server confirmation over MQTT.
 * - Persist the transaction to local database and return results to the caller.
 * <p>
 * Lifecycle:
 * 1) onCreate(): initializes views, parses inputs, performs validations, decides flow and starts QR generation.
 * 2) onDestroy(): unregisters the USB receiver and shuts down the USB connection.
 * <p>
 * Threading:
 * - QR generation runs in a background thread and marshals UI updates back to the main thread.
 * - MQTT subscriber operates asynchronously (see MqttKeyStoreSubscriberAsync).
 * <p>
 * Integration Notes:
 * - USB communication is handled by HemiSerial.
 * - If the Ekasa app is installed, HemiEkasa is used to message the device.
 * - Network communication is handled through ApiClient and MQTT utilities; see respective callbacks for error handling.
 */
public class QrDisplayActivity extends AppCompatActivity {
    public static final String EXTRA_AMOUNT_IN_CENTS = "amount_in_cents";
    public static final String EXTRA_VERSION = "version";
    public static final String EXTRA_IBAN = "iban";
    public static final String EXTRA_DIC = "dic";
    public static final String EXTRA_CREDITOR_NAME = "creditor_name";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_CONFIRMATION_REQUIRED = "confirmation_required";
    public static final String EXTRA_IDENTITY_DATA = "identity_data";
    public static final String EXTRA_AUTH_DATA = "auth_data";
    public static final String EXTRA_AUTH_PASSWORD = "auth_password";
    public static final String EXTRA_TRANSACTION_ID = "transaction_id";
    public static final String EXTRA_QR_DATA = "qr_data";
    public static final String EXTRA_ERROR_TEXT = "error_text";
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_CREATED_AT = "created_at";
    public static final String EXTRA_DONE_AT = "done_at";
    public static final String EXTRA_CONFIRMATION_DATA = "confirmation_data";
    public static final String EXTRA_ACTION_PRINT = "action_print";
    public static final String EXTRA_PRINT_TEXT = "print_text";
    public static final String EXTRA_PRINT_LINE_LENGTH = "print_line_length";

    private boolean isEkasaAAR;
    private TransactionEntity transaction; // Current transaction being processed
    private ImageView imageviewQr; // Displays generated QR code (or status icons)
    private ProgressBar progressBarWait; // Progress indicator used while generating QR/code
    private LinearLayout layoutTimeout; // Container for timeout progress bar
    private ProgressBar progressBarTimeout; // Progress bar shown while waiting for confirmation
    private TextView textviewTitle; // Top title showing the amount
    private TextView textviewSubtitle; // Subtitle instructions or error text
    private ImageButton buttonCancel; // Cancels/no-op; returns RESULT_CANCELED
    private ImageButton buttonOk; // Confirms; returns RESULT_OK
    private ImageButton buttonPrint; // Prints QR
    private IdentityData identity; // Creditor identity parsed from input string
    private AuthData auth; // Auth data (keystore) parsed from input string
    private String authPassword; // Password to access auth keystore
    private MqttKeyStoreSubscriberAsync mqttKeyStoreSubscriber; // MQTT client for confirmation notifications
    private final Handler handler = new Handler(); // Handler used for timeout progress updates
    private final AtomicBoolean isDone = new AtomicBoolean(); // Set by the first processDone

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        /**
         * Receives USB intents for permission and detach events.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            if (action.equals(hemi.ACTION_USB_PERMISSION)) {
                try {
                    hemi.onPermissionResult(intent);
                } catch ( Exception e ) {
                    Toast.makeText(context, context.getString(R.string.Error_with_message, e.getMessage()), Toast.LENGTH_LONG).show();
                }
            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                if (HemiSerial.isHemiDeviceIntent(intent)) {
                    hemi.close();
                    Toast.makeText(context, R.string.Device_disconnected, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    private HemiSerial hemi = null; // USB serial wrapper for communicating with the hub device
    int progressStatus = 0; // Current tick counter for UI progress (0..TIMEOUT_SECONDS)
    private static final int TIMEOUT_SECONDS = 90; // Max seconds to wait for confirmation

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qr_display);

        Sounds.init(this);

        isEkasaAAR =  "sk.meldelor.ekasa.elio".equals(getPackageName()) || "cz.meldelor.eet.elio".equals(getPackageName());

        if (!Utils.isEkasaInstalled(this)) {
                // Setup USB device
                hemi = new HemiSerial(this);
                IntentFilter filter = new IntentFilter();
                filter.addAction(hemi.ACTION_USB_PERMISSION);
                filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    registerReceiver(usbReceiver, filter);
                else
                    registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                try {
                    hemi.connectOrRequestPermission();
                } catch (Exception e) {
                    Toast.makeText(this, getString(R.string.Connect_error, e.getMessage()), Toast.LENGTH_LONG).show();
                }
        }

        // Init UI
        imageviewQr = findViewById(R.id.ivQr);
        progressBarWait = findViewById(R.id.progressbar_wait);

        layoutTimeout = findViewById(R.id.layout_timeout);
        progressBarTimeout = findViewById(R.id.progressbar_timeout);

        buttonCancel = findViewById(R.id.btnCancel);
        buttonOk = findViewById(R.id.btnOk);
        buttonPrint = findViewById(R.id.btnPrint);
        textviewTitle = findViewById(R.id.tvTitle);
        textviewSubtitle = findViewById(R.id.tvSubtitle);

        // Gather input parameters into transaction entity
        transaction = new TransactionEntity();
        transaction.createdAt = System.currentTimeMillis();
        if (getIntent() == null) {
            processError(getString(R.string.Invalid_input_parameters));
            return;
        }

        transaction.amountInCents = getIntent().getLongExtra(EXTRA_AMOUNT_IN_CENTS, 0);
        transaction.version = getIntent().getStringExtra(EXTRA_VERSION);
        transaction.iban = getIntent().getStringExtra(EXTRA_IBAN);
        transaction.dic = getIntent().getStringExtra(EXTRA_DIC);
        transaction.creditorName = getIntent().getStringExtra(EXTRA_CREDITOR_NAME);
        transaction.message = getIntent().getStringExtra(EXTRA_MESSAGE);
        transaction.confirmationRequired = getIntent().getBooleanExtra(EXTRA_CONFIRMATION_REQUIRED, false);
        transaction.transactionId = getIntent().getStringExtra(EXTRA_TRANSACTION_ID);
        String identityData = getIntent().getStringExtra(EXTRA_IDENTITY_DATA);
        String authData = getIntent().getStringExtra(EXTRA_AUTH_DATA);

        authPassword = getIntent().getStringExtra(EXTRA_AUTH_PASSWORD);

        DataHelper.actionPrint = getIntent().getStringExtra(EXTRA_ACTION_PRINT);
        if (!"1.3".equals(transaction.version) && !"CZ".equals(transaction.version)) {
            transaction.version = "2.0"; // Normalize to 2.0
        }

        layoutTimeout.setVisibility(View.INVISIBLE);

        // Amount display in title
        String amount = String.format(Locale.getDefault(), "%.2f %s", transaction.amountInCents / 100.0, QrUtils.getCurrency(transaction));
        textviewTitle.setText(amount);

        buttonCancel.setOnClickListener(view -> processDone(RESULT_CANCELED));

        buttonOk.setOnClickListener(view -> processDone(RESULT_OK));

        buttonPrint.setOnClickListener(view -> DataHelper.sendPrintBroadcast(this, QrUtils.generatePrintQR(31, transaction), transaction));

        if (TextUtils.isEmpty(transaction.iban)) {
            processError(getString(R.string.Invalid_IBAN));
            return;
        }

        // Try to decode identity data and auth keystore
        try {
            identity = new IdentityData(identityData);
            auth = new AuthData(authData, authPassword);
        } catch (Exception e) {
            if (transaction.confirmationRequired) { // Only fail if confirmation flow requires it
                processError(getString(R.string.Invalid_A_I_data) + "\n\n" + e.getMessage());
                return;
            }
        }

        // Fill missing DIC/creditor name from identity
        if (TextUtils.isEmpty(transaction.dic) && identity != null) {
            transaction.dic = identity.getDic();
        }

        if (TextUtils.isEmpty(transaction.creditorName) && identity != null) {
            transaction.creditorName = identity.getCorporateBodyFullName();
        }

        if (TextUtils.isEmpty(transaction.creditorName) && !"CZ".equals(transaction.version)) {
            processError(getString(R.string.Missing_corporation));
            return;
        }

        if (License.getLicenseLevel(this) == 0 && !isEkasaAAR) {
            processError(getString(R.string.License_invalid));
            return;
        }

        if (License.getLicenseLevel(this) < 2 && transaction.confirmationRequired) {
            processError(getString(R.string.License_for_confirmation));
            return;
        }

        // Confirmation flow vs simple QR display
        if (!transaction.confirmationRequired || "CZ".equals(transaction.version)) {
            // Simple QR without confirmation (1.3/2.0 or CZ regardless)
            transaction.transactionId = "CZ".equals(transaction.version) ? Utils.getTimestampAsString10(transaction.createdAt) : Utils.getTimestampAsString(transaction.createdAt);
            transaction.qrData = PaymentLink.create(
                    "payme.sk",
                    transaction.version,
                    transaction.iban, transaction.amountInCents, transaction.transactionId, transaction.creditorName, transaction.message
            );

            new Thread(() -> { // Generate QR off the main thread
                generateQrAndShow(transaction.qrData);
            }).start();
        } else {
            // 2.0 QR with confirmation
            imageviewQr.setOnLongClickListener(view -> { // Hidden long-press simulating a payment
                return simulatePayment(QrDisplayActivity.this, transaction.transactionId, transaction.amountInCents, transaction.iban);
            });

            generateTransactionId(this); // Asynchronously fetch transaction ID and create QR
            buttonOk.setEnabled(false); // Disable OK until confirmed
            buttonOk.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#c0c0c0")));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only clean up USB if attached
        if (hemi != null) {
            unregisterReceiver(usbReceiver);
            // Close USB connection
            hemi.shutdown();
        }
        // Left without processDone, for example by Back: the confirmation wait, its progress and
        // the external display end here.
        if (mqttKeyStoreSubscriber != null) {
            mqttKeyStoreSubscriber.disconnect();
        }
        handler.removeCallbacksAndMessages(null);
        PresentationDisplay.getInstance().hide();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.enableFullScreen(this, true);
    }

    /**
     * Generates the QR bitmap and updates UI. Sends the QR and amount to the hub display, via HemiEkasa
     * if the Ekasa app is present, otherwise directly over USB, and shows a PresentationDisplay.
     *
     * I: Uses transaction.amountInCents and QrUtils.getCurrency(transaction) to create display text.
     * P: Sends display text to hub, then creates the bitmap with Utils.encodeAsBitmap().
     * O: When complete, UI shows QR and status; on error, delegates to processError().
     *
     * @param qrData Encoded payment data to render as QR
     */
    private void generateQrAndShow(final String qrData) {
        try {
            String stringToDisplay = String.format(Locale.getDefault(), "%.2f %s", transaction.amountInCents / 100.0, QrUtils.getCurrency(transaction));

            if (Utils.isEkasaInstalled(this)) {
                HemiEkasa.getInstance().sendAtCommand(this, "AT+QR_DISPLAY=0,"+ qrData +"\r\n");
                HemiEkasa.getInstance().sendAtCommand(this, "AT+STR_DISPLAY=0,32," + stringToDisplay + "\r\n");
            } else {
                hemi.sendText("AT+QR_DISPLAY=0,"+ qrData +"\r\n");
                hemi.sendText("AT+STR_DISPLAY=0,32," + stringToDisplay + "\r\n");
            }

            // QR code
            int qrCodeDimension = Utils.calculateQrSize(this);
            Bitmap qrCode = Utils.encodeAsBitmap(qrData, qrCodeDimension, qrCodeDimension);
            runOnUiThread(() -> {
                imageviewQr.setImageBitmap(qrCode);
                progressBarWait.setVisibility(View.GONE);
                textviewSubtitle.setText(R.string.Scan_qr_code);
                if (transaction.confirmationRequired) {
                    layoutTimeout.setVisibility(View.VISIBLE);
                }

                // Show QR on external presentation display
                String stringForExternalDisplay = String.format(Locale.US, "%.2f %s", transaction.amountInCents / 100.0, QrUtils.getCurrency(transaction));
                PresentationDisplay.getInstance().show(QrDisplayActivity.this, stringForExternalDisplay, qrCode, transaction.confirmationRequired);
            });

        } catch (Exception e) {
            processError(getString(R.string.Error_generating_qr, e.getMessage()));
        }
    }

    /**
     * Requests a new transaction ID from Kverkom API using keystore-based TLS client auth.
     *
     * I: authData/authPassword provided in Intent; environment determined by isTest().
     * P: Call API endpoint; on success parse transaction_id and created_at.
     * O: Generates QR via generateQrAndShow() and then waitForPayment() to receive confirmation.
     *
     * @param context Context for the API client
     */
    public void generateTransactionId(Context context) {
        try {
            String transactionUrl = isTest() ? "https://api-erp-i.kverkom.sk/api/v1/generateNewTransactionId" : "https://api-erp.kverkom.sk/api/v1/generateNewTransactionId"; // Test vs Prod
            String msgId = null;
            String payload = "";

            ApiClient apiClient = new ApiClient(context, transactionUrl, msgId, payload, auth.getKeystore(), authPassword.toCharArray());
            apiClient.generateNewTransactionIdAsync(new ApiClient.ApiCallback() {
                /**
                 * Parses successful response, stores created_at/transaction_id, builds QR data, and starts confirmation wait.
                 */
                @Override
                public void onSuccess(int code, String message, String headers) {
                    System.out.println("HTTP code: " + code + ", response: " + message + ", headers: " + headers);

                    try {
                        JSONObject jsonObject = new JSONObject(message);

                        transaction.createdAt = Utils.parseIsoDateToMillis(jsonObject.getString("created_at"));
                        transaction.transactionId = new JSONObject(message).getString("transaction_id");
                        System.out.println("Transaction ID: " + transaction.transactionId);
                        System.out.println("Created at   :  " + transaction.createdAt);

                        transaction.qrData = PaymentLink.create("payme.sk", transaction.version, transaction.iban, transaction.amountInCents, transaction.transactionId, transaction.creditorName, transaction.message);
                        generateQrAndShow(transaction.qrData);

                        waitForPayment(getApplicationContext(), transaction.transactionId);

                    } catch (Exception e) {
                        processError(getString(R.string.Error_reading_transaction_id, e.getMessage()));
                    }
                }

                /**
                 * Handles errors from API call and surfaces message to UI.
                 */
                @Override
                public void onFailure(Exception e) {
                    processError(getString(R.string.Error_reading_transaction_id, e.getMessage()));
                }
            });

        } catch (Exception e) {
            processError(getString(R.string.Error_getting_transaction_id, e.getMessage()));
        }
    }

    /**
     * Subscribes to Kverkom MQTT topic to receive a confirmation notification for the transaction.
     *
     * I: transactionId; auth keystore and password from Intent; environment chosen by isTest().
     * P: Connect MQTT TLS and subscribe to VATSK-<DIC>/POKLADNICA-<CODE>/<txId>.
     * O: On message, parse confirmation JSON, validate amount/currency and show success; on error/timeout, show message and disable OK.
     *
     * @param context   Context for the MQTT client
     * @param transactionId Unique identifier generated by Kverkom API
     */
    public void waitForPayment(Context context, String transactionId) {
        try {
            String topic = "VATSK-" + transaction.dic + "/POKLADNICA-" + auth.getCashRegisterCode() + "/" + transactionId;
            String mqttUrl = isTest() ? "ssl://mqtt-i.kverkom.sk:8883" : "ssl://mqtt.kverkom.sk:8883"; // Kverkom MQTT endpoints (test vs prod)
            mqttKeyStoreSubscriber = new MqttKeyStoreSubscriberAsync(
                    context,
                    mqttUrl,            // brokerUrl
                    auth.getKeystore(),                  // keystore bytes
                    authPassword.toCharArray(),     // heslo ku keystore
                    TIMEOUT_SECONDS,                           // timeout (sekundy)
                    true
            );

            mqttKeyStoreSubscriber.connectAndSubscribe(topic, 1, new MqttKeyStoreSubscriberAsync.MessageListener() {
                /**
                 * Callback for received confirmation message. Parses JSON and checks amount/currency; triggers success or error.
                 */
                @Override
                public void onMessage(String topic, String message, int qos) {
                    System.out.println("Received message on topic " + topic + ": " + message + " (qos=" + qos + ")");

                    // Store the raw confirmation data
                    transaction.confirmationData = message;
                    
                    // Parse JSON message
                    try {
                        JSONObject jsonObject = new JSONObject(message);
                        
                        // Extract required fields
                        String transactionStatus = jsonObject.getString("transactionStatus");
                        String endToEndId = jsonObject.getString("endToEndId");
                        String dataIntegrityHash = jsonObject.getString("dataIntegrityHash");
                        
                        // Extract transaction amount from nested object
                        JSONObject transactionAmount = jsonObject.getJSONObject("transactionAmount");
                        String amount = transactionAmount.getString("amount");
                        String currency = transactionAmount.getString("currency");
                        
                        
                        // Log extracted data for debugging
                        System.out.println("Payment details - Status: " + transactionStatus + 
                                         ", EndToEndId: " + endToEndId + 
                                         ", Amount: " + amount + " " + currency + 
                                         ", Hash: " + dataIntegrityHash);
                        
                        // Verify the amount received matches what we expect
                        if (transaction.amountInCents != Math.round(Double.parseDouble(amount) * 100) || !"EUR".equals(currency)) {
                            
                            String expectedAmount = String.format(Locale.US, "%.2f", transaction.amountInCents / 100.0);
                            processError(getString(R.string.Amount_mismatch, expectedAmount, "EUR", amount, currency));
                            return;
                        }
                        
                        showSuccess();
                            
                    } catch (JSONException e) {
                        // Fallback for non-JSON messages or parsing errors
                        processError(getString(R.string.Invalid_response, e.getMessage()));
                    }
                }

                /**
                 * Timeout handler. Informs user and disables OK.
                 */
                @Override
                public void onTimeout(long seconds) {
                    processError(getString(R.string.Timeout));
                }

                /**
                 * Error handler for MQTT or processing errors.
                 */
                @Override
                public void onError(Exception e) {
                    processError(getString(R.string.Error_waiting_for_notification, e.getMessage()));
                }

                @Override public void onConnected() {
                    startProgressTimeout();

                    System.out.println("MQTT connected");
                }

                @Override
                public void onDisconnected() {
                    System.out.println("MQTT disconnected");
                }
            });

        } catch (Exception e) {
            processError(getString(R.string.Error_waiting_for_notification, e.getMessage()));
        }
    }

    /**
     * Simulates a payment of the transaction (hidden long-press on QR).
     *
     * I: transactionId, amountInCents, iban and auth keystore/password.
     * P: In the test environment, builds payload for simulation and sends it to the simulation endpoint.
     * O: Always returns true so the long click is consumed; the result is only logged.
     *
     * @param context       Any context
     * @param transactionId ID of the existing transaction
     * @param amountInCents Amount in EUR cents (e.g., 100 = 1 EUR)
     * @param iban          Creditor IBAN
     * @return always true
     */
    public boolean simulatePayment(Context context, String transactionId, long amountInCents, String iban) {
        String url = null;
        try {
            if (!isTest()) {
                return true;
            }
            url = "https://api-banka-i.kverkom.sk/api/v1/payments";

            double amountEUR = amountInCents / 100.0d;
            String payload = KverkomUtils.createPayloadForPaymentSimulation(iban, String.format(Locale.US, "%.2f", amountEUR), "EUR", transactionId);
            String msgId = UUID.randomUUID().toString(); // Random requestId for API call

            ApiClient apiClient = new ApiClient(context, url, msgId, payload, auth.getKeystore(), authPassword.toCharArray());
            apiClient.generateNewTransactionIdAsync(new ApiClient.ApiCallback() {
                /**
                 * Treat a 200 OK as successful simulation.
                 */
                @Override
                public void onSuccess(int code, String message, String headers) {
                    System.out.println("HTTP code: " + code + ", response: " + message + ", headers: " + headers);

                    if (code == 200) {
                        System.out.println("Payment simulated successfully.");
                    } else {
                        System.out.println("Failed to simulate payment.");
                    }
                }

                /**
                 * Prints error; receiver will continue waiting for confirmation until timeout.
                 */
                @Override
                public void onFailure(Exception e) {
                    System.out.println(e.getMessage());
                }
            });

            return true;

        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return true;
    }

    /**
     * Returns true if the current DIC or identity ICO belong to the test environment list.
     *
     * I: transaction.dic and identity.getIco().
     * P: Compare against known test values.
     * O: Boolean flag; selects test or prod API endpoints.
     *
     * @return true if test environment
     */
    private boolean isTest() {
        return "0987654321".equals(transaction.dic) || "1234567890".equals(transaction.dic) ||  "1122334455".equals(transaction.dic) || "76543210".equals(identity.getIco());
    }

    /**
     * Starts a simple seconds-based progress animation used while waiting for backend confirmation.
     * Uses a Handler posting a Runnable every second until TIMEOUT_SECONDS is reached.
     */
    private void startProgressTimeout() {
        progressBarTimeout.setMax(TIMEOUT_SECONDS);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (progressStatus < TIMEOUT_SECONDS) {
                    progressStatus++;
                    progressBarTimeout.setProgress(progressStatus);
                    handler.postDelayed(this, 1000); // každou sekundu
                    PresentationDisplay.getInstance().setProgress(TIMEOUT_SECONDS, progressStatus);
                } else {
                    handler.removeCallbacks(this); // stop
                }
            }
        }, 1000);
    }

    /**
     * Stops the timeout progress animation by moving to completion state.
     */
    private void stopProgressTimeout() {
        progressStatus = TIMEOUT_SECONDS;
    }

    /**
     * Handles successful payment: asks hub to show success, plays sound, then closes with RESULT_OK.
     */
    private void showSuccess() {
        new Thread(() -> {
            // První část na hlavním vlákně
            runOnUiThread(() -> {
                if (Utils.isEkasaInstalled(QrDisplayActivity.this)) {
                    HemiEkasa.getInstance().sendAtCommand(QrDisplayActivity.this, "AT+PIC_DISPLAY=9999,2\r\n");
                } else {
                    hemi.sendText("AT+PIC_DISPLAY=9999,2\r\n");
                }
                Sounds.beep1();

                // Základní jednoduché callbacky pro zobrazení stavu
                imageviewQr.setImageResource(R.drawable.check_circle_green);
                textviewSubtitle.setText(R.string.Payment_confirmed);
                layoutTimeout.setVisibility(View.INVISIBLE);
            });

            // Počkej 1500 ms (blokující, ale v background vlákně)
            Utils.sleep(1500);

            // Finish with RESULT_OK
            processDone(RESULT_OK);
        }).start();
    }

    /**
     * Displays an error state and disables confirmation.
     *
     * I: Error message string.
     * P: Updates UI icons, messages and disables the OK button.
     * O: Remains on screen; user may cancel to finish with result.
     *
     * @param error Error message
     */
    private void processError(String error) {
        transaction.errorText = error;

        runOnUiThread(() -> {
            if (Utils.isEkasaInstalled(QrDisplayActivity.this)) {
                HemiEkasa.getInstance().sendAtCommand(QrDisplayActivity.this, "AT+PIC_DISPLAY=9999,1\r\n");
            } else {
                hemi.sendText("AT+PIC_DISPLAY=9999,1\r\n");
            }
            Sounds.beep2();
            progressBarWait.setVisibility(View.GONE);
            imageviewQr.setImageResource(R.drawable.error_circle_red);
            textviewSubtitle.setText(error);
            layoutTimeout.setVisibility(View.INVISIBLE);

            buttonOk.setEnabled(false);
            buttonOk.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#c0c0c0")));
        });
    }

    /**
     * Finalizes activity: timestamps entity, persists to DB, optionally prints, closes hub screen and returns result.
     *
     * I: Current transaction plus confirmation/error state.
     * P: Store to database (unless running as Ekasa AAR), print a receipt for unconfirmed confirmation transactions; reset hub display and unbind; set result Intent extras.
     * O: Ends activity with the given result code (RESULT_OK or RESULT_CANCELED).
     *
     * @param result RESULT_OK if paid/confirmed, RESULT_CANCELED otherwise
     */
    private void processDone(int result) {
        if (isDone.getAndSet(true)) {
            return; // already done from the other thread (OK, cancel or the confirmation)
        }
        transaction.doneAt = System.currentTimeMillis();
        transaction.status = (result == RESULT_OK) ? 1 : 0;

        if (mqttKeyStoreSubscriber != null) {
            mqttKeyStoreSubscriber.disconnect();
        }

        if (Utils.isEkasaInstalled(this)) {
            HemiEkasa.getInstance().sendAtCommand(QrDisplayActivity.this, "AT+PIC_DISPLAY=9999,0\r\n");
            HemiEkasa.getInstance().unbind(this);
        } else {
            hemi.sendText("AT+PIC_DISPLAY=9999,0\r\n");
        }

        // Close USB connection with buffering
        if (hemi != null) {
            hemi.closeAfterWrites();
        }

        if (!isEkasaAAR) {
            // Persist to local DB unless Ekasa AAR flow is used
            DataHelper.storeTransactionToDatabase(this, transaction);
        }

        if (result != RESULT_OK && transaction.confirmationRequired && transaction.transactionId != null) {
            DataHelper.sendPrintBroadcast(QrDisplayActivity.this, QrUtils.generatePrintReceipt(31, transaction), transaction);
        }

        PresentationDisplay.getInstance().hide();

        Intent returnIntent = new Intent();
        DataHelper.setIntentData(returnIntent, transaction);
        setResult(result, returnIntent);
        finish();
        overridePendingTransition(0, 0);
    }
}

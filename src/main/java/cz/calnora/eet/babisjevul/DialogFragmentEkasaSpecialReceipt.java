/*
 * Builds a dialog for entering special eKasa receipts (cash deposit or withdrawal, invoice payment
 * typed in, scanned from a QR code or reversed as a storno, paragon registration, customer
 * identification or location) and hands the entered values to the hosting activity. onCreateDialog
 * inflates one shared layout, hides the sections the chosen type does not use, and attaches a
 * single TextWatcher that re-validates the whole form on every edit and enables or disables OK.
 * Scanner and cash-device activities are started from onCreateDialog, and their results come back
 * through onActivityResult into the amount and invoice fields, which triggers validation again.
 * onStart forces a first validation once the dialog and its OK button exist.
 */
package cz.calnora.eet.babisjevul;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import cz.calnora.DeviceCashmatic;
import cz.calnora.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import sk.meldelor.ekasa.datamessages.IdentityData;
import sk.meldelor.ekasa.datamessages.MessageCreator;

public class DialogFragmentEkasaSpecialReceipt extends DialogFragment
{
	/**
	 * The hosting activity must implement this, because the OK handler casts getActivity() to it.
	 * It is called once per OK press with every field; location values for radio modes that are
	 * not selected arrive as null.
	 */
	public interface EkasaSpecialDialogListener
	{
		void onClickOkEkasaSpecialReceipt(int receiptType, String amount, String note, String invoiceNumber, String paragonNumber, long issueTimestamp, String customerId, String customerIdType, String cadastralUnit, String parcelNumber, String axisX, String axisY, String location);
	}

	/**
	 * Kept as fields rather than locals because onStart, onActivityResult and processScannerResult
	 * write to them after onCreateDialog has returned.
	 */
	private EditText editAmount;
	private EditText editInvoiceNumber;
	/**
	 * Read from the arguments in onCreateDialog; onActivityResult later uses it to choose between
	 * the inserted and dispensed extras.
	 */
	private int receiptType;

	/**
	 * Type codes passed to newInstance; each one selects a title, the visible sections and a
	 * validation rule in onCreateDialog.
	 */
	public static final int TYPE_DEPOSIT = 0;
    public static final int TYPE_WITHDRAW = 1;				
	public static final int TYPE_INVOICE = 2;
	public static final int TYPE_INVOICE_QR = 3;
	public static final int TYPE_PARAGON = 4;
	public static final int TYPE_PARAGON_INVOICE = 5;
	public static final int TYPE_CUSTOMER = 6;
	public static final int TYPE_LOCATION = 7;

	/**
	 * Puts the type and, for a storno, the original receipt as JSON into the arguments bundle so
	 * both survive fragment recreation; a null receipt opens a normal, non-storno dialog.
	 */
	public static DialogFragmentEkasaSpecialReceipt newInstance(int receiptType, Receipt receipt)
	{
		DialogFragmentEkasaSpecialReceipt frag = new DialogFragmentEkasaSpecialReceipt();
		Bundle args = new Bundle();
		args.putInt("receiptType", receiptType);
		args.putString("receipt", receipt != null ? receipt.getReceiptAsJsonString() : null); // when opening storno receipt dialog, pass the original receipt
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		this.receiptType = getArguments().getInt("receiptType");
		String receiptJson = getArguments().getString("receipt");
		// Only a storno call passes a receipt, so non-null JSON is the storno marker; it drives
		// the prefill below and the invoice title suffix.
		boolean isStornoInvoice = receiptJson != null;
		
		// The scan result returns to this fragment's onActivityResult under REQUEST_CODE_SCANNER
		// and is parsed by processScannerResult.
		if (receiptType == TYPE_INVOICE_QR && savedInstanceState == null) // don't open the scanner again on activity recreation
			startActivityForResult(new Intent(getContext(), ActivityBarcodeScanner.class), REQUEST_CODE_SCANNER);
		
		// Inflated without a parent because the AlertDialog built below hosts the view.
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_ekasa_special_receipt, null);
		View viewAmount = view.findViewById(R.id.linearLayout_amount);
		View viewCustomerId = view.findViewById(R.id.linearLayout_customerId);
		View viewInvoiceNumber = view.findViewById(R.id.linearLayout_invoiceNumber);
        View viewParagonNumber = view.findViewById(R.id.linearLayout_paragonNumber);
        View viewLocation = view.findViewById(R.id.linearLayout_location);
        editAmount = view.findViewById(R.id.editText_amount);
		EditText editNote = view.findViewById(R.id.editText_comment);
		editInvoiceNumber = view.findViewById(R.id.editText_invoiceNumber);
		EditText editParagonNumber = view.findViewById(R.id.editText_paragonNumber);
		EditText editIssueDate = view.findViewById(R.id.editText_issueDate);
		EditText editIssueTime = view.findViewById(R.id.editText_issueTime);
		EditText editCustomerId = view.findViewById(R.id.editText_customerId);
		EditText editCadastralUnit = view.findViewById(R.id.editText_municipality);
		EditText editParcelNumber = view.findViewById(R.id.editText_streetName);
		EditText editAxisX = view.findViewById(R.id.editText_axisX);
		EditText editAxisY = view.findViewById(R.id.editText_axisY);
		EditText editLocation = view.findViewById(R.id.editText_locationOther);
        RadioButton rbIco = view.findViewById(R.id.radioButton_ico);
        RadioButton rbDic = view.findViewById(R.id.radioButton_dic);
        RadioButton rbIcDph = view.findViewById(R.id.radioButton_icDph);
        RadioButton rbIne = view.findViewById(R.id.radioButton_ine);
        RadioButton rbAddress = view.findViewById(R.id.radioButton_address);
        RadioButton rbGps = view.findViewById(R.id.radioButton_gps);
        RadioButton rbLocationOther = view.findViewById(R.id.radioButton_other);

        // when opening storno receipt dialog, prefill and lock amount and invoice number
        if (savedInstanceState == null && isStornoInvoice)
		{
			// The storno amount is the original sum minus its rounding, negated; for example, a
			// sum of 12.35 with rounding 0.05 gives 12.30, shown as minus 12.30 with two decimals.
			Receipt receipt = new Receipt(receiptJson);
			double originalAmount = receipt.getSum() - receipt.getRounding();
			editAmount.setText(DataHelper.formatNumber(-originalAmount, 2));
			editAmount.setEnabled(false);
			editInvoiceNumber.setText(receipt.getInvoiceNumber());
			editInvoiceNumber.setEnabled(false);
		}

		// Each of the three location radio buttons enables only its own fields and disables the
		// rest. The listeners act only when isChecked is true, so unchecking a button changes
		// nothing by itself.
		rbAddress.setOnCheckedChangeListener((buttonView, isChecked) ->
		{
            if (isChecked)
            {
                editCadastralUnit.setEnabled(true);
                editParcelNumber.setEnabled(true);
                editAxisX.setEnabled(false);
				editAxisY.setEnabled(false);
				editLocation.setEnabled(false);
            }
		});

		rbGps.setOnCheckedChangeListener((buttonView, isChecked) ->
		{
			if (isChecked)
            {
                editCadastralUnit.setEnabled(false);
				editParcelNumber.setEnabled(false);
				editAxisX.setEnabled(true);
				editAxisY.setEnabled(true);
				editLocation.setEnabled(false);
            }
		});

		rbLocationOther.setOnCheckedChangeListener((buttonView, isChecked) ->
		{
			if (isChecked)
            {
                editCadastralUnit.setEnabled(false);
				editParcelNumber.setEnabled(false);
				editAxisX.setEnabled(false);
				editAxisY.setEnabled(false);
				editLocation.setEnabled(true);
            }
		});

		// Checking GPS and then address runs both listeners in that order, so the starting state
		// has the address fields enabled and the GPS and other-location fields disabled.
		rbGps.setChecked(true);
		rbAddress.setChecked(true);

        // click on date / time editation views

        editIssueDate.setOnClickListener(v -> showDatePicker(editIssueDate, editIssueTime));
        // Both click and focus open the picker, so a first tap that only moves focus into the
        // field still shows it.
        editIssueDate.setOnFocusChangeListener((view1, hasFocus) -> { if (hasFocus) showDatePicker(editIssueDate, editIssueTime); });
        editIssueTime.setOnClickListener(v -> showTimePicker(editIssueDate, editIssueTime));
        editIssueTime.setOnFocusChangeListener((view1, hasFocus) -> { if (hasFocus) showTimePicker(editIssueDate, editIssueTime); });

        // customize widgets

        String dialogTitle = null;
		// Each case hides the sections its type does not use; checkValues below validates the same
		// fields per type, so the two switches must be changed together.
		switch (receiptType)
		{
			case TYPE_DEPOSIT:
				dialogTitle = getString(R.string.Deposit) + " " + EkasaUtils.getCurrency();
                // The allowed characters exclude a minus sign, so deposit and withdrawal amounts
                // cannot be typed as negative.
                editAmount.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
                viewCustomerId.setVisibility(View.GONE);
                viewInvoiceNumber.setVisibility(View.GONE);
                viewParagonNumber.setVisibility(View.GONE);
                viewLocation.setVisibility(View.GONE);
                // With a cash device configured, its activity starts at once, and the counted
                // amount is written into the amount field by onActivityResult.
                if (Configuration.isCashmatic(getContext()))
                	startCashmatic(getContext(), DeviceCashmatic.ACTION_DEPOSIT);
				break;
                
            case TYPE_WITHDRAW:
                dialogTitle = getString(R.string.Withdraw) + " " + EkasaUtils.getCurrency();
                editAmount.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
                viewCustomerId.setVisibility(View.GONE);
                viewInvoiceNumber.setVisibility(View.GONE);
                viewParagonNumber.setVisibility(View.GONE);
                viewLocation.setVisibility(View.GONE);
                if (Configuration.isCashmatic(getContext()))
                	startCashmatic(getContext(), DeviceCashmatic.ACTION_WITHDRAW);
                break;
            
			case TYPE_INVOICE:
				dialogTitle = getString(R.string.Payment_invoice) + (isStornoInvoice ? " - " + getString(R.string.Storno) : "");
				viewParagonNumber.setVisibility(View.GONE);
				viewCustomerId.setVisibility(View.GONE);
				viewLocation.setVisibility(View.GONE);
				break;
			case TYPE_INVOICE_QR:
				dialogTitle = getString(R.string.Payment_invoice_QR);
				viewParagonNumber.setVisibility(View.GONE);
				viewCustomerId.setVisibility(View.GONE);
				viewLocation.setVisibility(View.GONE);
				break;
			case TYPE_PARAGON:
				dialogTitle = getString(R.string.Register_paragon);
				viewAmount.setVisibility(View.GONE);
				viewCustomerId.setVisibility(View.GONE);
				viewInvoiceNumber.setVisibility(View.GONE);
				viewLocation.setVisibility(View.GONE);
				break;
			case TYPE_PARAGON_INVOICE:
				dialogTitle = getString(R.string.Register_paragon_invoice);
				viewCustomerId.setVisibility(View.GONE);
				viewLocation.setVisibility(View.GONE);
				break;
			case TYPE_CUSTOMER:
				dialogTitle = getString(R.string.Customer_identification);
				viewAmount.setVisibility(View.GONE);
				viewInvoiceNumber.setVisibility(View.GONE);
				viewParagonNumber.setVisibility(View.GONE);
				viewLocation.setVisibility(View.GONE);
				break;
			case TYPE_LOCATION:
				dialogTitle = getString(R.string.Register_location);
				viewAmount.setVisibility(View.GONE);
				viewCustomerId.setVisibility(View.GONE);
				viewInvoiceNumber.setVisibility(View.GONE);
				viewParagonNumber.setVisibility(View.GONE);
				break;
		}

		AlertDialog dialog = new AlertDialog.Builder(getActivity())
			.setView(view)
			.setTitle(dialogTitle)
			.setPositiveButton(R.string.OK, (dialogInterface, i) ->
			{
				// Commas become dots, so the listener always gets a dot as the decimal separator,
				// the same form checkDouble parsed.
				String amount = editAmount.getText().toString().replace(',', '.');
				String note = editNote.getText().toString();
				String invoiceNumber = editInvoiceNumber.getText().toString();
				String paragonNumber = editParagonNumber.getText().toString();
				// The date and time texts are joined with one space before Utils.getDatetimeAsLong
				// converts them.
				long issueTimestamp = Utils.getDatetimeAsLong(editIssueDate.getText().toString() + " " + editIssueTime.getText().toString());
				String customerId = editCustomerId.getText().toString();
				// INE is the fallback whenever none of the other three buttons is checked.
				String customerIdType = rbIco.isChecked() ? "ICO" : rbDic.isChecked() ? "DIC" : rbIcDph.isChecked() ? "IC_DPH" : "INE";
				// Fields of the unselected location modes are sent as null, so only the chosen
				// mode carries values.
				String cadastralUnit = rbAddress.isChecked() ? editCadastralUnit.getText().toString() : null;
				String parcelNumber = rbAddress.isChecked() ? editParcelNumber.getText().toString() : null;
                String axisX = rbGps.isChecked() ? editAxisX.getText().toString() : null;
                String axisY = rbGps.isChecked() ? editAxisY.getText().toString() : null;
                String location = rbLocationOther.isChecked() ? editLocation.getText().toString() : null;
				((EkasaSpecialDialogListener)getActivity()).onClickOkEkasaSpecialReceipt(receiptType, amount, note, invoiceNumber, paragonNumber, issueTimestamp, customerId, customerIdType, cadastralUnit, parcelNumber, axisX, axisY, location);
			})
			.create();

		// validate values to prevent entering incorrect ones
		TextWatcher textWatcher = new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
			{}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
			{}

			@Override
			public void afterTextChanged(Editable editable)
			{
				// Runs after an edit to any watched field, so the OK state reflects the whole form
				// and not just the field that changed.
				boolean okButtonEnabled = checkValues();
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(okButtonEnabled);
			}

			// Returns whether the fields needed by receiptType are valid; a type that matches no
			// case falls to the final false.
			private boolean checkValues()
			{
				switch (receiptType)
				{
					case TYPE_DEPOSIT:
					case TYPE_WITHDRAW:
						// Bounds are minus and plus 10,000,000 inclusive; for deposit and
						// withdrawal the key listener already keeps the value non-negative.
						return checkDouble(editAmount, -10_000_000, +10_000_000);
					case TYPE_INVOICE:
					case TYPE_INVOICE_QR:
						return checkDouble(editAmount, -10_000_000, +10_000_000) && checkText(editInvoiceNumber, 50);
					case TYPE_PARAGON_INVOICE:
						// Paragon numbers must lie in 1 to 4,294,967,295, the unsigned 32-bit
						// range, and the issue date and time must both parse.
						return checkDouble(editAmount, -10_000_000, +10_000_000) && checkText(editInvoiceNumber, 50) && checkLong(editParagonNumber, 1, 4_294_967_295L) && checkDate(editIssueDate) && checkTime(editIssueTime);
					case TYPE_PARAGON:
						return checkLong(editParagonNumber, 1, 4_294_967_295L) && checkDate(editIssueDate) && checkTime(editIssueTime);
					case TYPE_CUSTOMER:
						// Expected id formats per button: 8 digits, 10 digits, SK followed by 10
						// digits, or 1 to 50 letters and digits.
						if (rbIco.isChecked())
							return checkText(editCustomerId, "[0-9]{8}");
						else if (rbDic.isChecked())
							return checkText(editCustomerId, "[0-9]{10}");
						else if (rbIcDph.isChecked())
							return checkText(editCustomerId, "SK[0-9]{10}");
						else if (rbIne.isChecked())
							return checkText(editCustomerId, "[0-9a-zA-Z]{1,50}");
					case TYPE_LOCATION:
						// Only the fields of the checked location mode are validated, each
						// non-empty and shorter than its limit.
						if (rbAddress.isChecked())
							return checkText(editCadastralUnit, 100) && checkText(editParcelNumber, 100);
						else if (rbGps.isChecked())
							return checkText(editAxisX, 20) && checkText(editAxisY, 20);
						else if (rbLocationOther.isChecked())
							return checkText(editLocation, 255);
				}
				return false;
			}
		};
		// One watcher is attached to every input, including fields hidden for the current type,
		// because checkValues decides which ones count.
		editAmount.addTextChangedListener(textWatcher);
		editInvoiceNumber.addTextChangedListener(textWatcher);
		editCustomerId.addTextChangedListener(textWatcher);
		editCadastralUnit.addTextChangedListener(textWatcher);
		editParcelNumber.addTextChangedListener(textWatcher);
		editAxisX.addTextChangedListener(textWatcher);
		editAxisY.addTextChangedListener(textWatcher);
		editLocation.addTextChangedListener(textWatcher);
		editIssueDate.addTextChangedListener(textWatcher);
        editIssueTime.addTextChangedListener(textWatcher);
        editParagonNumber.addTextChangedListener(textWatcher);

        return dialog;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// By onStart the dialog has been shown, so the watcher's getButton call finds the OK
		// button; setting the same text fires afterTextChanged without changing the value.
		editAmount.setText(editAmount.getText()); // trigger validation to set the OK button state
	}

	private void showDatePicker(EditText editIssueDate, EditText editIssueTime)
	{																			 
		// Starts from the current time; if the field holds a parsable dd.MM.yyyy date, the picker
		// opens on that date instead.
		Calendar cal = Calendar.getInstance();
		try
		{
			cal.setTime(new SimpleDateFormat("dd.MM.yyyy").parse(editIssueDate.getText().toString()));
		}
		catch (Exception ignore) {}
		
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);
		
		new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener()
		{
			@Override
			public void onDateSet(DatePicker datePicker, int y, int m, int d)
			{
				// The picker's month is zero-based, hence plus one; the result is not zero-padded,
				// for example 5.3 followed by the year, which the lenient dd.MM.yyyy parse in
				// checkDate still accepts.
				String date = d + "." + (m + 1) + "." + y;
				editIssueDate.setText(date);
				editIssueDate.selectAll();
				// An empty time gets the hour from cal plus :00; if a date was parsed above, cal
				// sits at midnight and this gives 0:00, otherwise it gives the current hour.
				if (editIssueTime.getText().toString().isEmpty())
				{
					String time = cal.get(Calendar.HOUR_OF_DAY) + ":00";
					editIssueTime.setText(time);
				}
			}
		}, year, month, day).show();
	}

	private void showTimePicker(EditText editIssueDate, EditText editIssueTime)
	{
		Calendar cal = Calendar.getInstance();
		try
		{
			// A parsable time opens the picker on that time; otherwise it opens on the current
			// time.
			cal.setTime(new SimpleDateFormat("H:mm").parse(editIssueTime.getText().toString()));
		}
		catch (Exception ignore) {}
		
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		
		new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener()
		{
			@Override
			public void onTimeSet(TimePicker timePicker, int h, int m)
			{
				// Minutes are padded to two digits, so hour 9 and minute 5 become 9:05.
				String time = String.format("%d:%02d", h, m);
				editIssueTime.setText(time);
				editIssueTime.selectAll();
				// When the date is still empty, it is filled from cal in the same unpadded
				// day.month.year form that showDatePicker writes.
				if (editIssueDate.getText().toString().isEmpty())
				{
					String date = cal.get(Calendar.DAY_OF_MONTH) + "." + (cal.get(Calendar.MONTH) + 1) + "." + cal.get(Calendar.YEAR);
					editIssueDate.setText(date);
				}
			}
			}, hour, minute, true).show();
	}

	/**
	 * Request codes that tell apart the two activities this fragment starts for a result.
	 */
	static int REQUEST_CODE_SCANNER = 1;
	static int REQUEST_CODE_CASHMATIC = 2;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// user returned from barcode scanner or cashmatic
		
		if (intent == null)
			return;
		
		if (requestCode == REQUEST_CODE_SCANNER)
		{
			String code = intent.getStringExtra("code");
			processScannerResult(code);
		}
		else if (requestCode == REQUEST_CODE_CASHMATIC)
		{
            // A deposit reads the inserted amount and any other type reads the dispensed one, each
            // defaulting to 0 when the extra is absent.
            double cashAmount = receiptType == TYPE_DEPOSIT ? intent.getDoubleExtra("inserted", 0) : intent.getDoubleExtra("dispensed", 0);
			String s = DataHelper.formatNumber(cashAmount, 2);
			// Setting the text fires the watcher, which updates the OK button for the new amount.
			editAmount.setText(s);
		}
	}
	
	private void processScannerResult(String code)
	{
		// example: 12345678 ABC/00/00001 100,00
		// ico + " " + invoice number + " " + amount
		try
		{
			// The example splits into the ICO, invoice number and amount as parts 0, 1 and 2;
			// fewer parts or a null code throw and are swallowed below.
			String[] parts = code.split(" ");
				
			String ico = parts[0];
			// The scanned ICO is compared with the one read from the identity stored under
			// xmlIdentity in the default preferences.
			String certificate = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("xmlIdentity", "");
			String icoFromCertificate = new IdentityData(certificate).getIco();
		
			// A mismatch shows a warning whose OK closes this dialog, and it fills in nothing.
			if (!ico.equals(icoFromCertificate))
			{
				showWarningAndDismiss(ico);
			}
			else
			{
				String invoiceNumber = parts[1];
				editInvoiceNumber.setText(invoiceNumber);
				// Locked so the scanned invoice number cannot be edited; the amount stays
				// editable.
				editInvoiceNumber.setEnabled(false);
				String amount = parts[2];
				editAmount.setText(amount);
			}
		}
		catch (Exception e) {} // ignore errors, keeping inputs empty
	}

	/**
	 * The dismiss runs only when the user confirms the warning, and it closes the whole special
	 * receipt dialog.
	 */
	private void showWarningAndDismiss(String ico)
	{
		new AlertDialog.Builder(getContext())
			.setTitle(R.string.Warning)
			.setMessage(ico + " - " + getString(R.string.ICO_does_not_match))
			.setPositiveButton(R.string.OK, (dialogInterface, i) -> dismiss())
			.create()
			.show();
	}
	
	/**
	 * Needs non-empty text shorter than maxLength whose characters pass MessageCreator.checkChars
	 * with a result of 0; with a limit of 50, texts of 1 to 49 characters can pass.
	 */
	private boolean checkText(EditText editText, int maxLength)
	{
		String s = editText.getText().toString();
		return s.length() > 0 && s.length() < maxLength && MessageCreator.checkChars(s) == 0;
	}

	/**
	 * String.matches needs the whole text to match, so surrounding spaces or extra characters
	 * fail.
	 */
	private boolean checkText(EditText editText, String regex)
	{
		String s = editText.getText().toString();
		return s.matches(regex);
	}

	/**
	 * Only whether the text parses is checked; the parsed value is discarded.
	 */
	private boolean checkDate(EditText editText)
	{
		try
		{
			String s = editText.getText().toString();
			new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).parse(s);
			return true;
		}
		catch (Exception e) { return false; }
	}

	/**
	 * Only whether the text parses is checked; the parsed value is discarded.
	 */
	private boolean checkTime(EditText editText)
	{
		try
		{
			String s = editText.getText().toString();
			new SimpleDateFormat("h:mm", Locale.getDefault()).parse(s);
			return true;
		}
		catch (Exception e) { return false; }
	}
	
	/**
	 * Non-numeric, empty or out-of-range text makes parseLong throw, which counts as invalid.
	 */
	private boolean checkLong(EditText editText, long min, long max)
	{
		try
		{
			long n = Long.parseLong(editText.getText().toString());
			return n >= min && n <= max;
		}
		catch (Exception e) { return false; }
	}
	
	/**
	 * Accepts a comma or a dot as the decimal separator; empty or unparsable text throws and
	 * counts as invalid.
	 */
	private boolean checkDouble(EditText editText, double min, double max)
	{
		try
		{
			double n = Double.parseDouble(editText.getText().toString().replace(',', '.'));
			return n >= min && n <= max;
		}
		catch (Exception e) { return false; }
	}

	/**
	 * The device activity receives the action and the currency, and its result returns under
	 * REQUEST_CODE_CASHMATIC to onActivityResult.
	 */
	private void startCashmatic(Context context, int action)
	{
		Intent deviceIntent = new Intent(context, ActivityCashmatic.class);
		deviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // probably not needed
		deviceIntent.putExtra("action", action);
		deviceIntent.putExtra("currency", EkasaUtils.getCurrency());
		deviceIntent.setFlags(0);
		startActivityForResult(deviceIntent, REQUEST_CODE_CASHMATIC);
	}
}

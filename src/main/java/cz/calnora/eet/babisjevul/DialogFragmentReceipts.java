/*
 * Shows a swipeable pager of receipts that opens at a given position, and every button acts on
 * whichever receipt is currently on screen. onPageSelected keeps the shared receipt field in step
 * with the pager and enables or relabels the buttons for that receipt. onClick sends each button
 * to its action: print, save, share, storno, resend, backoffice or SAM4S. Print and storno may
 * first ask for a PIN; the PIN dialog is tagged "print" or "storno", and onPinOk uses that tag to
 * pick the action. The host activity must be an ActivityReceipts, because both the pager adapter
 * and onPageSelected cast getActivity() to it.
 */
package cz.calnora.eet.babisjevul;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cz.calnora.AndroidPrinter;
import cz.calnora.PdfCreator;
import cz.calnora.Utils;

import java.util.ArrayList;
import java.util.List;

public class DialogFragmentReceipts
        extends DialogFragment
        implements ViewPager.OnPageChangeListener,
        View.OnClickListener,               // Reakce na tlačítka
        DialogFragmentPin.PinDialogListener {

    /**
     * The receipt on the current page. onPageSelected assigns it and every button handler reads
     * it, so it stays null until the first onPageSelected call at the end of onCreateView.
     */
    private Receipt receipt;
    private Button  buttonResend;
    private Button  buttonStorno;
    private Button  buttonRepair;
    private Button  buttonSam4s;

    /**
     * The start position is kept in the arguments under "pos" so that it survives fragment
     * re-creation; onCreateView reads it back.
     */
    public static DialogFragmentReceipts newInstance(int pos) {
        DialogFragmentReceipts dialogFragment = new DialogFragmentReceipts();
        Bundle bundle = new Bundle();
        bundle.putInt("pos", pos);
        dialogFragment.setArguments(bundle);
        dialogFragment.setStyle(STYLE_NO_TITLE, 0);
        return dialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_receipt, container);
        Button buttonPrint    = view.findViewById(R.id.button_print);          buttonPrint   .setOnClickListener(this);
        Button buttonSave     = view.findViewById(R.id.button_save);           buttonSave    .setOnClickListener(this);
        Button buttonShare    = view.findViewById(R.id.button_sharePdf);       buttonShare   .setOnClickListener(this);
        Button buttonShareTxt = view.findViewById(R.id.button_shareTxt);       buttonShareTxt.setOnClickListener(this);
        Button buttonBackoffice = view.findViewById(R.id.button_backoffice);        buttonBackoffice.setOnClickListener(this);
        // The backoffice button appears only when backoffice is enabled in the configuration.
        buttonBackoffice.setVisibility(Configuration.isBackoffice(getContext()) ? View.VISIBLE : View.GONE);
        buttonStorno          = view.findViewById(R.id.button_storno);         buttonStorno  .setOnClickListener(this);  // Storno
        buttonResend          = view.findViewById(R.id.button_resend);         buttonResend  .setOnClickListener(this);
        buttonRepair          = view.findViewById(R.id.button_repair);         buttonRepair  .setOnClickListener(this);  // Opravit
        buttonRepair.setVisibility(View.GONE); // Opravit je zatím schovanou vývojovou funkcí
        buttonSam4s = view.findViewById(R.id.button_sam4s);  buttonSam4s.setOnClickListener(this); // SAM4S
        // The SAM4S button appears if any one of the three SAM4S options (show QR, send via
        // Bluetooth, send via USB) is on.
        buttonSam4s.setVisibility(Configuration.isSam4sShowQr(getContext()) |Configuration.isSam4sSendViaBt(getContext())   | Configuration.isSam4sSendViaUsb(getContext()) ? View.VISIBLE : View.GONE);

        ViewPager viewPager = view.findViewById(R.id.viewPager_receipts);
        // Uses the child fragment manager because the receipt pages are nested inside this dialog
        // fragment.
        viewPager.setAdapter(new ReceiptAdapter(getChildFragmentManager()));
        int pos = getArguments().getInt("pos");
        viewPager.addOnPageChangeListener(this);
        viewPager.setCurrentItem(pos);
        // Called explicitly so the receipt field and the button states are set even when
        // setCurrentItem fires no selection event, for example when the start position is 0 and
        // the pager is already there.
        onPageSelected(viewPager.getCurrentItem());
        return view;
    }

    // =============================================================================================
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_print:
                checkPinAndPrint();
                break;

            case R.id.button_save:
                // Renders the receipt text as the configuration dictates, then writes it to a
                // file.
                String string = ReceiptHelper.getReceiptPrintByConfig(getActivity(), receipt);
                saveAsTxt(receipt, string);
                break;

            case R.id.button_sharePdf:
                // The share title is the localized receipt label followed by the receipt's date
                // and time.
                String title = getActivity().getString(R.string.EET_receipt) + " " + Receipt.getDatetimeAsString(receipt.getDatetime());
                String msg   = getActivity().getString(R.string.Your_receipt_) + "\n\n" + Configuration.getReceiptFooter(getActivity());
                int fontSize = Configuration.getPdfFontSize(getActivity());
                String data  = ReceiptHelper.getReceiptPrintByConfig(getActivity(), receipt);
                Utils.sharePdf(getActivity(), title, msg, data, "uctenka.pdf", fontSize);
                break;
            case R.id.button_shareTxt:
                // Reuses the title and data variables declared in the previous case, since all
                // switch cases share one scope.
                title        = this.getString(R.string.EET_receipt) + " " + Receipt.getDatetimeAsString(receipt.getDatetime());
                data  = ReceiptHelper.getReceiptPrintByConfig(getActivity(), receipt);
                Utils.shareText(getActivity(), title, data);
                break;

            case R.id.button_storno:
                storno();          // Stornovaný paragon
                break;

            case R.id.button_resend:
                // The resend task takes a list, so the single current receipt is wrapped in one.
                List<Receipt> selectedReceipts = new ArrayList<>();  // Pole s vybranými paragony
                selectedReceipts.add(receipt);
                new EetResenderTask(getActivity(), selectedReceipts, buttonResend, false).execute();
                break;

            case R.id.button_repair:
                repairReceipt(receipt);
                break;

            case R.id.button_backoffice:
                // The receipt shown when the button was pressed, whatever is shown when the
                // background work runs.
                final Receipt chosen = receipt;
                new TaskLongOperation(getContext(), R.string.Backoffice) {
                    @Override protected String doInBackground(String... strings) {
                        try {
                            // Every outcome becomes a string: the backoffice reply, or the
                            // exception's message, or its toString() when the message is null.
                            return Backoffice.getInstance().trySendReceipt(DialogFragmentReceipts.this.getContext(), chosen);
                        } catch (Exception e) {
                            return e.getMessage() != null ? e.getMessage() : e.toString();
                        }
                    }
                }.execute();
                break;

            case R.id.button_sam4s:
                // SAM4S sending always runs first; the QR dialog is shown afterwards only if QR
                // display is configured.
                Sam4s.processSam4sSending(getContext(),receipt);
                if (Configuration.isSam4sShowQr(getContext())) {
                    String qrString=Sam4s.getReceiptAsBarcodeString(getContext(),receipt);
                    DialogFragmentQR.newInstance(qrString).show(getChildFragmentManager(), "showQR");
                }
                break;
            default:
                // Clicks from any other view are ignored.
                return;
        }
    }

    // =============================================================================================

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {
        // Looks the receipt up in the host activity by pager position, so the page and the field
        // always refer to the same receipt.
        receipt = ((ActivityReceipts) getActivity()).getReceiptByPosition(position);

        //jestli neobsahují fik (a nejde o typ 16 nebo 17), můžeme poslat znovu

        //ověřujeme jen pokud fik obsahuje 36 znaků a aplikace je Maďarská
        boolean mTeljesenSikeresZero = false;
        if(Configuration.IS_HU){
            mTeljesenSikeresZero = receipt.getFik()!=null && receipt.getFik().length()==36 && !"TELJESEN_SIKERES".equals(receipt.getStatus());
        }

        // Resend is allowed when the receipt has no FIK and its type is neither 16 nor 17, or when
        // the Hungarian check flag is set. For example, a type 0 receipt with an empty FIK enables
        // the button, while the same receipt with a FIK disables it unless that flag is true.
        buttonResend.setEnabled(((receipt.getFik() == null || receipt.getFik().isEmpty())
                && ( receipt.getType()!=16 && receipt.getType()!=17 ))
                || mTeljesenSikeresZero
        );

        //pokud maďarská účtenka ještě není TELJESEN_SIKERES, zobrazujeme "Ověřit"
        buttonResend.setText(mTeljesenSikeresZero ? R.string.Verify : R.string.Resend);

        // Storno applies only to uncanceled type 0 receipts; the hidden repair button follows the
        // same rule.
        buttonStorno.setEnabled(receipt.getType() == 0 && !receipt.isCanceled());
        buttonRepair.setEnabled(receipt.getType() == 0 && !receipt.isCanceled()); // Vývojové
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    // =============================================================================================
    void print(Receipt receipt, String string) {

        // qr data
        String data = ReceiptHelper.getQrDataByLicense(getActivity(), true, receipt);

        // The Epson print path always runs, with QR data; the Android print service is used in
        // addition only when configured.
        ReceiptHelper.printViaEpson(getActivity(), string, true, data);

        // Android print service
        if (Configuration.isPrintManager(getActivity())) {
            // The PDF always goes to one fixed path in external storage, so each print overwrites
            // the previous file.
            final String path = Environment.getExternalStorageDirectory() + "/uctenka.pdf";
            // The logo is kept Base64-encoded in the configuration and is decoded to raw bytes for
            // the PDF.
            final byte[] logo = Base64.decode(Configuration.getLogo(getActivity()), Base64.DEFAULT);
            final int lineLength = Configuration.getLineLength(getActivity());
            final int fontSize = Configuration.getPdfFontSize(getActivity());
            new PdfCreator().createFile(path, string, true, logo, lineLength, fontSize);
            final String name = "uctenka_" + Utils.getFileTimestamp(receipt.getDatetime()) + ".pdf";
            new AndroidPrinter().printDocument(getActivity(), path, "EET účtenka", name);
        }
    }

    /**
     * Builds one FragmentReceipt per position, handing over the receipt serialized as a JSON
     * string in its arguments. The page count comes from the host activity.
     */
    private class ReceiptAdapter
            extends FragmentStatePagerAdapter {

        ReceiptAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            Receipt receipt = ((ActivityReceipts)getActivity()).getReceiptByPosition(position);
            Bundle args = new Bundle();
            args.putString("receipt", receipt.getReceiptAsJsonString());
            Fragment receiptFragment = new FragmentReceipt();
            receiptFragment.setArguments(args);
            return receiptFragment;
        }

        @Override
        public int getCount() {
            return ((ActivityReceipts)getActivity()).getItemsCount();
        }
    }


    // =============================================================================================
    //      Storno
    // =============================================================================================

    /**
     * Uživatel stiskl tlačítko pro storno paragonu.
     */
    private void storno() {
        // A PIN type above zero means a PIN is required for this operation; otherwise the storno
        // goes ahead at once through the same onPinOk path.
        int pinType = EkasaUtils.getPinType(getActivity(), 7);
        if (pinType > 0) {
            DialogFragmentPin.newInstance(pinType).show(getFragmentManager(), "storno");
        } else {
            onPinOk("storno");
        }
    }

    @Override
    public void onPinOk(String idDialog) {
        // The tag comes from the PIN dialog, or from a direct call when no PIN is needed; any
        // unknown tag does nothing.
        switch (idDialog) {
            case "storno":
                dismiss();
                stornoReceipt(receipt);
                break;
            case "print":
                String string = ReceiptHelper.getReceiptPrintByConfig(getActivity(), receipt);
                print(receipt, string);
                break;
            default:
                break;
        }

    }

    /**
     * Cancelling the PIN drops the pending action; nothing runs.
     */
    @Override
    public void onPinCancel(String idDialog) {

    }

    /**
     * Spustí storno vybrané účtenky.
     */
    private void stornoReceipt(Receipt receipt) {
        // Type 19 receipts are cancelled through the special-receipt dialog with mode 2; every
        // other type opens ActivityStorno with the receipt id and request code 1.
        if (receipt.getType() == 19) {
            DialogFragmentEkasaSpecialReceipt.newInstance(2, receipt)
                    .show(getFragmentManager(), "dialogWithdraw");
        } else {
            Intent intent = new Intent(getActivity(), ActivityStorno.class);
            intent.putExtra("RECEIPT_ID", receipt.getId());
            startActivityForResult(intent, 1);
        }
    }

    //============================================================
    //              Tisk účtenky
    //============================================================

    private void checkPinAndPrint() {
        // Same PIN pattern as storno, using operation code 2 and the tag "print".
        int pinType = EkasaUtils.getPinType(getContext(), 2);
        if (pinType > 0) {
            DialogFragmentPin.newInstance(pinType).show(getFragmentManager(), "print");
        } else {
            onPinOk("print");
        }
    }

    //============================================================
    //              Oprava účtenky
    //============================================================

    private void repairReceipt(Receipt receipt) {
        dismiss();
        Intent intent = new Intent(getActivity(), ActivityStorno.class);
        intent.putExtra("RECEIPT_ID", receipt.getId());
        // Opens the same activity as storno, but with ACTION set to REPAIR.
        intent.putExtra("ACTION", "REPAIR");
        startActivityForResult(intent, 1);
    }

    //============================================================
    //                  Save as txt
    //============================================================
    void saveAsTxt(Receipt receipt, String data) {
        String path = Configuration.getStoragePath(getActivity(), false);
        // The name is built as "uctenka_", then the file timestamp, then an underscore and the
        // receipt number; number 42 gives "uctenka_<timestamp>_42".
        String name = "uctenka_" + Utils.getFileTimestamp(receipt.getDatetime()) + "_" + receipt.getNumber();
        Utils.saveFile(getActivity(), path, name , Utils.MIME_TXT, data);
        // Shows whatever message Utils.lastResult holds once the save has finished.
        Utils.showDialogOK(getActivity(), "Účtenka", Utils.lastResult);
    }
}

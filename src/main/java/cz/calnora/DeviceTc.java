/*
 * Prints mixed item lists through a printer service reached by binding an Intent. Each job is
 * built from printerInit, per-item calls and a final printerPerformPrint. Binding is asynchronous,
 * so printObjects stores the list in a field. It then either prints at once when the service is
 * already connected, or binds and lets onServiceConnected print the stored list. Every service
 * call reports to one callback that only logs results, and close unbinds and clears the connection
 * so the next call binds again.
 */
package cz.calnora;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.util.Log;

import com.iposprinter.iposprinterservice.IPosPrinterCallback;
import com.iposprinter.iposprinterservice.IPosPrinterService;

import java.util.List;

public class DeviceTc {

    private static final String TAG = "DeviceTC";
    private static DeviceTc instance = null;
    private IPosPrinterService mIPosPrinterService = null;
    /**
     * Holds the list for the pending job. A second printObjects call before the connection arrives
     * replaces it, so only the latest list is printed.
     */
    private List<Object> printObjects;

    private IPosPrinterCallback callback =
            new IPosPrinterCallback.Stub() {

                public void onRunResult(boolean isSuccess) {
                    Log.i(TAG, "result:" + isSuccess + "\n");
                }

                public void onReturnString(final String result) {
                    Log.i(TAG, "result:" + result + "\n");
                }
            };

    private ServiceConnection connectService = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mIPosPrinterService = IPosPrinterService.Stub.asInterface(service);
            try {
                print();
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mIPosPrinterService = null;
        }
    };

    private DeviceTc() {

    }

    public static DeviceTc getInstance() {
        if (instance == null) instance = new DeviceTc();
        return instance;
    }

    private void print(){
        try {
            mIPosPrinterService.printerInit(callback);
            for(Object o: printObjects){
                if(o instanceof Bitmap){
                    Bitmap b = (Bitmap)o;
                    // Bitmaps narrower than 100 pixels pass 2 as the second printBitmap argument,
                    // and wider ones pass 9. Each bitmap is followed by a blank-line call.
                    int ps = (b.getWidth() < 100) ? 2 : 9;
                    mIPosPrinterService.setPrinterPrintAlignment(0, callback);
                    mIPosPrinterService.printBitmap(1, ps, b, callback);
                    mIPosPrinterService.printBlankLines(1, 10, callback);

                } else {
                    String s = (String)o;
                    if(s.startsWith("QR: ")){
                        String qr = s.substring(4).replace("\n", "");
                        mIPosPrinterService.setPrinterPrintAlignment(1, callback);
                        mIPosPrinterService.printQRCode(qr, 8, 1, callback);
                        mIPosPrinterService.printBlankLines(1, 10, callback);
                    } else {
					 // Only strings containing both '{' and '}' go through command parsing; all
					 // others print as plain text at alignment 0.
					 if(s.contains("{") && s.contains("}")){
					 	printSpecial(s);
					 } else {
                         mIPosPrinterService.setPrinterPrintAlignment(0, callback);
						 mIPosPrinterService.printText(s, callback);
					 }
                    }
                }
            }
            // Called once after all items are added. An exception earlier in the loop skips this
            // call and is only logged.
            mIPosPrinterService.printerPerformPrint(100, callback);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

	
	/**
	 * Reads the brace commands only as a size switch: 'w' and 'l' select text size 48, 'h' and 's'
	 * select 24, and any other letter, such as 'c', is skipped. The command letter and the
	 * character after it are consumed. Each buffered segment is flushed at the size in force
	 * before the next '{', so "a{wB" prints "a" at 24 and "B" at 48.
	 */
	private void printSpecial(String s) throws Exception {
		mIPosPrinterService.setPrinterPrintAlignment(0, callback);
		StringBuffer buf = new StringBuffer(256);
		boolean large = false;
		for(int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			if(c == '{'){
				if(buf.length() > 0){
					mIPosPrinterService.printSpecifiedTypeText(buf.toString(), "ST", large ? 48 : 24, callback);
					buf.setLength(0);
				}
				char cmd = s.charAt(i+1);
				i += 2;
				if(cmd == 'h'){
					large = false;
				} else if(cmd == 'w'){
					large = true;
				} else if(cmd == 'l'){
					large = true;
				} else if(cmd == 's'){
					large = false;
				}
			} else {
				buf.append(c);
			}
		}
		mIPosPrinterService.printSpecifiedTypeText(buf.toString(), "ST", large ? 48 : 24, callback);
	}

    private void start(Context ctx) {
		Intent intent = new Intent();
		intent.setPackage("com.iposprinter.iposprinterservice");
		intent.setAction("com.iposprinter.iposprinterservice.IPosPrintService");
		ctx.bindService(intent, connectService, Context.BIND_AUTO_CREATE);
	}

    public void printObjects(Context ctx, int width, List<Object> printObjects) {
		this.printObjects = printObjects;
		if(mIPosPrinterService == null){
			start(ctx);
		} else {
			print();
		}
    }

	public void close(Context ctx) {
		if(mIPosPrinterService != null) {
			ctx.unbindService(connectService);
			mIPosPrinterService = null;
		}
	}
}

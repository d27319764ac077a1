// Stand-in for the iPOS printer service's AIDL (a device, not available here): the answer to a call.
package com.iposprinter.iposprinterservice;

oneway interface IPosPrinterCallback {
    void onRunResult(boolean isSuccess);
    void onReturnString(String result);
}

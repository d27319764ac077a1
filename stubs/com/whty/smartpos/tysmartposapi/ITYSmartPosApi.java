/*
 * Stand-in for the Tianyu smart POS SDK (a device, not available here): the queued print
 * elements are written on standin.Paper when printing starts.
 */
package com.whty.smartpos.tysmartposapi;

import android.content.Context;

import com.whty.smartpos.tysmartposapi.modules.printer.PrintElement;

import java.util.ArrayList;
import java.util.List;

import standin.Paper;

public class ITYSmartPosApi {
    private static final ITYSmartPosApi instance = new ITYSmartPosApi();
    private final List<PrintElement> elements = new ArrayList<>();

    public interface InitListener {
        void onInit(boolean isSuccess);
    }

    public static ITYSmartPosApi get(Context context) {
        return instance;
    }

    public void initPrinter(InitListener listener) {
        listener.onInit(true);
    }

    public void setLineSpace(int space) {
    }

    public void appendPrintElement(PrintElement element) {
        elements.add(element);
    }

    public void startPrintElement() {
        for (PrintElement element : elements) {
            Paper.print("Tianyu", element.bitmap != null ? Paper.image(element.bitmap.getWidth(), element.bitmap.getHeight()) : element.text);
        }
        elements.clear();
    }
}

/*
 * Kitchen orders: the lines of a receipt that are not printed yet go to the orders printers and
 * are then marked "Printed"; lines marked for removal after printing are printed as cancelled and
 * become "PrintedAndRemoved".
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;

import cz.calnora.EpsonPrinter;

/**
 * Item.color doubles as the order's print state: null or a "#" colour means not yet sent, then
 * "Printed"; "PrintedAndMarked" lines become "PrintedAndRemoved" once printed as cancelled.
 */
public class Order {

    private static String getHeader(Receipt receipt) {
        // Uses the receipt name if it has one, otherwise its number. "{w}" is one of the print
        // text's format tags.
        String name = receipt.getName() != null && !receipt.getName().isEmpty() ? receipt.getName() : receipt.getNumber();
        return "{w}Objednávka " + (name != null ? name : "") + "\n" + Receipt.getDatetimeAsString(System.currentTimeMillis()) + "\n\n";
    }

    public static void printText(Context ctx, String text, int printer) {
        // The cut-paper setting is passed on to the data built for the printer.
        EpsonPrinter.sendToPrinter(ctx, printer, EpsonPrinter.createData(text, Configuration.isCutPaper(ctx)));
    }

    private static void printToOrdersPrinters(Context ctx, String text) {
        printText(ctx, text, Configuration.getOrdersPrinter(ctx));
        printText(ctx, text, Configuration.getOrdersPrinter2(ctx));
    }

    /**
     * Prints every line whatever its state and changes no marks, so it reprints to one given
     * printer.
     */
    public static void print(Context ctx, Receipt receipt, int printer) {
        StringBuilder sb = new StringBuilder(getHeader(receipt));
        for (Item item : receipt.getItems()) {
            sb.append(DataHelper.normalizeAmount(item.amount)).append(" x ").append(item.name).append("\n");
        }
        printText(ctx, sb.toString(), printer);
    }

    public static void processOrderByReceipt(Context ctx, Receipt receipt) {
        // With no orders printer set, it returns before marking anything, so the lines stay
        // unsent.
        if (Configuration.getOrdersPrinter(ctx) == 0 && Configuration.getOrdersPrinter2(ctx) == 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (Item item : receipt.getItems()) {
            // Only type 0 lines are sent. Each is marked while the text is built, so a second call
            // finds nothing new and prints nothing.
            if (item.type == 0 && (item.color == null || item.color.startsWith("#"))) {
                sb.append(DataHelper.normalizeAmount(item.amount)).append(" x ").append(item.name).append("\n");
                item.color = "Printed";
            }
        }
        // No new lines means nothing is printed.
        if (sb.length() > 0) {
            printToOrdersPrinters(ctx, getHeader(receipt) + sb);
        }
    }

    public static void checkOrderForRemovedItems(Context ctx, Receipt receipt) {
        if (Configuration.getOrdersPrinter(ctx) == 0 && Configuration.getOrdersPrinter2(ctx) == 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (Item item : receipt.getItems()) {
            // Each marked line is printed once as STORNO and then moved to "PrintedAndRemoved", so
            // it is not cancelled twice.
            if ("PrintedAndMarked".equals(item.color)) {
                sb.append("STORNO ").append(DataHelper.normalizeAmount(item.amount)).append(" x ").append(item.name).append("\n");
                item.color = "PrintedAndRemoved";
            }
        }
        if (sb.length() > 0) {
            printToOrdersPrinters(ctx, getHeader(receipt) + sb);
        }
    }
}

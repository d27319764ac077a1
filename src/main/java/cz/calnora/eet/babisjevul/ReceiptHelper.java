/*
 * Receipt computations shared by the sender, the printers and the reports.
 */
package cz.calnora.eet.babisjevul;

import java.util.ArrayList;
import java.util.List;

public class ReceiptHelper {

    /**
     * Rekapitulace DPH: pro kazdou sazbu zaklad, dan a soucet. Zaklad se pocita ze souctu s DPH,
     * nebo se scitaji ceny bez DPH, kdyz jsou polozky zadane bez DPH. Ve zvlastnim rezimu (sazba
     * 100 a vic) se dan nevycisluje.
     */
    public static List<VatInfo> getTaxInfos(double[] usedVats, Receipt receipt, boolean areItemsWithoutVat) {
        List<VatInfo> infos = new ArrayList<>();
        for (double vat : usedVats) {
            VatInfo info = new VatInfo();
            info.vat = vat;
            info.sum = DataHelper.round(receipt.getSumForTax(vat), 2);
            if (vat >= Receipt.SPECIAL_VAT) {
                info.base = info.sum;
            } else if (areItemsWithoutVat) {
                double base = 0;
                for (Item item : receipt.getItems()) {
                    if (!item.isSpecialTaxMode && item.vat == vat) {
                        base += item.price_excl_tax * item.amount;
                    }
                }
                info.base = DataHelper.round(base, 2);
            } else {
                info.base = cz.calnora.EetUtil.calculatePriceWithoutTax(info.sum, vat);
            }
            info.tax = DataHelper.round(info.sum - info.base, 2);
            infos.add(info);
        }
        return infos;
    }
}

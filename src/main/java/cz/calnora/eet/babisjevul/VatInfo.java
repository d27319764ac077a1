/*
 * One line of the VAT recap: the rate (100 added in special tax mode), the tax base, the tax and
 * the gross sum.
 */
package cz.calnora.eet.babisjevul;

public class VatInfo {
    public double vat;
    public double base;
    public double tax;
    public double sum;
}

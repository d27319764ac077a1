// Printing for other apps: a print list of texts, QR codes, images and cut or drawer marks.
package cz.calnora.eet.babisjevul.print;

import cz.calnora.eet.babisjevul.print.PrintItem;

interface IPrintEkasaService {
    boolean printObjects(in List<PrintItem> list);
}

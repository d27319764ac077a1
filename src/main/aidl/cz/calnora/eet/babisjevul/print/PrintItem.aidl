package cz.calnora.eet.babisjevul.print;

parcelable PrintItem;

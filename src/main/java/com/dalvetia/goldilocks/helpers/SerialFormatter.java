/*
 * Formats a 32-bit serial as a text prefix chosen by its top byte, followed by the low 24 bits as
 * a zero-padded decimal of at least five digits; an unknown top byte gives no prefix.
 */
package com.dalvetia.goldilocks.helpers;

import java.util.Locale;

public final class SerialFormatter {

    public static String formatSerial(int serialNumber) {
        StringBuilder stringBuilder = new StringBuilder();
        int serialPrefixId = serialNumber >> 24;
        String serialPrefix;

        switch (serialPrefixId) {
            case 0x10:  // 16 -> 10 hex -> UX11
                serialPrefix = "UX11";
                break;
            case 0x20:  // 32 -> 20 hex -> LW11
                serialPrefix = "LW11";
                break;
            case 0x28:  // 40 -> 28 hex -> RW11
                serialPrefix = "RW11";
                break;
            default:
                serialPrefix = "";
        }

        stringBuilder.append(serialPrefix);
        // Example: 0x10000123 gives prefix UX11 and 0x123 = 291, padded to 00291, so the result is
        // UX1100291.
        stringBuilder.append(String.format(Locale.US, "%05d", serialNumber & 0xffffff));

        return stringBuilder.toString();
    }
}

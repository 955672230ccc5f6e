/*
 * Accepts a name whose trimmed text is non-empty and holds only word characters, whitespace and
 * parentheses; UNICODE_CASE leaves \w limited to ASCII letters, digits and underscore.
 */
package com.dalvetia.goldilocks.helpers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NameValidator {
    public static boolean isValidName(String rawName) {
        String trimmed = rawName.trim();
        if (trimmed.isEmpty())
            return false;

        Pattern pattern = Pattern.compile("^[\\w\\s()]*$", Pattern.UNICODE_CASE);
        Matcher matcher = pattern.matcher(trimmed);
        return matcher.matches();
    }
}

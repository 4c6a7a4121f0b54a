/*
 * Formats through MessageFormat, where a single quote starts literal text, so a quote meant to
 * show must be written twice.
 */
package net.jalrenex.util;

import java.text.MessageFormat;

public class Msg {

    /** pattern with {0}, {1}, ... replaced by args (MessageFormat rules). */
    public static String gettext(String pattern, Object... args) {
        return MessageFormat.format(pattern, args);
    }
}

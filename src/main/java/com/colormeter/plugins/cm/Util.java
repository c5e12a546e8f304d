package com.colormeter.plugins.cm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Util {
    /** The current time as a file-name-safe string, e.g. 20260101_120000123. */
    public static String timestamp2Date() {
        return new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date());
    }
}

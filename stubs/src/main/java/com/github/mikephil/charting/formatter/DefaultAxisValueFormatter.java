// Stand-in for MPAndroidChart's DefaultAxisValueFormatter: a value with a fixed number of decimals.
package com.github.mikephil.charting.formatter;

import java.util.Locale;

public class DefaultAxisValueFormatter extends ValueFormatter {
    private final int mDigits;

    public DefaultAxisValueFormatter(int digits) {
        mDigits = Math.max(0, digits);
    }

    @Override
    public String getFormattedValue(float value) {
        return String.format(Locale.US, "%." + mDigits + "f", value);
    }
}

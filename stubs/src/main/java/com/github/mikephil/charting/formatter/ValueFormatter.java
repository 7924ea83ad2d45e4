// Stand-in for MPAndroidChart's ValueFormatter: turns a value (axis position or entry value) into label text.
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {
    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}

// Stand-in for MPAndroidChart's Description: only its enabled flag is used here (no caller sets a text, none is drawn).
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}

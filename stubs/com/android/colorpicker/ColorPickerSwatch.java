/*
 * Part of the replacement for the swatch colour picker com.android.colorpicker, which no registry
 * serves here: own code written from SettingsActivity's calls. It holds only the listener that
 * ColorPickerDialog reports to.
 */
package com.android.colorpicker;

public class ColorPickerSwatch {

    public interface OnColorSelectedListener {

        void onColorSelected(int color);

        void onCustomAction();
    }
}

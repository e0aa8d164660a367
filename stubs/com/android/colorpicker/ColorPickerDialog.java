/*
 * Replacement for the swatch colour picker com.android.colorpicker, which no registry serves here
 * (SettingsActivity calls it in a form with a custom button): own code written from its callers,
 * with only the members they call.
 */
package com.android.colorpicker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the colours as swatches in a grid, the selected one marked with a tick. A tap on a swatch
 * reports its colour and closes the dialog; the custom button reports onCustomAction and closes it.
 * Everything shown comes from the arguments, so a recreated dialog shows the same.
 */
public class ColorPickerDialog extends DialogFragment {

    public static final int SIZE_LARGE = 1;
    public static final int SIZE_SMALL = 2;

    private ColorPickerSwatch.OnColorSelectedListener listener;

    public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor, int columns, int size, String customLabel) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        Bundle args = new Bundle();
        args.putInt("title_id", titleResId);
        args.putIntArray("colors", colors);
        args.putInt("selected_color", selectedColor);
        args.putInt("columns", columns);
        args.putInt("size", size);
        args.putString("custom_label", customLabel);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int side = (int) (getResources().getDisplayMetrics().density * (args.getInt("size") == SIZE_LARGE ? 64 : 48));
        GridLayout grid = new GridLayout(getContext());
        grid.setColumnCount(args.getInt("columns"));
        grid.setPadding(side / 4, side / 4, side / 4, side / 4);
        for (final int color : args.getIntArray("colors")) {
            TextView swatch = new TextView(getContext());
            swatch.setBackgroundColor(color);
            swatch.setGravity(Gravity.CENTER);
            if (color == args.getInt("selected_color")) {
                swatch.setText("\u2713");
                // The tick is black on light colours and white on dark ones.
                swatch.setTextColor(Color.red(color) + Color.green(color) + Color.blue(color) > 382 ? Color.BLACK : Color.WHITE);
            }
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onColorSelected(color);
                    }
                    dismiss();
                }
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = side;
            params.height = side;
            params.setMargins(side / 8, side / 8, side / 8, side / 8);
            grid.addView(swatch, params);
        }
        // The grid scrolls where it is taller than the room the dialog has.
        ScrollView scroll = new ScrollView(getContext());
        scroll.addView(grid);
        return new AlertDialog.Builder(getContext())
                .setTitle(args.getInt("title_id"))
                .setView(scroll)
                .setNeutralButton(args.getString("custom_label"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onCustomAction();
                        }
                    }
                })
                .create();
    }
}

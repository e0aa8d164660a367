/*
 * Hosts a settings screen that reads stored values from the Settings singleton, shows them in seek
 * bars, switches and color squares, and previews each change live in a LifeView without saving it.
 * Most values are kept in fields and widgets and are written back together only in onPause through
 * settings.setValues. The hint flags are the exception: they are written the moment their buttons
 * are pressed. A ColorChanger animates the preview's cell color between the normal and low-battery
 * colors; it runs between onResume and onPause and restarts whenever either color changes. Color
 * dialogs are shown under fixed tags, so that onCreate can re-attach listeners to dialogs restored
 * after recreation.
 */
package com.quadetix.life.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.colorpicker.ColorPickerDialog;
import com.android.colorpicker.ColorPickerSwatch;
import com.quadetix.life.R;
import com.quadetix.life.Settings;
import com.quadetix.life.dialog.HoloColorPickerDialog;
import com.quadetix.life.view.LifeView;
import com.quadetix.life.wallpaper.ColorChanger;

import timber.log.Timber;

/**
 * Edits live in the preview first and are persisted in onPause, so leaving the screen by any route
 * saves the current widget state.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Shared settings store; it supplies the initial values and receives the final ones.
     */
    private Settings settings;

    private SeekBar cellSizeBar;
    private SeekBar fpsBar;
    private TextView cellSizeTextView;
    private TextView fpsTextView;
    private SwitchCompat changePatternSwitch;
    private SwitchCompat allowOtherRulesSwitch;
    private View colorSquare;
    private View colorOnLowBatterySquare;
    private View backgroundColorSquare;

    private LifeView lifeView;

    /**
     * Working copies of the three colors. The pickers change them, the preview and ColorChanger
     * read them, and onPause saves them.
     */
    private int cellColor;
    private int cellColorOnLowBattery;
    private int backgroundColor;
    /**
     * Created after the init methods, but before any listener that calls stop and start on it can
     * run.
     */
    private ColorChanger colorChanger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);


        // Settings must be available before the init methods below, because each of them reads its
        // starting value from it.
        settings = Settings.getInstance(this);

        lifeView = findViewById(R.id.lifeview);
        // Tapping the preview restarts the simulation with the current size and color overrides.
        lifeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lifeView.reset(false);
            }
        });

        // initDelayView runs before initCellSizeView because the cell-size listener reads fpsBar.
        // The color inits must fill cellColor and backgroundColor before ColorChanger or any
        // picker uses them.
        initDelayView();
        initCellSizeView();
        initChangePatternSwitch();
        initAllowOtherRulesSwitch();
        initCellColorView();
        initCellColorOnLowBatteryView();
        initBackgroundColorView();

        final Button hideHintsButton = findViewById(R.id.button_hide_hints);
        hideHintsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings.setDoubleTapHintShown(true);
                settings.setTripleTapHintShown(true);
                v.setEnabled(false);
            }
        });
        // The button stays enabled while at least one of the two hints has not been shown yet.
        hideHintsButton.setEnabled(!(settings.isDoubleTapHintShown() && settings.isTripleTapHintShown()));

        final Button restoreButton = findViewById(R.id.button_restore_defaults);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each value goes through its widget or color handler, so the preview updates at
                // once; nothing except the hint flags is saved before onPause. A seek bar's
                // listener fires only if its progress actually changes. For example, a default
                // cell size of 8 gives progress 5, and fps progress 23 means 24 fps.
                int defCellSize = (int) getResources().getDimension(R.dimen.def_cellSize);
                cellSizeBar.setProgress(defCellSize - 3);
                fpsBar.setProgress(23);
                SettingsActivity.this.onCellColorChanged(settings.getDefaultCellColor());
                SettingsActivity.this.onCellColorOnLowBatteryChanged(settings.getDefaultCellColorOnLowBattery());
                SettingsActivity.this.onBackgroundColorChanged(settings.getDefaultBackgroundColor());
                changePatternSwitch.setChecked(true);
                allowOtherRulesSwitch.setChecked(true);
                settings.setDoubleTapHintShown(false);
                settings.setTripleTapHintShown(false);
                hideHintsButton.setEnabled(true);
            }
        });

        // Uses a Handler on the main thread, so both callbacks run on the UI thread.
        // onCalculateColor blends from cellColor toward cellColorOnLowBattery by fraction, and the
        // fields are read on every step, so edits show up in the next frame.
        colorChanger = new ColorChanger(new Handler()) {

            @Override
            public int onCalculateColor(float fraction) {
                return Settings.transitColor(fraction, cellColor, cellColorOnLowBattery);
            }

            @Override
            public void onColorChanged(int transitionColor) {
                lifeView.overrideColors(transitionColor, backgroundColor);
            }
        };

        //Wait for lifeView initialization
        lifeView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // Resetting before the first draw means the view already has its laid-out size.
                // The listener then removes itself so the reset happens once, and it returns true
                // so this frame is still drawn.
                lifeView.reset(false);
                lifeView.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
    }

    private void initDelayView() {
        int fps = settings.getFPS();
        fpsTextView = findViewById(R.id.text_fps);

        fpsBar = findViewById(R.id.bar_fps);
        // Progress 0..59 maps to 1..60 fps through progress + 1, so a zero frame rate, and a
        // division by zero below, cannot occur.
        fpsBar.setMax(59);
        // Set before the listener is attached, so the label is filled in by hand after the
        // listener is registered.
        fpsBar.setProgress(fps - 1);
        fpsBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                fpsTextView.setText(getString(R.string.format_fps, progress + 1));
                // Integer division gives the frame delay in milliseconds; at 24 fps it is 1000 /
                // 24 = 41.
                lifeView.overrideFrameDelay(1000 / (progress + 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        fpsTextView.setText(getString(R.string.format_fps, fps));
    }

    private void initCellSizeView() {
        int cellSize = settings.getCellSize();

        cellSizeTextView = findViewById(R.id.text_cell_size);

        cellSizeBar = findViewById(R.id.bar_size);
        // Progress is set while the default maximum still applies and the listener is not yet
        // attached; setMax(17) then limits the range to sizes 3..20.
        cellSizeBar.setProgress(cellSize - 3);
        cellSizeBar.setMax(17);
        cellSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The slider origin is size 3, so progress 0 maps to 3-pixel-unit cells.
                int cellSize = progress + 3;
                cellSizeTextView.setText(getString(R.string.format_cell_size, cellSize));
                // The grid width is a third of the cell size, rounded down: sizes 3 to 5 give 1, 6
                // to 8 give 2, and 20 gives 6.
                lifeView.overrideCellSizeOrGridWidth(cellSize, cellSize / 3);
                // The current fps delay is applied again together with the size change, and the
                // reset then rebuilds the preview with both.
                lifeView.overrideFrameDelay(1000 / (fpsBar.getProgress() + 1));
                lifeView.reset(false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        cellSizeTextView.setText(getString(R.string.format_cell_size, cellSize));
    }

    /**
     * The switch has no listener and does not affect the preview; its state is read only in
     * onPause.
     */
    private void initChangePatternSwitch() {
        boolean enabled = settings.isChangePatternEnabled();
        changePatternSwitch = findViewById(R.id.switch_change_pattern);
        changePatternSwitch.setChecked(enabled);
    }

    /**
     * Works like the pattern switch: initialised from settings and read back in onPause.
     */
    private void initAllowOtherRulesSwitch() {
        boolean enabled = settings.isOtherRulesEnabled();
        allowOtherRulesSwitch = findViewById(R.id.switch_allow_other_rules);
        allowOtherRulesSwitch.setChecked(enabled);
    }

    private void initCellColorView() {
        cellColor = settings.getCellColor();

        View cellColorButton = findViewById(R.id.button_cell_color);
        // Each color button is an included layout with a label and a square child, looked up
        // inside the button rather than at activity level.
        TextView colorLabel = cellColorButton.findViewById(R.id.text_color_label);
        colorLabel.setText(R.string.text_cell_color);
        colorSquare = cellColorButton.findViewById(R.id.view_color_square);
        colorSquare.setBackgroundColor(cellColor);
        // onColorSelected handles palette swatches. onCustomAction opens the free picker, seeded
        // with the current color, under its own tag that the shared holo listener checks.
        ColorPickerSwatch.OnColorSelectedListener cellColorListener = new ColorPickerSwatch.OnColorSelectedListener() {

            @Override
            public void onColorSelected(int color) {
                SettingsActivity.this.onCellColorChanged(color);
            }

            @Override
            public void onCustomAction() {
                HoloColorPickerDialog pickerDialog = HoloColorPickerDialog.newInstance(cellColor);
                pickerDialog.setOnHoloColorSelectedListener(holoColorSelectedListener);
                pickerDialog.show(getSupportFragmentManager(), "holo_cell_color");
            }
        };
        cellColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current color is appended to the palette when it is not already there, so a
                // custom color can still be shown as selected. The palette uses 4 columns and
                // larger swatches on large screens.
                int[] colors = SettingsActivity.addColorIfAbsent(Settings.DEFAULT_COLORS, cellColor);
                ColorPickerDialog colorPickerDialog = ColorPickerDialog.newInstance(R.string.cell_color, colors, cellColor, 4, (isTablet(SettingsActivity.this) ? ColorPickerDialog.SIZE_LARGE : ColorPickerDialog.SIZE_SMALL), getString(R.string.label_custom));
                colorPickerDialog.setOnColorSelectedListener(cellColorListener);
                colorPickerDialog.show(getSupportFragmentManager(), "cell_color");
            }
        });

        // A dialog restored after recreation is found by its tag and given this activity's
        // listener; otherwise its selection would not reach the new instance.
        Fragment colorFragment = getSupportFragmentManager().findFragmentByTag("cell_color");
        if (colorFragment != null) {
            ((ColorPickerDialog) colorFragment).setOnColorSelectedListener(cellColorListener);
        }

        Fragment holoColorFragment = getSupportFragmentManager().findFragmentByTag("holo_cell_color");
        if (holoColorFragment != null) {
            ((HoloColorPickerDialog) holoColorFragment).setOnHoloColorSelectedListener(holoColorSelectedListener);
        }
    }

    /**
     * The preview switches to the new color at once, and the changer restarts so the transition
     * starts again from the new color.
     */
    private void onCellColorChanged(int color) {
        cellColor = color;
        colorSquare.setBackgroundColor(color);
        lifeView.overrideColors(cellColor, backgroundColor);
        colorChanger.stop();
        colorChanger.start();
    }

    private void initCellColorOnLowBatteryView() {
        // Same structure as initCellColorView, with separate tags so that the restored dialogs and
        // the holo listener can tell the two cell colors apart.
        cellColorOnLowBattery = settings.getCellColorOnLowBattery();

        View cellColorOnLowBatteryButton = findViewById(R.id.button_cell_color_low);
        TextView colorLabel = cellColorOnLowBatteryButton.findViewById(R.id.text_color_label);
        colorLabel.setText(R.string.text_cell_color_low);
        colorOnLowBatterySquare = cellColorOnLowBatteryButton.findViewById(R.id.view_color_square);
        colorOnLowBatterySquare.setBackgroundColor(cellColorOnLowBattery);
        ColorPickerSwatch.OnColorSelectedListener cellColorListener = new ColorPickerSwatch.OnColorSelectedListener() {

            @Override
            public void onColorSelected(int color) {
                SettingsActivity.this.onCellColorOnLowBatteryChanged(color);
            }

            @Override
            public void onCustomAction() {
                HoloColorPickerDialog pickerDialog = HoloColorPickerDialog.newInstance(cellColorOnLowBattery);
                pickerDialog.setOnHoloColorSelectedListener(holoColorSelectedListener);
                pickerDialog.show(getSupportFragmentManager(), "holo_cell_color_on_low_battery");
            }
        };
        cellColorOnLowBatteryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int[] colors = SettingsActivity.addColorIfAbsent(Settings.DEFAULT_COLORS, cellColorOnLowBattery);
                ColorPickerDialog colorPickerDialog = ColorPickerDialog.newInstance(R.string.cell_color, colors, cellColorOnLowBattery, 4, (isTablet(SettingsActivity.this) ? ColorPickerDialog.SIZE_LARGE : ColorPickerDialog.SIZE_SMALL), getString(R.string.label_custom));
                colorPickerDialog.setOnColorSelectedListener(cellColorListener);
                colorPickerDialog.show(getSupportFragmentManager(), "cell_color_on_low_battery");
            }
        });

        Fragment colorFragment = getSupportFragmentManager().findFragmentByTag("cell_color_on_low_battery");
        if (colorFragment != null) {
            ((ColorPickerDialog) colorFragment).setOnColorSelectedListener(cellColorListener);
        }

        Fragment holoColorFragment = getSupportFragmentManager().findFragmentByTag("holo_cell_color_on_low_battery");
        if (holoColorFragment != null) {
            ((HoloColorPickerDialog) holoColorFragment).setOnHoloColorSelectedListener(holoColorSelectedListener);
        }
    }

    /**
     * The preview is set back to cellColor and the restarted changer then animates toward the new
     * low-battery color.
     */
    private void onCellColorOnLowBatteryChanged(int color) {
        cellColorOnLowBattery = color;
        colorOnLowBatterySquare.setBackgroundColor(color);
        lifeView.overrideColors(cellColor, backgroundColor);
        colorChanger.stop();
        colorChanger.start();
    }

    private void initBackgroundColorView() {
        // Same structure as the cell color views, using the background tags.
        backgroundColor = settings.getBackgroundColor();

        View backgroundColorButton = findViewById(R.id.button_background_color);
        TextView colorLabel = backgroundColorButton.findViewById(R.id.text_color_label);
        colorLabel.setText(R.string.text_background_color);
        backgroundColorSquare = backgroundColorButton.findViewById(R.id.view_color_square);
        backgroundColorSquare.setBackgroundColor(backgroundColor);
        ColorPickerSwatch.OnColorSelectedListener backgroundColorListener = new ColorPickerSwatch.OnColorSelectedListener() {

            @Override
            public void onColorSelected(int color) {
                SettingsActivity.this.onBackgroundColorChanged(color);
            }

            @Override
            public void onCustomAction() {
                HoloColorPickerDialog pickerDialog = HoloColorPickerDialog.newInstance(backgroundColor);
                pickerDialog.setOnHoloColorSelectedListener(holoColorSelectedListener);
                pickerDialog.show(getSupportFragmentManager(), "holo_background_color");
            }
        };
        backgroundColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int[] colors = SettingsActivity.addColorIfAbsent(Settings.DEFAULT_COLORS, backgroundColor);
                ColorPickerDialog colorPickerDialog = ColorPickerDialog.newInstance(R.string.cell_color, colors, backgroundColor, 4, (isTablet(SettingsActivity.this) ? ColorPickerDialog.SIZE_LARGE : ColorPickerDialog.SIZE_SMALL), getString(R.string.label_custom));
                colorPickerDialog.setOnColorSelectedListener(backgroundColorListener);
                colorPickerDialog.show(getSupportFragmentManager(), "background_color");
            }
        });

        Fragment colorFragment = getSupportFragmentManager().findFragmentByTag("background_color");
        if (colorFragment != null) {
            ((ColorPickerDialog) colorFragment).setOnColorSelectedListener(backgroundColorListener);
        }

        Fragment holoColorFragment = getSupportFragmentManager().findFragmentByTag("holo_background_color");
        if (holoColorFragment != null) {
            ((HoloColorPickerDialog) holoColorFragment).setOnHoloColorSelectedListener(holoColorSelectedListener);
        }
    }

    /**
     * The changer is not restarted here, because its onColorChanged reads backgroundColor on every
     * step.
     */
    private void onBackgroundColorChanged(int color) {
        backgroundColor = color;
        backgroundColorSquare.setBackgroundColor(color);
        lifeView.overrideColors(cellColor, backgroundColor);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The game and the color animation run only while the screen is in the foreground; onPause
        // stops both.
        lifeView.startGame();
        colorChanger.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        lifeView.stopGame();
        colorChanger.stop();
        // The slider mapping is reversed here (size = progress + 3, fps = progress + 1), and every
        // edited value is stored in a single setValues call.
        int cellSize = cellSizeBar.getProgress() + 3;
        int fps = fpsBar.getProgress() + 1;
        boolean changePattern = changePatternSwitch.isChecked();
        boolean allowOtherRules = allowOtherRulesSwitch.isChecked();
        settings.setValues(cellSize, fps, changePattern, allowOtherRules, cellColor, cellColorOnLowBattery, backgroundColor);
    }

    /**
     * One listener serves all three holo dialogs and picks its target by which tagged dialog is
     * present. Low battery is checked first, then cell color, and background color is the fallback
     * when neither tag is found.
     */
    private HoloColorPickerDialog.OnHoloColorSelectedListener holoColorSelectedListener = new HoloColorPickerDialog.OnHoloColorSelectedListener() {

        @Override
        public void onColorSelected(int color) {
            if (getSupportFragmentManager().findFragmentByTag("holo_cell_color_on_low_battery") != null) {
                onCellColorOnLowBatteryChanged(color);
            } else if (getSupportFragmentManager().findFragmentByTag("holo_cell_color") != null) {
                onCellColorChanged(color);
            } else {
                onBackgroundColorChanged(color);
            }
        }
    };

    /**
     * Dispatches on the view id; other ids are ignored.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_share:
                openShare();
                break;
            case R.id.button_rate:
                openRate();
                break;
            case R.id.button_patdaily:
                openGallery();
                break;
        }
    }

    private void openRate() {

        // Opens the store page through the market scheme. If no app handles it, the failure is
        // only logged and the screen stays as it is.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Timber.w("Google Play is not installed; cannot rate", e);
        }
    }

    private void openGallery() {
        startActivity(new Intent(this, GalleryActivity.class));
    }

    private void openShare() {
        // Shares the web store link as plain text through the system chooser for ACTION_SEND;
        // there is no catch around this startActivity.
        final Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, uri.toString());
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    public static boolean isTablet(Context context) {
        // Compares the masked screen-size bits, so both large and xlarge screens count as tablets.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private static int[] addColorIfAbsent(int[] oldColors, int color) {
        // When the color is already present, the input array itself is returned rather than a
        // copy, so callers must not modify the result. It can be Settings.DEFAULT_COLORS.
        int colors[] = oldColors;
        boolean exist = false;
        for (int c : colors) {
            if (color == c) {
                exist = true;
                break;
            }
        }
        if (!exist) {
            // Copies into an array one element longer with the new color last; for example, {a, b,
            // c} plus d gives {a, b, c, d}.
            colors = new int[oldColors.length + 1];
            for (int i = 0; i < oldColors.length; i++) {
                colors[i] = oldColors[i];
            }
            colors[colors.length - 1] = color;
        }
        return colors;
    }
}

/*
 * Shows a color wheel linked to a saturation/value bar inside a dialog fragment, starting from the
 * color passed to newInstance through the arguments bundle. The starting color is also kept as the
 * old center color, so the original and picked colors show side by side. OK hands the current
 * color to the registered listener, if any, and both buttons dismiss the dialog.
 */
package com.quadetix.life.dialog;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadetix.life.R;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;

/**
 * Dialog fragment that shows a HoloColorPicker for choosing a color
 */

public class HoloColorPickerDialog extends AppCompatDialogFragment implements View.OnClickListener {
  private OnHoloColorSelectedListener listener;

  private ColorPicker picker;
  private View okButton;
  private View cancelButton;

  /**
   * The color travels in the arguments under "color", so it survives fragment recreation and is
   * read back in onViewCreated.
   */
  public static HoloColorPickerDialog newInstance(int color) {
    HoloColorPickerDialog instance = new HoloColorPickerDialog();
    Bundle args = new Bundle();
    args.putInt("color", color);
    instance.setArguments(args);
    return instance;

  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The title style is used on large screens or in portrait; landscape on smaller screens gets
    // no title.
    if (isTablet(getActivity()) || isPortraitOrientation(getActivity())) {
      setStyle(STYLE_NORMAL, 0);
    } else {
      setStyle(STYLE_NO_TITLE, 0);
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_color_picker, container, false);
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    picker = view.findViewById(R.id.picker);
    SVBar svBar = view.findViewById(R.id.svbar);
    picker.addSVBar(svBar);

    picker.setColor(getArguments().getInt("color"));
    // Setting the old center to the starting color lets the wheel center compare old and new while
    // the user drags.
    picker.setOldCenterColor(picker.getColor());
    picker.setShowOldCenterColor(true);

    okButton = view.findViewById(R.id.ok_button);
    okButton.setOnClickListener(this);

    cancelButton = view.findViewById(R.id.cancel_button);
    cancelButton.setOnClickListener(this);
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Runs once the dialog exists; under STYLE_NO_TITLE the title is set but not displayed.
    getDialog().setTitle(R.string.choose_line_color);
  }

  /**
   * The listener is a plain field kept out of the arguments, so after recreation it is null until
   * set again and OK then only dismisses.
   */
  public void setOnHoloColorSelectedListener(
      OnHoloColorSelectedListener listener) {
    this.listener = listener;
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.ok_button:
        if (listener != null) {
          int color = picker.getColor();
          listener.onColorSelected(color);
        }

        dismiss();
        break;
      case R.id.cancel_button:
        dismiss();
        break;
    }
  }

  public static boolean isTablet(Context context) {
    // Masks the size bits of screenLayout and compares them: XLARGE (4) and LARGE (3) pass, while
    // NORMAL (2) does not.
    return (context.getResources().getConfiguration().screenLayout
        & Configuration.SCREENLAYOUT_SIZE_MASK)
        >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  public static boolean isPortraitOrientation(Context context) {
    return context.getResources().getConfiguration().orientation
        == Configuration.ORIENTATION_PORTRAIT;
  }

  public interface OnHoloColorSelectedListener {

    void onColorSelected(int colorHex);
  }
}

/*
 * The builder fills in the fields of one private dialog instance, and show builds a fresh set of
 * views from them each time it is called. A four-entry array holds the channels while the dialog
 * is open, and both the slider listeners and the OK button read it. Each slider change rewrites
 * that array and the color field, then reports the new colour through onColorPicked. OK reports
 * the array as one colour through onColorSelected. The cancel button and backing out report
 * onDialogCancelSelected. Every close then reports onDialogDismissed with the builder's id.
 */
package com.milevia.widget.colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A colour picker dialog built in code: a preview of the colour above one slider per channel
 * (red, green, blue, and alpha when asked for). Every slider move reports the colour through
 * onColorPicked. The sliders are the only picker.
 */
public class ColorPickerDialog {
    /**
     * Passed back in every listener callback except onColorPicked, so one listener can tell
     * several dialogs apart. The callbacks read the field when they run, not when the dialog is
     * built.
     */
    private int dialogId = 0;
    /**
     * The starting colour. Slider changes overwrite it, so showing the same builder a second time
     * starts from the last colour picked rather than from the one given to setColor.
     */
    private int color = Color.BLACK;
    /**
     * Also decides whether the starting colour's alpha is kept or forced to 0xFF.
     */
    private boolean showAlphaSlider = false;
    /**
     * Zero means the dialog is shown without a title.
     */
    private int dialogTitle = 0;

    private ColorPickerDialog() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Each builder owns exactly one dialog instance. The setters write straight into its
         * fields, so repeated show calls share them.
         */
        private final ColorPickerDialog dialog = new ColorPickerDialog();

        /**
         * Taken for the callers' sake: the sliders are the only picker.
         */
        public Builder setDialogType(int dialogType) {
            return this;
        }

        /**
         * Taken for the callers' sake: there are no preset swatches.
         */
        public Builder setAllowPresets(boolean allowPresets) {
            return this;
        }

        public Builder setDialogId(int dialogId) {
            dialog.dialogId = dialogId;
            return this;
        }

        public Builder setColor(int color) {
            dialog.color = color;
            return this;
        }

        public Builder setShowAlphaSlider(boolean showAlphaSlider) {
            dialog.showAlphaSlider = showAlphaSlider;
            return this;
        }

        /**
         * A string resource id.
         */
        public Builder setDialogTitle(int dialogTitle) {
            dialog.dialogTitle = dialogTitle;
            return this;
        }

        public void show(Activity activity, ColorPickerDialogListener listener) {
            // A null or finishing activity drops the request silently: no dialog appears and no
            // callback fires.
            if (activity != null && !activity.isFinishing()) {
                dialog.show(activity, listener);
            }
        }
    }

    /**
     * The channel indices are 0 = A, 1 = R, 2 = G and 3 = B. They are the same indices as labels
     * and as the loop counter, so slider i always writes argb[i].
     */
    private void show(Activity activity, final ColorPickerDialogListener listener) {
        // Without the alpha slider the colour is opaque.
        final int[] argb = {showAlphaSlider ? Color.alpha(color) : 0xFF,
                Color.red(color), Color.green(color), Color.blue(color)};

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(activity, 16);
        content.setPadding(pad, pad, pad, 0);

        final View preview = new View(activity);
        preview.setBackgroundColor(Color.argb(argb[0], argb[1], argb[2], argb[3]));
        content.addView(preview, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 48)));

        String[] labels = {"A", "R", "G", "B"};
        // Without alpha the loop starts at 1, so argb[0] keeps 0xFF. For example, a starting
        // colour of 0x80FF0000 is shown, and returned on OK, as 0xFFFF0000.
        for (int i = showAlphaSlider ? 0 : 1; i < 4; i++) {
            // A final copy of i for the listener to capture; i itself changes as the loop goes on.
            final int channel = i;
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(0, dp(activity, 8), 0, 0);
            TextView label = new TextView(activity);
            label.setText(labels[i]);
            label.setMinWidth(dp(activity, 24));
            row.addView(label);
            SeekBar bar = new SeekBar(activity);
            // 0 to 255 is exactly the range of one colour channel.
            bar.setMax(255);
            // The progress is set before a listener is attached, so placing the starting value
            // never fires onColorPicked.
            bar.setProgress(argb[i]);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // A progress equal to the stored value changes nothing, so no callback is sent
                    // for it.
                    if (argb[channel] == progress) {
                        return;
                    }
                    argb[channel] = progress;
                    // Stored in the field as well as in argb, which is why a later show starts
                    // from this colour.
                    color = Color.argb(argb[0], argb[1], argb[2], argb[3]);
                    preview.setBackgroundColor(color);
                    if (listener != null) {
                        listener.onColorPicked(color);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Zero width with weight 1 lets the bar take all of the row that the label leaves.
            row.addView(bar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            content.addView(row);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(content);
        if (dialogTitle != 0) {
            builder.setTitle(dialogTitle);
        }
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (listener != null) {
                    // The colour is rebuilt from argb rather than read from color. When no slider
                    // moved, this still applies the forced 0xFF alpha.
                    listener.onColorSelected(dialogId, Color.argb(argb[0], argb[1], argb[2], argb[3]));
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (listener != null) {
                    listener.onDialogCancelSelected(dialogId);
                }
            }
        });
        // Covers closes that bypass the buttons, such as the back key, which the negative button's
        // listener does not see.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (listener != null) {
                    listener.onDialogCancelSelected(dialogId);
                }
            }
        });
        // Runs after every kind of close, OK and cancel included, so onDialogDismissed always
        // comes after the other callbacks.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (listener != null) {
                    listener.onDialogDismissed(dialogId);
                }
            }
        });
        builder.show();
    }

    /**
     * Converts dip to pixels and truncates the result. For example, 16 at a density of 1.5 gives
     * 24 pixels.
     */
    private static int dp(Context context, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }
}

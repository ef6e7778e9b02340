package com.milevia.widget.colorpicker;

/**
 * Callbacks of ColorPickerDialog. dialogId is the id given to the builder.
 */
public interface ColorPickerDialogListener {
    /**
     * The user confirmed color.
     */
    void onColorSelected(int dialogId, int color);

    /**
     * The dialog closed, after any of the other callbacks.
     */
    void onDialogDismissed(int dialogId);

    /**
     * The user cancelled, by the cancel button or by backing out of the dialog.
     */
    void onDialogCancelSelected(int dialogId);

    /**
     * Called live each time the colour changes while the dialog is open.
     */
    void onColorPicked(int color);
}

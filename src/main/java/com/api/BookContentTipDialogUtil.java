/*
 * Builds and shows a centered, borderless confirmation dialog that tells the user a book has gone
 * offline. The dialog has a single confirm action.
 */
package com.api;

import android.app.Activity;
import android.app.Dialog;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.onedrop.reader.R;
import com.milevia.ui.XApp;

public class BookContentTipDialogUtil {
    public static void showFormatUnsupportDialog(Activity activity, String cancelTxt, String format, final Runnable onConfirm) {

    }

    public static void showBookOffLineTipDialog(Activity activity, String cancelTxt, String bookTitle, final Runnable onConfirm) {
        final Dialog dialog = new Dialog(activity, R.style.dialog_noboder);
        // The layout is inflated through the application context, not the activity, before it is
        // attached to the dialog.
        View dialogView = LayoutInflater.from(XApp.getInstance().getApplicationContext())
                .inflate(R.layout.wm_exchange_vip_confirm_dialog, null);
        dialog.setContentView(dialogView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The confirm button dismisses first and then runs the optional callback, so onConfirm
        // never runs while the dialog is still on screen.
        dialogView.findViewById(R.id.txt_vip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (onConfirm != null)
                    onConfirm.run();
            }
        });
        // Hiding the cancel view leaves confirm as the only button.
        dialogView.findViewById(R.id.txt_cancel).setVisibility(View.GONE);
        TextView textView = (android.widget.TextView) dialogView.findViewById(R.id.txt_tip);
        // The title is formatted into the resource string, and Html.fromHtml then renders any
        // markup that string contains.
        textView.setText(Html.fromHtml(String.format(XApp.getInstance().getResources().getString(R.string.book_offline_tip), bookTitle)));
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setWindowAnimations(R.style.dialog_noboder);
        dialogWindow.setGravity(Gravity.CENTER);
        // The width is the display width minus 40 pixels, so a 1080-pixel screen gives a
        // 1040-pixel dialog.
        lp.width = activity.getWindowManager().getDefaultDisplay().getWidth() - 40;
        dialogWindow.setAttributes(lp);
        // Skipping show() while the activity is finishing avoids attaching a window to an activity
        // that is going away.
        if (!activity.isFinishing())
            dialog.show();

    }

}

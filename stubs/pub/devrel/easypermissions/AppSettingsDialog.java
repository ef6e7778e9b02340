// Stands in for pub.devrel:easypermissions 0.x's AppSettingsDialog (the served 3.0.0 lacks
// Builder(Activity, String) and setNegativeButton(String, listener)): a dialog that sends the user
// to the app's system settings page for the request code.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class AppSettingsDialog {
    private final Builder b;

    private AppSettingsDialog(Builder b) {
        this.b = b;
    }

    public void show() {
        new AlertDialog.Builder(b.activity)
                .setCancelable(false)
                .setTitle(b.title)
                .setMessage(b.rationale)
                .setPositiveButton(b.positive != null ? b.positive : b.activity.getString(android.R.string.ok),
                        (dialog, which) -> b.activity.startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", b.activity.getPackageName(), null)), b.requestCode))
                .setNegativeButton(b.negative != null ? b.negative : b.activity.getString(android.R.string.cancel), b.negativeListener)
                .show();
    }

    public static class Builder {
        private final Activity activity;
        private final String rationale;
        private String title, positive, negative;
        private DialogInterface.OnClickListener negativeListener;
        private int requestCode = 16061;

        public Builder(Activity activity, String rationale) {
            this.activity = activity;
            this.rationale = rationale;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setPositiveButton(String text) {
            this.positive = text;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negative = text;
            this.negativeListener = listener;
            return this;
        }

        public Builder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public AppSettingsDialog build() {
            return new AppSettingsDialog(this);
        }
    }
}

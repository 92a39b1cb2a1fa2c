// Small replacement for EasyPermissions' settings dialog (pub.devrel.easypermissions.AppSettingsDialog),
// whose served version starts its own AndroidX activity: an AlertDialog whose positive button opens this
// app's system settings screen for result, under DEFAULT_SETTINGS_REQ_CODE.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

/**
 * Cancel only closes this dialog, so onActivityResult comes only after the settings screen, while
 * the library's version also reports a cancel under DEFAULT_SETTINGS_REQ_CODE; an unset title or
 * rationale gets no default text here, unlike the library's.
 */
public class AppSettingsDialog {

    public static final int DEFAULT_SETTINGS_REQ_CODE = 16061;

    private final Activity activity;
    private final int titleResId;
    private final int rationaleResId;

    private AppSettingsDialog(Activity activity, int titleResId, int rationaleResId) {
        this.activity = activity;
        this.titleResId = titleResId;
        this.rationaleResId = rationaleResId;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setTitle(titleResId)
                .setMessage(rationaleResId)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> activity.startActivityForResult(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null)),
                        DEFAULT_SETTINGS_REQ_CODE))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static class Builder {
        private final Activity activity;
        private int titleResId;
        private int rationaleResId;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTitle(int titleResId) {
            this.titleResId = titleResId;
            return this;
        }

        public Builder setRationale(int rationaleResId) {
            this.rationaleResId = rationaleResId;
            return this;
        }

        public AppSettingsDialog build() {
            return new AppSettingsDialog(activity, titleResId, rationaleResId);
        }
    }
}

// Small replacement for EasyPermissions (pub.devrel.easypermissions.EasyPermissions), whose served
// version (3.0.0) is built on AndroidX and does not work beside the support library: runtime
// permission requests with a rationale, and their results handed to PermissionCallbacks and to the
// @AfterPermissionGranted method.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EasyPermissions {

    public interface PermissionCallbacks extends ActivityCompat.OnRequestPermissionsResultCallback {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks the system for perms, for the activity. When the system says the user should be told why
     * first, the rationale is shown, and its OK button asks; cancelling it counts as denial.
     * Permissions that are all granted already count as granted at once.
     */
    public static void requestPermissions(final Activity activity, String rationale, final int requestCode,
            final String... perms) {
        boolean showRationale = false;
        for (String perm : perms) {
            showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, perm);
        }
        request(activity, activity, showRationale, rationale, requestCode, perms,
                () -> ActivityCompat.requestPermissions(activity, perms, requestCode));
    }

    /**
     * The same for a support Fragment, whose onRequestPermissionsResult gets the system's answer.
     */
    public static void requestPermissions(final Fragment fragment, String rationale, final int requestCode,
            final String... perms) {
        boolean showRationale = false;
        for (String perm : perms) {
            showRationale |= fragment.shouldShowRequestPermissionRationale(perm);
        }
        request(fragment.getActivity(), fragment, showRationale, rationale, requestCode, perms,
                () -> fragment.requestPermissions(perms, requestCode));
    }

    private static void request(Activity activity, final Object host, boolean showRationale, String rationale,
            final int requestCode, final String[] perms, final Runnable askSystem) {
        if (hasPermissions(activity, perms)) {
            onRequestPermissionsResult(requestCode, perms, results(perms, PackageManager.PERMISSION_GRANTED), host);
        } else if (!showRationale) {
            askSystem.run();
        } else {
            new AlertDialog.Builder(activity)
                    .setMessage(rationale)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> askSystem.run())
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> onRequestPermissionsResult(
                            requestCode, perms, results(perms, PackageManager.PERMISSION_DENIED), host))
                    .show();
        }
    }

    private static int[] results(String[] perms, int result) {
        int[] grantResults = new int[perms.length];
        Arrays.fill(grantResults, result);
        return grantResults;
    }

    /**
     * Hands the result to each receiver that is a PermissionCallbacks (granted ones, then denied
     * ones), and, when every permission was granted, calls the receiver's methods annotated
     * {@code @AfterPermissionGranted(requestCode)}.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
            Object... receivers) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        for (Object receiver : receivers) {
            if (receiver instanceof PermissionCallbacks) {
                if (!granted.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsGranted(requestCode, granted);
                }
                if (!denied.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsDenied(requestCode, denied);
                }
            }
            if (!granted.isEmpty() && denied.isEmpty()) {
                runAnnotatedMethods(receiver, requestCode);
            }
        }
    }

    /**
     * A denied permission is denied for good when the system no longer wants a rationale shown for
     * it (the user ticked "don't ask again").
     */
    public static boolean somePermissionPermanentlyDenied(Activity activity, List<String> deniedPerms) {
        for (String perm : deniedPerms) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                return true;
            }
        }
        return false;
    }

    private static void runAnnotatedMethods(Object receiver, int requestCode) {
        for (Class<?> type = receiver.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                AfterPermissionGranted annotation = method.getAnnotation(AfterPermissionGranted.class);
                if (annotation != null && annotation.value() == requestCode) {
                    method.setAccessible(true);
                    try {
                        method.invoke(receiver);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException(e.getCause());
                    }
                }
            }
        }
    }
}

package android.support.v13.app;

import android.app.Fragment;

/**
 * Stand-in for support-v13's FragmentCompat, which no registry serves: the permission request
 * goes straight to the platform Fragment.
 */
public class FragmentCompat {
    public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        fragment.requestPermissions(permissions, requestCode);
    }
}

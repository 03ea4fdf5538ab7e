package androidx.fragment.app;

import android.app.Fragment;

/**
 * Stand-in for AndroidX's FragmentManager, handing each call on to the framework's
 * android.app.FragmentManager.
 */
public final class FragmentManager {
    public final android.app.FragmentManager manager;

    public FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    public Fragment findFragmentByTag(String tag) {
        return manager.findFragmentByTag(tag);
    }
}

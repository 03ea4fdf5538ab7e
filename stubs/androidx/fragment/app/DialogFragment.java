package androidx.fragment.app;

import android.content.Context;

/**
 * Stand-in for AndroidX's DialogFragment. The framework's own android.app.DialogFragment does the
 * work under the same member names; this adds the AndroidX members the app calls that it lacks.
 */
public class DialogFragment extends android.app.DialogFragment {
    /** The context the fragment is attached to. */
    public final Context requireContext() {
        return getActivity();
    }

    /** The fragment manager that shows this fragment. */
    public final FragmentManager getParentFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }

    public void show(FragmentManager manager, String tag) {
        show(manager.manager, tag);
    }
}

package androidx.fragment.app;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for AndroidX's DialogFragment under the short member names the app calls. Every call is
 * handed on to the framework's own android.app.DialogFragment, which does the work.
 */
public class DialogFragment extends android.app.DialogFragment {
    /** The dialog, once created. */
    public Dialog e0;
    /** The view returned by r(), once created. */
    public View E;
    /** The arguments. */
    public Bundle f;

    /** Attach. */
    public void p(FragmentActivity activity) {
    }

    /** Create. */
    public void q(Bundle bundle) {
    }

    /** The dialog. */
    public Dialog I(Bundle bundle) {
        return super.onCreateDialog(bundle);
    }

    /** The view. */
    public View r(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    /** View created. */
    public void z(View view) {
    }

    /** Start. */
    public void x() {
    }

    /** Sets the theme. */
    public final void J(int theme) {
        setStyle(STYLE_NORMAL, theme);
    }

    /** Context. */
    public final Context D() {
        return getActivity();
    }

    /** Resources. */
    public final Resources h() {
        return getResources();
    }

    /** Dismiss. */
    public final void H(boolean allowStateLoss, boolean fromOnDismiss) {
        if (allowStateLoss) {
            dismissAllowingStateLoss();
        } else {
            dismiss();
        }
    }

    /** Its fragment manager. */
    public final FragmentManager g() {
        return new FragmentManager(getFragmentManager());
    }

    public void show(FragmentManager manager, String tag) {
        show(manager.manager, tag);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        f = getArguments();
        if (context instanceof FragmentActivity) {
            p((FragmentActivity) context);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        q(bundle);
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        e0 = I(bundle);
        return e0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        E = r(inflater, container);
        return E;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        z(view);
    }

    @Override
    public void onStart() {
        super.onStart();
        x();
    }
}

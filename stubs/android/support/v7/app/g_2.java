package android.support.v7.app;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.n_2;

/**
 * Stand-in for an obfuscated support-library name that no registry serves: the dialog fragment
 * base of the app's dialogs. It extends the real android.support.v7.app.AppCompatDialogFragment
 * and maps the obfuscated member names onto it.
 */
public class g_2 extends AppCompatDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return d1(savedInstanceState);
    }

    /** onCreateDialog under its obfuscated name; subclasses override it. */
    public Dialog d1(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    /** getActivity() under its obfuscated name; the host is always an n_2. */
    public final n_2 g() {
        return (n_2) getActivity();
    }

    /** getResources() under its obfuscated name. */
    public final Resources y() {
        return getResources();
    }

    /** show(manager, tag) under its obfuscated name. */
    public void g1(FragmentManager manager, String tag) {
        show(manager, tag);
    }
}

package android.support.v4.app;

/**
 * Stand-in for an obfuscated support-library name that no registry serves: the app's
 * FragmentActivity base. It hands on to the real android.support.v4.app.FragmentActivity.
 */
public class n_2 extends FragmentActivity {

    /** getSupportFragmentManager() under its obfuscated name. */
    public FragmentManager g() {
        return getSupportFragmentManager();
    }
}

package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for an obfuscated support-library name that no registry serves: the AppCompat
 * AlertDialog, used only as the holder of its builder a_2, which hands on to the real
 * android.support.v7.app.AlertDialog.Builder.
 */
public final class b_2 {

    private b_2() {
    }

    /** AlertDialog.Builder under its obfuscated name; every setter returns this builder. */
    public static class a_2 {
        private final AlertDialog.Builder builder;

        public a_2(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** setTitle */
        public a_2 k(CharSequence title) {
            builder.setTitle(title);
            return this;
        }

        /** setMessage */
        public a_2 f(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** setPositiveButton */
        public a_2 i(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        /** setNegativeButton */
        public a_2 g(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        /** setSingleChoiceItems */
        public a_2 j(int itemsId, int checkedItem, DialogInterface.OnClickListener listener) {
            builder.setSingleChoiceItems(itemsId, checkedItem, listener);
            return this;
        }

        /** setView */
        public a_2 l(View view) {
            builder.setView(view);
            return this;
        }

        /** create */
        public AlertDialog a() {
            return builder.create();
        }
    }
}

/*
 * Shows StoragePermissionDialog inside a minimal host activity, then checks its title, its
 * two-part message and that its negative Done button closes it. HostActivity only applies the app
 * theme before super.onCreate, so the appcompat AlertDialog is built with it. The test shows the
 * fragment through the support fragment manager and runs the pending transactions so that the
 * dialog exists. It reads the dialog back as an AlertDialog, clicks Done, and idles the main
 * looper before checking isShowing.
 */
package dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import com.alsatro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoragePermissionDialogTest {

    public static class HostActivity extends FragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }
    }

    @Test
    public void showsRationaleThenInstructionAndDoneCloses() {
        FragmentActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        StoragePermissionDialog fragment = new StoragePermissionDialog();
        fragment.show(activity.getSupportFragmentManager(), "export");
        // Until the show transaction runs, the fragment has not created its dialog.
        activity.getSupportFragmentManager().executePendingTransactions();

        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("Storage access permission", title.getText().toString());
        TextView message = dialog.findViewById(android.R.id.message);
        // The message is the rationale string, then a blank line made of newline, space, newline,
        // then fixed instruction text.
        assertEquals(activity.getString(R.string.permission_storage_rationale) + "\n \n"
                + "Please allow storage access in the previous permission dialog, or going to your device settings -> App -> AlsaTro -> storage",
                message.getText().toString());

        Button done = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Done", done.getText().toString());
        done.performClick();
        // Idling runs whatever the click queued, so the dialog's state is final before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}

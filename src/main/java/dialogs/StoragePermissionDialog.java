/*
 * Shows a message explaining why storage access is needed and how to grant it in the device
 * settings, with a Done button that only closes the dialog.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;

import com.alsatro.R;

public class StoragePermissionDialog extends AppCompatDialogFragment {



    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(getActivity());



        builder.setTitle("Storage access permission");


        // The rationale string comes first, then a blank line, then the fixed instructions; if the
        // lookup gives null, only the instructions are shown.
        String msg = getResources().getString(R.string.permission_storage_rationale);
        if(msg == null)msg="";
        else msg +="\n \n";
        msg += "Please allow storage access in the previous permission dialog, or going to your device settings -> App -> AlsaTro -> storage";
        builder.setMessage(msg);


                    // The dialog requests no permission itself; Done only dismisses it.
                    builder.setNegativeButton("Done", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
        return builder.create();
    }
}

package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.g_2;

import com.alsatro.R;

public class StoragePermissionDialog extends g_2 {



    @Override
    public Dialog d1(Bundle savedInstanceState) {


        android.support.v7.app.b_2.a_2 builder =
                new android.support.v7.app.b_2.a_2(g());



        builder.k("Storage access permission");


        String msg = y().getString(R.string.permission_storage_rationale);
        // A null rationale yields just the fixed instruction; otherwise a blank line separates the
        // two parts.
        if(msg == null)msg="";
        else msg +="\n \n";
        msg += "Please allow storage access in the previous permission dialog, or going to your device settings -> App -> AlsaTro -> storage";
        builder.f(msg);


                    builder.g("Done", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
        return builder.a();
    }
}

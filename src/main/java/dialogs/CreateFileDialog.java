/*
 * Builds an alert dialog that asks for a name and saves either the current file or a given shape,
 * depending on whether setShape supplied a shape before the dialog was created. setup must run
 * first: it hands over the workspace, whose page title prefills the name field, and the event
 * manager that receives the save request. On Save the storage permission is checked first; without
 * it only the permission dialog is shown and nothing is posted. With it, a FileEvent is posted,
 * and in file mode the page title is then set to the typed name.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import app.events.EventManager;
import app.events.FileEvent;
import app.export.FileUtil;
import app.export.PermissionHelper;
import app.shape.BaseShape;
import com.alsatro.R;
import com.alsatro.Workspace;

public class CreateFileDialog extends AppCompatDialogFragment {

    /**
     * Set by setup; read for the prefilled name, the checkbox visibility and the title update
     * after a file save.
     */
    private Workspace paper;
    /**
     * Assigned in both branches of onCreateDialog; the Save listeners read it when clicked, not
     * when built.
     */
    private EditText nameField = null;
    /**
     * Hidden in shape mode but still assigned, so the field always refers to the current layout's
     * checkbox.
     */
    private CheckBox checkBox;
    /**
     * Read only inside onCreateDialog, so a shape set after the dialog is created does not change
     * its mode.
     */
    private BaseShape shape;
    /**
     * Receives the FileEvent from either Save button.
     */
    private EventManager fileSaver;


    public void setShape(BaseShape shape) {
        this.shape = shape;
    }

    /**
     * Both modes inflate the same layout; the shape branch picks the title, hides the PNG option
     * and changes what the posted event carries.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.file_namer, null);


        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(getActivity());

        if (shape == null) {
            CheckBox cb = (CheckBox) view.findViewById(R.id.cb_save_png);
            checkBox  = cb;
            // The checkbox visibility and the title lookup below are both guarded against a
            // missing paper.
            if(paper == null)
            cb.setVisibility(View.GONE);

            nameField = (EditText) view.findViewById(R.id.name_edit_text);
            // set the current filename.

            if (paper != null && paper.getPage().getTitle() != null && !paper.getPage().getTitle().trim().equals(""))
                nameField.setText(FileUtil.removeExtension(paper.getPage().getTitle()));


            builder.setTitle("Create New File:")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Without storage permission the click only shows the permission
                            // explanation; the typed name is dropped and no event is posted.
                            if(!PermissionHelper.hasStoragePermission(getActivity())){
                                PermissionHelper.showExportDialog(getActivity());
                            }
                            else {
                                String filename = nameField.getText().toString();

                                // The PNG flag travels inside the event, so the event manager's
                                // listener decides what to write.
                                boolean shouldSavePNG = checkBox.isChecked();
                                FileEvent fe = new FileEvent(filename, shouldSavePNG);
                                fileSaver.post(fe);

                                // Runs after posting, so the next file dialog prefills with this
                                // name.
                                paper.getPage().setTitle(filename);

                            }
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

        } else {
            // Shape mode offers no PNG option, so the checkbox is always hidden here.
            CheckBox cb = (CheckBox) view.findViewById(R.id.cb_save_png);
            checkBox  = cb;
            cb.setVisibility(View.GONE);

            nameField = (EditText) view.findViewById(R.id.name_edit_text);

            builder.setTitle("Create New Shape:")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if(!PermissionHelper.hasStoragePermission(getActivity())){
                                PermissionHelper.showExportDialog(getActivity());
                            }
                            else {
                                String filename = nameField.getText().toString();
                                // The event carries the shape instead of a PNG flag, and the page
                                // title is left unchanged.
                                FileEvent fe = new FileEvent(filename, shape);
                                fileSaver.post(fe);
                            }
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
        }
        // Set after both branches because each one works on the same inflated view.
        builder.setView(view);
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Must be called before the dialog is shown; both values are used by the Save listeners.
     */
    public void setup(Workspace paper, EventManager em) {
        this.paper = paper;
        this.fileSaver = em;

    }
}

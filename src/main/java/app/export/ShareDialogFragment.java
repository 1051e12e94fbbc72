/*
 * Dialog offering the options from R.array.share_dialog_options for the current workspace: index 0
 * shares a JPG, 1 shares a PNG and any other index exports an SVG. The highlighted row is kept in
 * selectedOption until Okay. Okay first makes sure the activity and workspace fields are set and
 * storage permission is held, then dispatches. Image sharing asks the workspace for a file Uri and
 * starts a chooser straight away. SVG export renders the workspace to SVG text, writes it
 * asynchronously into a new folder under the public Pictures directory and hands the share steps
 * to continuations on the write's result.
 */
package app.export;

import geometry.NameGenerator;
import geometry.Item;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.alsatro.MainAndroidActivity;
import com.alsatro.R;
import com.alsatro.Workspace;
import com.alsatro.ui.menu.HintController;

import svg.SvgWriter;

import java.io.File;

import javax.xml.parsers.ParserConfigurationException;

public class ShareDialogFragment extends android.support.v7.app.AppCompatDialogFragment {
    /**
     * Workspace that supplies both the exported image and the SVG document.
     */
    private Workspace exporter;
    private MainAndroidActivity activity;
    /**
     * Index of the highlighted row; 0 preselects the JPG option.
     */
    private int selectedOption = 0;

    //jpegToggle should be true if the mode is jpeg and false if it is png
    private void shareImage(boolean fileTypeTogglePressed, boolean jpegToggle) {
        String name = NameGenerator.generate();
        // fileTypeTogglePressed true gives "IMG_<name>.jpg" and MIME type image/jpeg, false gives
        // ".png" and image/png. The encoding follows jpegToggle, so callers pass matching flags.
        String fileName = "IMG_" + name + (fileTypeTogglePressed ? ".jpg" : ".png");
        Uri imageUri = exporter.exportImage(fileName, jpegToggle);
        if (imageUri == null) {
            HintController.showStaticMessage("Generate JPG failed");
            return;
        }
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setData(imageUri);
        // The Uri is set both as data and as EXTRA_STREAM; apps receiving ACTION_SEND read the
        // stream extra.
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        shareIntent.setType(fileTypeTogglePressed ? "image/jpeg" : "image/png");
        Intent intent = Intent.createChooser(shareIntent, "share");

        // If no installed app can handle the send, nothing happens and no message is shown.
        if (shareIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            getActivity().startActivity(intent);
        }
    }

    private void exportSvg() {
        String name = NameGenerator.generate();
        // Each export gets its own folder named with a fresh generated name, and the same name
        // goes into the file name, giving Pictures/<name>/SVG_<name>.svg.
        String folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator+name;

        SvgWriter.RenderOptions renderOptions = new SvgWriter.RenderOptions();
        renderOptions.width = 0;
        renderOptions.height = 0;
        renderOptions.thumbnail = false;
        renderOptions.useTransform = true;
        renderOptions.title = folder;
        renderOptions.fillVisible = false;

        SvgWriter writer = new SvgWriter();
        String svg;
        try {
            svg = writer.documentToSvg(exporter, renderOptions);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            svg = null;
        }
        // A parser setup failure and a null result from the writer both end here with the same
        // hint.
        if (svg == null) {
            HintController.showStaticMessage("Failed to create SVG");
            return;
        }

        File svgFile = FileUtil.getOrCreateFile(folder,"SVG_"+name+".svg",true);
        // A folder or file that cannot be made ends the export without any message.
        if(svgFile==null){
            return;
        }
        final Uri imageUri = Uri.fromFile(svgFile);
        if(imageUri==null){
            return;
        }
        // The toast shows as soon as the file exists, before the asynchronous write has been
        // started.
        String msg = "Your SVG file is also saved at " + folder + " with compressed copies of the images in this file. " +
                "Fonts used are available from Google Fonts.";
        Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM, 0, 50);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();

        // writeStringAsync returns at once. The first continuation builds the send intent and
        // passes it on as its return value; the second shows the chooser. execute starts the
        // chain.
        FileUtil.writeStringAsync(svg, svgFile).then(new Item.Continuation() {
            @Override
            public Object resume(Object o) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setData(imageUri);
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                shareIntent.setType("image/svg+xml");

                return shareIntent;
            }
        }).then(new Item.Continuation() {
            @Override
            public Object resume(Object o) {
                // Receives the intent returned by the previous continuation.
                Intent shareIntent = (Intent)o;
                Intent intent = Intent.createChooser(shareIntent, "share");
                if (shareIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    getActivity().startActivity(intent);
                }
                return null;
            }
        }).execute();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setTitle("Share and export")
                .setSingleChoiceItems(R.array.share_dialog_options, selectedOption, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedOption=which;
                    }
                })
                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Both share paths write to external storage, so without permission the
                        // user is shown the permission dialog instead and must press Okay again
                        // afterwards.
                        // After the system recreates this fragment, init has not been called
                        // again, so the fields are taken from the host activity.
                        if (activity == null || exporter == null) {
                            activity = (MainAndroidActivity) getActivity();
                            exporter = activity.getController().getEditor();
                        }
                        if (!PermissionHelper.hasStoragePermission(activity)) {
                            PermissionHelper.showExportDialog(activity);
                            return;
                        }
                        Log.d(this.getClass().getSimpleName(), "Okay " + id);
                        switch (selectedOption){
                            case 0:
                                shareImage(true, true);
                                //Share JPG
                                break;
                            case 1:
                                //Share PNG
                                shareImage(false, false);
                                break;
                            default:
                                //Export SVG
                                exportSvg();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Supplies the workspace and host activity; when these are null, Okay takes them from the host
     * activity.
     */
    public void init(Workspace exporter, MainAndroidActivity activity) {
        this.activity = activity;
        this.exporter = exporter;
    }
}

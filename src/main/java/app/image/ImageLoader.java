/*
 * Turns images into page shapes, sized to fit the view. A content URI is resolved to a file path
 * through MediaStore when possible, and loadFile is then used; otherwise its bytes are decoded
 * through the content resolver. Both routes decode twice: first for bounds only, then with a
 * power-of-two subsample that keeps the image within three quarters of the view. Items from files
 * and URIs are added to the workspace, announced with an update event and recorded for undo.
 * loadBytes and loadFromSource only build the item. init must run before any view-based load,
 * because canvasView and shapeFactory are set there.
 */
package app.image;

import geometry.TransformMatrix;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.Toast;

import com.alsatro.AppController;
import com.alsatro.MainAndroidActivity;
import com.alsatro.Workspace;
import com.alsatro.ui.PadView;
import com.alsatro.ui.menu.HintController;

import app.undo.AddShapesAction;
import app.events.ShapeUpdateEvent;
import app.pelvara.PelvaRa;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ImageLoader
{

	private PadView									canvasView;

	private MainAndroidActivity						activity;
	private AppController								settings;
	private Workspace									shapeFactory;
	/**
	 * Alternates between 0 and 1: the first out-of-memory shows a notice, the second clears the
	 * undo history and resets the count.
	 */
	private int											undoWarningCount		= 0;

	/**
	 * Only stores the collaborators; the view and workspace are looked up later in init.
	 */
	public ImageLoader(AppController settings, MainAndroidActivity context)
	{
		this.settings = settings;
		this.activity = context;
	}

	private ImageItem decodeUri(Uri uri)
	{

		int width = canvasView.getWidth();
		int height = canvasView.getHeight();
		float maxWidth = getMaxWidth();
		float maxHeight = getMaxHeight();

		Bitmap bitmap = null;

		ParcelFileDescriptor parcelFD = null;
		try
		{
			parcelFD = activity.getContentResolver().openFileDescriptor(uri, "r");
			FileDescriptor imageSource = parcelFD.getFileDescriptor();
			// Decode image size
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, this fills only outWidth and outHeight and returns no
			// bitmap.
			bitmap = BitmapFactory.decodeFileDescriptor(imageSource, null, o2);

			int imageHeight = o2.outHeight;
			int imageWidth = o2.outWidth;
			int scale = 1;
			// Halves until the image fits. With an 800x600 view the limits are 600x450; a
			// 4000x3000 image needs scale 8 to reach 500x375, using integer division.
			while (imageHeight / scale > maxHeight || imageWidth / scale > maxWidth)
			{
				scale *= 2;
			}
			o2.inSampleSize = scale;

			o2.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFileDescriptor(imageSource, null, o2);
		}
		catch (FileNotFoundException e)
		{
			// Both caught failures leave bitmap null, so the method returns null.
			HintController.showStaticMessage("Problem with loading file");
		}
		catch (OutOfMemoryError e)
		{
			showLowMemoryWarning();
		}
		finally
		{
			if (parcelFD != null)
				try
				{
					parcelFD.close();
				}
				catch (IOException e)
				{
				}
		}

		if (bitmap != null)
		{
			// The top-left corner goes a quarter of the way into the view. An image at the
			// three-quarter size limit therefore ends at the view's far edges.
			int centreX = width / 4;
			int centreY = height / 4;
			float centerX = shapeFactory.toPageX(centreX);
			float centerY = shapeFactory.toPageY(centreY);
			ImageItem item = createImageItem(bitmap, centerX, centerY, null);
			return item;
		}

		return null;
	}

	/**
	 * The transform is applied before addShape, so the workspace receives the item already placed.
	 * The item is then announced and pushed as an undoable addition.
	 */
	private ImageItem createImageItem(Bitmap bitmap, float centerX, float centerY, TransformMatrix transform)
	{
		ImageItem item = new ImageItem(bitmap, centerX, centerY);
		if (transform != null)
			item.applyTransform(transform);
		shapeFactory.addShape(item, false, false);

		settings.getTaskQueue().post(new ShapeUpdateEvent(item));
		settings.getUndoManager().addAction(new AddShapesAction(item));
		return item;
	}

	/**
	 * Reads the DATA column of the first row. A missing cursor, an empty result or any thrown
	 * error gives null.
	 */
	private String queryFilePath(Uri uri)
	{
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = null;
		try
		{
			cursor = activity.getContentResolver().query(uri, projection, null, null, null);
			if (cursor != null)
			{
				cursor.moveToFirst();
				return cursor.getString(cursor.getColumnIndex(projection[0]));
			}
		}
		catch (Throwable th)
		{
			return null;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	private float getMaxHeight()
	{
		// The multiplication happens before the integer division: a height of 1001 gives 3003 / 4
		// = 750.
		return canvasView.getHeight() * 3 / 4;
	}

	private float getMaxWidth()
	{
		return canvasView.getWidth() * 3 / 4;
	}

	private void showLowMemoryWarning()
	{
		Toast.makeText(activity, "Out of memory!", Toast.LENGTH_SHORT).show();
		if (undoWarningCount <= 0)
		{
			HintController.showStaticMessage("Sorry low memory, can't support that many items");
			undoWarningCount++;
		}
		else if (undoWarningCount >= 1)
		{
			HintController.showStaticMessage("Freeing up memory from undo items. Please wait a little bit");
			settings.getUndoManager().clearHistory();
			undoWarningCount = 0;
		}
	}

	/** Loads an image file, scaled down to fit three quarters of the view. */
	public ImageItem loadFile(File f)
	{
		// Uses the same quarter-of-view anchor and size limits as decodeUri.
		int width = canvasView.getWidth();
		int height = canvasView.getHeight();
		int centreX = width / 4;
		int centreY = height / 4;
		return decodeFile(f, shapeFactory.toPageX(centreX), shapeFactory.toPageY(centreY), getMaxWidth(), getMaxHeight());
	}

	/**
	 * Reads the EXIF orientation and builds a transform that turns the decoded pixels upright. For
	 * quarter turns it swaps width and height, so the size limits apply to the image as it will be
	 * shown.
	 */
	public ImageItem decodeFile(File f, float centerX, float centerY, float maxWidth, float maxHeight)
	{
		Bitmap bitmap = null;
		TransformMatrix transform = new TransformMatrix();
		try
		{
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			bitmap = BitmapFactory.decodeFile(f.getPath(), o);
			// A failure to read EXIF here, after the bounds-only pass, reaches the IOException
			// handler with no bitmap, so null is returned.
			ExifInterface exif = new ExifInterface(f.getPath());
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			int imageHeight;
			int imageWidth;
			switch (orientation)
			{
			case ExifInterface.ORIENTATION_UNDEFINED:
			case ExifInterface.ORIENTATION_NORMAL:
				imageHeight = o.outHeight;
				imageWidth = o.outWidth;
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				// A mirror only; the size is unchanged.
				transform.preScale(1, -1);
				imageHeight = o.outHeight;
				imageWidth = o.outWidth;
				break;
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				transform.preScale(-1, 1);
				imageHeight = o.outHeight;
				imageWidth = o.outWidth;
				break;
			// Mirrors, then continues into the 90-degree case for the turn and the swapped size.
			case ExifInterface.ORIENTATION_TRANSVERSE:
				transform.preScale(-1, 1);
				// No break here regardless of what @lint says
			case ExifInterface.ORIENTATION_ROTATE_90:
				transform.preRotate(90);
				// A quarter turn swaps the displayed width and height.
				imageHeight = o.outWidth;
				imageWidth = o.outHeight;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				transform.preRotate(180);
				imageHeight = o.outHeight;
				imageWidth = o.outWidth;
				break;
			// Mirrors, then continues into the 270-degree case.
			case ExifInterface.ORIENTATION_TRANSPOSE:
				transform.preScale(-1, 1);
				// No break here regardless of what @lint says
			case ExifInterface.ORIENTATION_ROTATE_270:
				transform.preRotate(270);
				imageHeight = o.outWidth;
				imageWidth = o.outHeight;
				break;
			default:
				imageHeight = o.outHeight;
				imageWidth = o.outWidth;
			}

			// Decode bitmap with inSampleSize set
			int scale = 1;
			// The same halving as in decodeUri, here measured against the displayed orientation.
			while (imageHeight / scale > maxHeight || imageWidth / scale > maxWidth)
			{
				scale *= 2;
			}
			o.inSampleSize = scale;

			o.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(f.getPath(), o);
			// After the full decode these give the subsampled bitmap's size in its stored
			// orientation, for example 500x375.
			int outHeight = o.outHeight;
			int outWidth = o.outWidth;
			switch (orientation)
			{
			// Shift the rotated image back to the origin.
			case ExifInterface.ORIENTATION_ROTATE_90:
			case ExifInterface.ORIENTATION_TRANSVERSE:
				// The offset is the stored height, so a 400x300 decoded bitmap is shifted by 300.
				transform.postTranslate(outHeight, 0);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
			case ExifInterface.ORIENTATION_TRANSPOSE:
				transform.postTranslate(0, outWidth);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				transform.postTranslate(outWidth, outHeight);
				break;
			}
		}
		catch (java.io.IOException e)
		{
			HintController.showStaticMessage("Problem with loading file");
		}
		catch (OutOfMemoryError e)
		{
			showLowMemoryWarning();
		}

		if (bitmap != null)
		{
			// The orientation turns the image about its own corner before it is placed.
			transform.postTranslate(centerX, centerY);
			// The position is passed as zero because the placement is already folded into
			// transform.
			ImageItem item = createImageItem(bitmap, 0, 0, transform);
			return item;
		}
		return null;
	}

	public ImageItem loadUri(Uri uri)
	{
		if (uri != null)
		{
			// Only the file route reads EXIF orientation; the URI fallback places the bitmap as
			// decoded.
			String path = queryFilePath(uri);
			if (path != null)
			{
				File f = new File(path);
				if (f.exists() && f.isFile())
				{
					return loadFile(f);
				}
			}

			ImageItem item = decodeUri(uri);

			return item;
		}
		return null;
	}

	public void init()
	{
		shapeFactory = settings.getEditor();
		canvasView = activity.getPadView();
	}

	/**
	 * No size limit is applied, the item is placed at the origin, and it is neither added to the
	 * workspace nor recorded for undo.
	 */
	public ImageItem loadBytes(byte[] bytes)
	{
		try
		{
			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			// Undecodable data gives no bitmap.
			if (bitmap == null)
				return null;
			ImageItem item = new ImageItem(bitmap, 0, 0);
			return item;
		}
		catch (OutOfMemoryError e)
		{
			showLowMemoryWarning();
			return null;
		}
	}

	public ImageItem loadFromSource(PelvaRa source)
	{
		try
		{
			Bitmap bitmap = source.captureBitmap();
			// The source's position is truncated to whole units before it becomes the item's
			// top-left corner.
			ImageItem item = new ImageItem(bitmap, (int) source.getX(), (int) source.getY());
			return item;
		}
		catch (OutOfMemoryError e)
		{
			showLowMemoryWarning();
			return null;
		}
	}

}

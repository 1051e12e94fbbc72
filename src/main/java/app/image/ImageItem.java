/*
 * Wraps a bitmap as a movable page shape. The matrix field holds its placement, and updateBounds
 * maps the bitmap's pixel corners through it into points. Those corners feed the selection
 * outline, the control points and getPoints. Drawing instead uses transform, which is matrix
 * followed by the size factor from setSize. So any change to matrix or scale must be followed by
 * updateMatrix, and a change to matrix by updateBounds. toSvgElement exports the image as an SVG
 * image node. The pixels go into a PNG file under the title, or into an embedded base64 data URL,
 * with a transform that places them on the page.
 */
package app.image;

import geometry.Arc;
import geometry.Geometry;
import geometry.GeometryUtil;
import geometry.TransformMatrix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Base64;

import app.shape.BaseShape;
import app.shape.PointList;
import app.shape.Vec2;

import app.snap3.Connectable;
import app.snap3.FixedPointGroup;

import app.export.FileUtil;

import svg.ImageAttr;
import svg.SvgWriter;
import svg.TransformAttr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/*
 * Class representing images
 */
public class ImageItem extends BaseShape
{

	/**
	 * The copy constructor assigns this same reference, so copies draw the same pixels.
	 */
	private Bitmap			bitmap;
	/**
	 * Scratch buffer of four x,y pairs, created on the first updateBounds, that receives
	 * pointCoords mapped through matrix.
	 */
	private float[]			corners;
	/**
	 * Placement on the page: the constructor's translation plus every transform passed to
	 * applyTransform, without the size factor.
	 */
	private TransformMatrix	matrix	= new TransformMatrix();

	// The current corner points after transformation.
	private Vec2[]			points	= new Vec2[4];

	// The original rectangular corner points.
	private float[]			pointCoords;

	/**
	 * Size factor from setSize, applied only in transform. The corner points and bounds, which
	 * come from matrix alone, do not change with it.
	 */
	private float			scale;
	/**
	 * Derived from matrix and scale by updateMatrix, and read by draw; it goes stale if either
	 * input changes without that call.
	 */
	private TransformMatrix	transform;

	/**
	 * Cached outline of the four corners, built lazily by buildPath and emptied by updateBounds
	 * when the corners change.
	 */
	private Path			path;

	/**
	 * Returned by getLabel; each instance creates its own with itself as the argument.
	 */
	private FixedPointGroup	painter	= null;

	/*
	 * Creates an image item for the bitmap, translated to the given position.
	 */
	ImageItem(Bitmap bitmap, float centerX, float centerY)
	{
		scale = 1f;
		pointCoords = new float[8];
		path = new Path();
		painter = new FixedPointGroup(this);
		this.bitmap = bitmap;
		// The constructor's position becomes the page location of the bitmap's pixel (0,0), the
		// top-left corner.
		matrix.setTranslation(centerX, centerY);
		updateMatrix();

		// Corners in bitmap pixels as x,y pairs: top-left, top-right, bottom-right, bottom-left; a
		// 200x100 bitmap gives 0,0, 200,0, 200,100, 0,100.
		pointCoords[0] = 0;
		pointCoords[1] = 0;
		pointCoords[2] = this.bitmap.getWidth();
		pointCoords[3] = 0;
		pointCoords[4] = this.bitmap.getWidth();
		pointCoords[5] = this.bitmap.getHeight();
		pointCoords[6] = 0;
		pointCoords[7] = this.bitmap.getHeight();

		// Must follow the filling of pointCoords, because updateBounds maps those values through
		// matrix.
		updateBounds();
	}

	private void drawSelectionStroke(Canvas canvas, Paint paint)
	{
		Path path = buildPath();
		// Stroke width follows the size factor: 2 at scale 1, 3 at scale 1.5.
		paint.setStrokeWidth(2 * scale);
		applyHighlight(paint);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawPath(path, paint);
		// Clears the mask filter on the shared paint before draw reuses it for the bitmap.
		paint.setMaskFilter(null);
	}

	private Path buildPath()
	{
		// Starts at the last corner and then draws lines through all four, so the outline closes
		// back where it began. It rebuilds only after updateBounds has emptied the path.
		if (path.isEmpty() && points.length == 4)
		{
			int length = points.length;

			path.moveTo(points[length - 1].x, points[length - 1].y);
			for (Vec2 point : points)
			{
				path.lineTo(point.x, point.y);
			}
		}
		return path;
	}

	/**
	 * Maps the bitmap's corners through newTransform, measures the mapped edges and returns a size
	 * with the bitmap's aspect ratio. For example, a 400x200 bitmap under a transform that halves
	 * everything gives length1 200 and length2 100. newWidth is 200, and because 200 >= 200,
	 * newHeight is 100. Both factors are 0.5, so the result is {200, 100}.
	 */
	private int[] computeScaledSize(TransformMatrix newTransform)
	{
		int origBmWidth = bitmap.getWidth();
		int origBmHeight = bitmap.getHeight();

		// Calculate new size and scaling factors.
		PointList submitToMatrix = new PointList();
		submitToMatrix.addPoint(new Vec2(0, 0));
		submitToMatrix.addPoint(new Vec2(origBmWidth, 0));
		submitToMatrix.addPoint(new Vec2(origBmWidth, origBmHeight));
		submitToMatrix.addPoint(new Vec2(0, origBmHeight));
		float[] toMap = submitToMatrix.toFloatArray();
		newTransform.mapPoints(toMap);
		PointList distortedPoints = new PointList(toMap);
		float xScaling;
		float yScaling;
		// Length1 is the mapped top edge and length2 the mapped left edge, rounded down to whole
		// pixels.
		int length1 = (int) Math.hypot(distortedPoints.getPoint(1).x - distortedPoints.getPoint(0).x,
				distortedPoints.getPoint(1).y - distortedPoints.getPoint(0).y);
		int length2 = (int) Math.hypot(distortedPoints.getPoint(3).x - distortedPoints.getPoint(0).x,
				distortedPoints.getPoint(3).y - distortedPoints.getPoint(0).y);

		// The width can't be larger than the original bitmap.
		int newWidth = length1 > origBmWidth ? origBmWidth : length1;
		int newHeight = origBmHeight >= newWidth ? length2 : origBmHeight;
		xScaling = newWidth / (float) origBmWidth;
		yScaling = newHeight / (float) origBmHeight;

		// Use the smaller scaling factor for both axes to keep the aspect ratio.
		if (xScaling < yScaling)
		{
			yScaling = xScaling;
			newWidth = (int) (origBmWidth * xScaling);
			newHeight = (int) (origBmHeight * yScaling); // use scaling
		}
		else
		{
			xScaling = yScaling;
			newWidth = (int) (origBmWidth * xScaling);
			newHeight = (int) (origBmHeight * yScaling);
		}
		return new int[] { newWidth, newHeight };
	}

	private void updateMatrix()
	{
		// Copies matrix so that postScale leaves the placement matrix without the size factor.
		transform = new TransformMatrix(matrix);
		transform.postScale(scale, scale);
	}

	private void updateBounds()
	{
		if (corners == null)
			corners = new float[8];

		matrix.mapPointsTo(corners, pointCoords);
		// When updatePoints returns a new array, the cached path no longer matches, so it is
		// emptied for buildPath to rebuild.
		Vec2[] newPoints = Geometry.updatePoints(corners, points);

		if (newPoints != null)
		{
			this.points = newPoints;
			path.reset();
		}
		recomputeBounds();
	}

	@Override
	public void setSize(float sizeFactor)
	{
		// Only transform is rebuilt; corners, path and bounds are left as they are.
		scale = sizeFactor;
		updateMatrix();
	}

	@Override
	public void applyTransform(TransformMatrix transform)
	{
		super.applyTransform(transform);
		// The steps run in order: matrix first, then transform and corners are derived from it,
		// and the path is handled last.
		matrix.postConcat(transform);
		updateMatrix();
		updateBounds();
		// If updateBounds emptied the path, this copies an empty path that buildPath refills
		// later; otherwise the cached outline moves by the same transform.
		path = transform.copyPathTransformed(path);
	}

	@Override
	public List getPoints()
	{
		if (points == null)
			return null;
		// Returns GeometryUtil.triangulate applied to the four current corners.
		return GeometryUtil.triangulate(points);
	}

	@Override
	public Object clone()
	{
		// Delegates to the private copy constructor through copyShape.
		return copyShape();
	}

	@Override
	public BaseShape copyShape()
	{
		return new ImageItem(this);
	}

	@Override
	public Collection getChildren()
	{
		// Lies along the shorter bitmap edge: the top edge for a tall image, so 100x300 gives
		// (0,0) to (100,0), otherwise the left edge. It is then mapped through matrix without the
		// size factor.
		Arc child;
		if (bitmap.getHeight() > bitmap.getWidth())
			child = new Arc(new Vec2(0, 0), new Vec2(bitmap.getWidth(), 0));
		else
			child = new Arc(new Vec2(0, 0), new Vec2(0, bitmap.getHeight()));
		child.transform(matrix);
		return Collections.singleton(child);
	}

	@Override
	public void draw(Canvas canvas, Paint paint, int selectionOrder)
	{
		// 2 marks a selected shape
		if (selectionOrder == 2)
			drawSelectionStroke(canvas, paint);
		// Applied after any selection stroke so the bitmap is drawn with the shape's own style on
		// the same paint.
		style.applyTo(paint);
		canvas.drawBitmap(bitmap, transform.getMatrix(), paint);
	}

	@Override
	public Vec2 nearestPoint(Vec2 point, float range)
	{
		// Gives no point for any query.
		return null;
	}

	@Override
	public Connectable getLabel()
	{
		return painter;
	}

	@Override
	public Vec2[] getControlPoints()
	{
		// Hands out the internal array itself, so changes by a caller alter this item's corners.
		return points;
	}

	/**
	 * The PNG written by the last file export; it is reused while it exists and
	 * options.fillVisible is set.
	 */
	private File	savedFile;

	@Override
	public SvgWriter.SvgNode toSvgElement(SvgWriter.RenderOptions options)
	{
		Bitmap bitmapUsed;
		// The option's width and height become a final translation of the exported image.
		float newXOffset = options.width;
		float newYOffset = options.height;
		TransformMatrix scalingTransform = null;

		// Without includeDefaults, the export uses a full-resolution immutable copy; otherwise the
		// bitmap is resized to its shown size first.
		if (!options.includeDefaults)
			bitmapUsed = bitmap.copy(bitmap.getConfig(), false);
		else
		{
			// Scale the bitmap down to the size it is shown at.
			int[] newsize = computeScaledSize(matrix);
			// A 400x200 bitmap shown at half size gives newsize {200, 100}, so both factors are
			// 0.5.
			float xScale = (float) newsize[0] / bitmap.getWidth();
			float yScale = (float) newsize[1] / bitmap.getHeight();
			scalingTransform = new TransformMatrix();
			scalingTransform.setScaling(xScale, yScale);
			bitmapUsed = Bitmap.createScaledBitmap(bitmap, newsize[0], newsize[1], false);
		}
		if (bitmapUsed == null)
			return null;

		String imageUrl = null;
		// A file URL is used only when useTransform is set and the title is non-empty; every other
		// case embeds the pixels in the URL.
		if (options.useTransform && options.title != null && !options.title.equals(""))
		{
			if (savedFile != null && savedFile.exists() && options.fillVisible)
			{
				if (savedFile != null)
					imageUrl = "/images" + File.separator + savedFile.getName();
			}
			else
			{
				// The file is named from describe() and looked up or created through FileUtil
				// under options.title.
				String file = describe() + ".png";
				File imageFile = FileUtil.getOrCreateFile(options.title, file, true);
				FileOutputStream fos = null;
				try
				{
					fos = new FileOutputStream(imageFile);
					bitmapUsed.compress(Bitmap.CompressFormat.PNG, 100, fos);
					savedFile = imageFile;
				}
				catch (Exception e)
				{
					// Any write failure ends the export with null, so no node is produced.
					e.printStackTrace();
					return null;
				}
				finally
				{
					try
					{
						fos.close();
					}
					catch (Throwable th)
					{
					}
				}
				if (savedFile != null)
					imageUrl = "/images" + File.separator + savedFile.getName();
			}
		}
		else
		{
			// Compresses the PNG into memory and prefixes it as a base64 data URL.
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			bitmapUsed.compress(Bitmap.CompressFormat.PNG, 100, output);
			byte[] imageData = output.toByteArray();
			String encodedBytes = Base64.encodeToString(imageData, Base64.DEFAULT);
			String prefix = "data:image/png;base64,";
			imageUrl = prefix + encodedBytes;
		}

		if (imageUrl == null)
			return null; // Something is wrong, we failed to generate the url.

		SvgWriter.SvgNode imageElement = new SvgWriter.SvgNode(ImageAttr.TAG);

		// Width and height come from the exported bitmap.
		imageElement.putAttribute("id", describe());
		// Width and height are in the exported bitmap's pixels, and the transform maps them onto
		// the page.
		imageElement.putAttribute(ImageAttr.WIDTH, bitmapUsed.getWidth() + "");
		imageElement.putAttribute(ImageAttr.HEIGHT, bitmapUsed.getHeight() + "");
		// Starts from the placement without the size factor.
		TransformMatrix finalMatrix = new TransformMatrix(matrix);
		if (scalingTransform != null)
		{
			// For the half-size example, the inverse scaling doubles, so the 200x100 exported
			// pixels are stretched back to 400x200 before placement.
			TransformMatrix inverseScaling = new TransformMatrix();
			scalingTransform.invertInto(inverseScaling);
			finalMatrix.preConcat(inverseScaling); // Undo the earlier transform to make the transform valid in the new scaled space.
		}

		// Applied last, so the offset moves the image in page units after all placement.
		finalMatrix.postTranslate(newXOffset, newYOffset);
		imageElement.putAttribute(TransformAttr.TRANSFORM, SvgWriter.matrixToString(finalMatrix));

		imageElement.putAttribute(ImageAttr.XLINK, imageUrl);
		return imageElement;
	}

	/**
	 * The new item gets a fresh empty path and a null corners buffer; both are filled when first
	 * needed. It shares the source's bitmap, copies its matrix and scale, and rebuilds transform
	 * from them.
	 */
	private ImageItem(ImageItem image)
	{
		super();
		points = new Vec2[4];
		path = new Path();
		painter = new FixedPointGroup(this);
		for (int i = 0; i < points.length; i++)
			points[i] = (Vec2) image.points[i].clone();

		points = image.points.clone();
		pointCoords = image.pointCoords.clone();
		bitmap = image.bitmap;
		matrix = new TransformMatrix(image.matrix);
		scale = image.scale;
		updateMatrix();
	}

}

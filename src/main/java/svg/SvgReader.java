/*
 * Parses SVG text with a DOM parser into the editor's shape objects. parseShapes builds the tree
 * and finds the first svg element. readRoot then reads the canvas size and background and passes
 * each top-level child to readElement. readElement dispatches on the tag name to a reader method,
 * applies stroke and fill attributes through applyStyle, and recurses into group children. Every
 * shape created goes into the shared elements list, and nested shapes are also added to their
 * container, so the returned list holds groups and their members alike. decodeBitmap parses the
 * same kind of text on its own path and only extracts an embedded thumbnail.
 */
package svg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Base64;
import android.util.Log;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import curves.BezierCurve;
import app.editor.FontItem;
import app.editor.TextShape;
import app.ellipse.Ellipse;
import app.export.FileUtil;
import app.image.ImageItem;
import app.layout.BlockVector;
import app.shape.ArcShape;
import app.shape.BaseShape;
import app.shape.DotShape;
import app.shape.GroupShape;
import app.shape.LineShape;
import app.shape.PolygonShape;
import app.shape.SegmentPath;
import app.shape.ShapeContainer;
import app.shape.StrokeStyle;
import app.shape.Vec2;
import app.shape2.SimpleComposite;
import app.storage.StoragePaths;
import app.pelvara.PelvaRa;
import com.alsatro.AppController;
import com.alsatro.Workspace;
import com.alsatro.ui.menu.HintController;
import geometry.CrashLog;
import geometry.TransformMatrix;

/**
 * This parser is based on DOM, the SVG file might be too large to load into
 * memory
 * 
 */
public class SvgReader {
	/**
	 * Last DOM tree built by decodeBitmap or parseShapes; each successful parse replaces it.
	 */
	private Document document = null;
	private Workspace canvas = null;
	/**
	 * Source of the editor, view metrics, importer and font registry; readImage and readText
	 * dereference it, so they need a non-null controller.
	 */
	private AppController context = null;

	/**
	 * Every shape created while parsing, in document order, with each group ahead of its children;
	 * parseShapes returns this same list, and nothing in this class clears it, so a second parse
	 * on one reader appends to it.
	 */
	private List elements = new ArrayList();
	/**
	 * Canvas size: starts from the controller's view metrics and is replaced by the root's width
	 * and height attributes when they are non-empty.
	 */
	private float width = 0, height = 0;
	private int backgroundColor = Color.WHITE;

	/**
	 * With a null controller, both size fields stay zero until readRoot sets them.
	 */
	public SvgReader(AppController context) {
		this.context = context;
		if (context != null) {
			canvas = this.context.getEditor();
			width = this.context.getDocument().getViewMetrics().getWidth();
			height = this.context.getDocument().getViewMetrics().getHeight();
		}
	}

	/**
	 * Shared by decodeBitmap and parseShapes so both parse with the same settings; setFeature
	 * stops at the first rejected feature, so if the first call throws, the second is never
	 * attempted.
	 */
	private static DocumentBuilderFactory newFactory() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// a drawing never needs external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// the platform parser does not support these features
		}
		return factory;
	}

	/**
	 * Builds a fresh StrokeStyle from the element's presentation attributes and replaces the
	 * shape's style with it, while text and image items keep the style they already have. A bad
	 * colour is ignored, but a bad opacity, width or radius throws NumberFormatException before
	 * setStyle runs. readElement logs that exception and still adds the shape, unstyled by this
	 * call.
	 */
	private void applyStyle(BaseShape shape, Element element) {
		if (shape == null)
			return;

		if (shape instanceof TextShape || shape instanceof ImageItem) {
			return;
		}

		StrokeStyle style = new StrokeStyle();

		// FILL COLOR
		if (element.hasAttribute(StyleAttr.FILL_COLOR.toString())) {
			String colorString = element.getAttribute(
					StyleAttr.FILL_COLOR.toString()).trim();
			// Drops the leading '#', so "#ff0000" parses below as 0xFF0000 with no alpha byte;
			// text that is not hex is swallowed by the catch.
			colorString = colorString.substring(1);
			try {
				style.setFillColor(Integer.parseInt(colorString, 16));
			} catch (Exception e) {
			}
		}

		if (element.hasAttribute(StyleAttr.FILL_OPACITY.toString())) {
			String opacityString = element.getAttribute(StyleAttr.FILL_OPACITY
					.toString());
			double alpha = Double.parseDouble(opacityString);
			// Opacity is a fraction scaled to 0..255 and truncated, so 0.5 gives 127 and 1 gives
			// 255; values outside 0..1 are not clamped here.
			int iAlpha = (int) (alpha * 255.0);
			style.setFillAlpha(iAlpha);
		}

		if (element.hasAttribute(StyleAttr.STROKE_COLOR.toString())) {
			String colorString = element.getAttribute(
					StyleAttr.STROKE_COLOR.toString()).trim();
			colorString = colorString.substring(1);
			try {
				style.setStrokeColor(Integer.parseInt(colorString, 16));
			} catch (Exception e) {
			}
		}

		if (element.hasAttribute(StyleAttr.STROKE_OPACITY.toString())) {
			String opacityString = element
					.getAttribute(StyleAttr.STROKE_OPACITY.toString());
			double alpha = Double.parseDouble(opacityString);
			int iAlpha = (int) (alpha * 255.0);

			style.setStrokeAlpha(iAlpha);
		}

		if (element.hasAttribute(StyleAttr.STROKE_WIDTH.toString())) {
			style.setStrokeWidth(Float.parseFloat(element
					.getAttribute(StyleAttr.STROKE_WIDTH.toString())));
		}

		if (element.hasAttribute(StyleAttr.STROKE_DASH_ARRAY.toString())) {
			String dashStr = element.getAttribute(StyleAttr.STROKE_DASH_ARRAY
					.toString());

			try {
				// Dash lengths are whatever numbers parseNumbers finds, so "5,3" and "5 3" both
				// give {5, 3}; a malformed entry drops the dash but keeps the other values.
				Float[] floats = SvgUtil.parseNumbers(dashStr);
				float[] out = new float[floats.length];
				for (int i = 0; i < floats.length; i++)
					out[i] = floats[i];

				style.setDash(out);
			} catch (SvgException e) {
				e.printStackTrace();
			}
		}

		// Runs after stroke-width, so a dot's radius overrides it, truncated to an int: r="4.7"
		// sets width 4.
		if (shape instanceof DotShape) {
			if (element.hasAttribute(CircleAttr.R.toString())) {
				style.setStrokeWidth((int) Float.parseFloat(element
						.getAttribute(CircleAttr.R.toString())));
			}
		}

		// Polygons are filled only, whatever stroke attributes were read above.
		if (shape instanceof PolygonShape) {
			style.setStyle(Paint.Style.FILL);
		}

		// Only the value none, in any case and with surrounding spaces, hides the shape; any other
		// display value leaves visibility at the default.
		if (element.hasAttribute(StyleAttr.DISPLAY.toString())) {
			String value = element.getAttribute(StyleAttr.DISPLAY.toString())
					.trim().toLowerCase();
			if (value.equals("none"))
				style.setVisible(false);
		}

		shape.setStyle(style);
	}

	/**
	 * Turns one element into a shape, styles it, records it and, for group tags, reads the child
	 * elements with the new shape as parent. Unknown tags produce no shape, and their children are
	 * skipped too. Any Throwable from a reader is logged and shown as a hint, and the element is
	 * dropped, so one malformed element does not stop the rest of the file.
	 */
	private void readElement(ShapeContainer parent, Element element) {
		String tagName = element.getTagName().toLowerCase();

		BaseShape shape = null;
		try {
			if (tagName.equals(SvgTags.TAG.toString()))
				shape = readLine(element);
			else if (tagName.equals(EllipseAttr.TAG.toString())) {
				shape = readPointTriplet(element);
			} else if (tagName.equals(CircleAttr.TAG.toString()))
				shape = readCircle(element);
			else if (tagName.equals(PathAttr.TAG.toString()))
				shape = readPath(element);
			else if (tagName.equals(PolygonAttr.TAG.toString()))
				shape = readPolyline(element);
			else if (tagName.equals(ImageAttr.TAG.toString()))
				shape = readImage(element);
			else if (tagName.equals(TextAttr.TAG.toString()))
				shape = readText(element);
			else if (tagName.equals(WebViewAttr.TAG.toString()))
				shape = readWebView(element);
			else if (tagName.equals(GroupAttr.TAG.toString()))
				shape = readObject(element);
		} catch (Throwable e) {
			// add the exception handler, we will not make trouble
			// when the file format is a little error
			CrashLog.logStack("SVGReader", Log.getStackTraceString(e));
			// The hint is best effort; if showing it fails, parsing still continues.
			try {
				HintController.showStaticMessage("Warning, failed to load part of the file");
			} catch (Exception e2) {
			}
		}

		if (shape == null)
			return; // no shape is added, return directly

		// Only number format errors are caught here, and the shape is added either way.
		try {
			applyStyle(shape, element);
		} catch (NumberFormatException e) {
			CrashLog.logStack("SVGReader", Log.getStackTraceString(e));
		}

		// Top-level elements arrive from readRoot with a null parent, so only nested shapes are
		// added to a container as well as to the flat list.
		elements.add(shape);
		if (parent != null)
			parent.addShape(shape);

		// Children are read only when readObject returned a container, and each one is appended
		// after the group, so the flat list keeps parents ahead of members.
		if (tagName.equals(GroupAttr.TAG.toString())
				&& shape instanceof ShapeContainer) {
			// only supports ShapeContainer
			ShapeContainer container = (ShapeContainer) shape;
			NodeList list = element.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				if (list.item(i) instanceof Element)
					readElement(container, (Element) list.item(i));
			}
		}
	}

	/**
	 * Reads a path in one of three forms, chosen by the path-type attribute: a circle arc from
	 * explicit points, a filled area from a point list, or path data with one absolute move
	 * followed by absolute cubic curve commands. Curve data becomes a SegmentPath of BezierCurve
	 * segments. The raw-vector type instead feeds the same four-point groups into a BlockVector. A
	 * missing or unrecognised type is read as Bezier data.
	 */
	private BaseShape readPath(Element element) throws SvgException {
		try {
			int curve_type = 0;

			if (element.hasAttribute(PathAttr.PATH_TYPE.toString())) {
				String strType = element.getAttribute(PathAttr.PATH_TYPE
						.toString());
				// Start, end and middle must each yield at least two numbers, or parsing or
				// indexing throws and readElement drops the element; only the centre may be absent
				// or malformed, and then ArcShape gets null for it.
				if (strType.equals("circle-arc")) {
					// this path is a circle arc curve

					Float[] values = SvgUtil.parseNumbers(element
							.getAttribute(PathAttr.START_POINT.toString()));

					Vec2 start = new Vec2(values[0], values[1]);

					values = SvgUtil.parseNumbers(element
							.getAttribute(PathAttr.END_POINT.toString()));
					Vec2 end = new Vec2(values[0], values[1]);

					values = SvgUtil.parseNumbers(element
							.getAttribute(PathAttr.MIDDLE_POINT.toString()));
					Vec2 middle = new Vec2(values[0], values[1]);

					String centerStr = element
							.getAttribute(PathAttr.CIRCLE_CENTER.toString());
					Vec2 center = null;
					if (centerStr != null && !centerStr.isEmpty()) {
						try {
							values = SvgUtil.parseNumbers(centerStr);
							center = new Vec2(values[0], values[1]);
						} catch (SvgException e) {
							// this is a illegal point
						}
					}

					ArcShape shape = new ArcShape(start, end, middle, center);
					return shape;
				} else if (strType.equals("area")) {
					// the raw points are the raw lines, no bezier curve
					Vec2[] pts = SvgUtil.parsePoints(element
							.getAttribute(PathAttr.ROUGH_PTS.toString()));

					PolygonShape shape = new PolygonShape(pts);

					return shape;
				} else if (strType.equals("raw-vector")) {
					curve_type = 2;
				} else
					curve_type = 0; // bezier curve
			}

			// Only the first move command is used, and the text between it and the first curve
			// command must hold exactly two numbers; for example, numbers 10 20 give the start
			// point (10, 20).
			String data = element.getAttribute(PathAttr.PATH_DATA.toString());
			int move = data.indexOf(PathAttr.MOVE_TO_ABS.toString());
			int curveTo = data.indexOf(PathAttr.CONTROL_POINT_ABS.toString());
			// Both commands must be present, so a move with no curve is rejected instead of being
			// read as a single point.
			if (move == -1 || curveTo == -1)
				throw new SvgException("Curve parse failed");

			String subPath = data.substring(move + 1, curveTo); // +1 skips the move command
			Float[] values = SvgUtil.parseNumbers(subPath);

			if (values.length != 2)
				throw new SvgException("Not two float value for starting point of curve??");

			Vec2 prevPnt = new Vec2(values[0], values[1]);
			Vec2[] bzPoints = null;

			int nextPath = -1;
			SegmentPath path = new SegmentPath(null);
			BlockVector block = new BlockVector(null);
			// Each pass takes the text after the current curve command up to the next one, or to
			// the end of the data. The previous end point becomes the next segment's first point:
			// from start (0,0), the numbers 1 1 2 2 3 3 and then 4 4 5 5 6 6 give segments
			// (0,0)..(3,3) and (3,3)..(6,6).
			do {
				if (bzPoints != null)
					prevPnt = new Vec2(bzPoints[3]);

				subPath = data.substring(curveTo + 1, 
						(nextPath = data.indexOf(
								PathAttr.CONTROL_POINT_ABS.toString(), curveTo + 1)) == -1? data.length(): nextPath);

				// This is -1 after the last curve command, the same value that ends the loop.
				curveTo = nextPath; // next curve

				values = SvgUtil.parseNumbers(subPath);
				// A wrong count here aborts the whole path, not just this segment.
				if (values.length != 6)
					throw new SvgException(
							"should have 3 points for curve to for bezier line");

				bzPoints = new Vec2[4];
				bzPoints[0] = prevPnt;
				bzPoints[1] = new Vec2(values[0], values[1]);
				bzPoints[2] = new Vec2(values[2], values[3]);
				bzPoints[3] = new Vec2(values[4], values[5]);

				// Raw vectors store each segment's four points without building curve objects.
				if (curve_type == 2)
					block.addPoints(bzPoints);
				else {
					BezierCurve seg = new BezierCurve(bzPoints, path);
					path.appendSegment(seg);
				}
			} while (nextPath != -1);

			if (curve_type == 2)
				return block;

			path.attachSegmentHandles();
			return path;
		} catch (SvgException e) { // if throw exception, the line creation is
									// ignored
			Log.d("SVGReader", Log.getStackTraceString(e));
			// Logged here and rethrown, so readElement still drops the element.
			throw e;
		}
	}

	/**
	 * Builds an Ellipse from three "x,y" strings in the average, pc and sc attributes, passed in
	 * that order; "3.5,4" gives (3.5, 4), and values after the second are ignored. A missing
	 * attribute makes nextToken throw, and non-numeric text makes parseFloat throw; readElement
	 * catches either and skips the element.
	 */
	private Ellipse readPointTriplet(Element element) {
		String xyStr = element.getAttribute("average");
		String centerStr = element.getAttribute("pc");
		String curveCenterStr = element.getAttribute("sc");

		StringTokenizer token = new StringTokenizer(xyStr, ",");
		Vec2 point = new Vec2(Float.parseFloat(token.nextToken()),
				Float.parseFloat(token.nextToken()));

		token = new StringTokenizer(centerStr, ",");
		Vec2 point2 = new Vec2(Float.parseFloat(token.nextToken()),
				Float.parseFloat(token.nextToken()));

		token = new StringTokenizer(curveCenterStr, ",");
		Vec2 point3 = new Vec2(Float.parseFloat(token.nextToken()),
				Float.parseFloat(token.nextToken()));

		Ellipse ellipse = new Ellipse(new Vec2(point), new Vec2(point2),new
				Vec2(point3)
		);

		return ellipse;
	}

	/**
	 * Reads an image whose link is either a file reference or inline base64 PNG data. A file is
	 * resolved by its name in the temporary images directory and decoded at the element's width
	 * and height. Inline data is base64-decoded and handed to loadBytes. A valid matrix transform
	 * is then applied to the result.
	 */
	private ImageItem readImage(Element element) throws SvgException {
		TransformMatrix matrix = SvgUtil.parseMatrix(element
				.getAttribute(TransformAttr.TRANSFORM.toString()));
		
		String xlink = element.getAttribute(ImageAttr.XLINK.toString());
		
		final String base64Header = "data:image/png;base64,";
		ImageItem image;
		// Only the PNG data header is recognised; any other link, including other inline image
		// types, is treated as a file reference.
		int base64Index = xlink.indexOf(base64Header);

		if (base64Index == -1) {
			// means it is a file path
			String fileName = xlink.substring(xlink.lastIndexOf('/') + 1,
					xlink.length());
			String strWidth = element.getAttribute(ImageAttr.WIDTH.toString());
			String strHeight = element
					.getAttribute(ImageAttr.HEIGHT.toString());

			File file = FileUtil.getOrCreateFile(StoragePaths.tempImagesDirectory, fileName, false);
			if (file == null || !file.exists())
				throw new SvgException("Can not find image file");
			
			// Width and height must be integer strings; a value like 10.5 throws and the element
			// is skipped.
			int width = Integer.parseInt(strWidth);
			int height = Integer.parseInt(strHeight);
			image = context.getImporter().decodeFile(
					file, 0, 0, width, height);
		} else {
			String strPngImageBase64Def = xlink.substring(base64Index
					+ base64Header.length());
			byte[] img = Base64.decode(strPngImageBase64Def, Base64.DEFAULT);

			image = context.getImporter().loadBytes(img);
		}
		// A null image is returned unchanged, and readElement then adds nothing.
		if (image != null && matrix != null) {
			image.applyTransform(matrix);	
		}
		
		return image;
	}

	/**
	 * Every circle becomes a DotShape at its centre; the radius is not read here but by
	 * applyStyle, which uses it as the dot's stroke width.
	 */
	private BaseShape readCircle(Element element) {
		String cx = element.getAttribute(CircleAttr.CX.toString());
		String cy = element.getAttribute(CircleAttr.CY.toString());

		// the dot shape is a special type of circle shape
		DotShape shape = new DotShape(new Vec2(Float.parseFloat(cx), Float
				.parseFloat(cy)));

		return shape;
	}

	private PolygonShape readPolyline(Element element) {
		String pts = element.getAttribute(PolygonAttr.POINTS.toString());
		SvgUtil.parsePoints(pts);
		return new PolygonShape();
	}

	/**
	 * A group whose type equals USERG in any case becomes a GroupShape; every other group,
	 * including one with no type, becomes a SimpleComposite.
	 */
	private BaseShape readObject(Element element) {
		String type = element.getAttribute(GroupAttr.TYPE.toString());
		return type.equalsIgnoreCase("USERG")? new GroupShape(): new SimpleComposite();
	}

	/**
	 * All four coordinates are required; a missing one is an empty string, parseFloat throws, and
	 * readElement skips the element.
	 */
	private LineShape readLine(Element element) {
		String x1 = element.getAttribute(SvgTags.X1.toString());
		String y1 = element.getAttribute(SvgTags.Y1.toString());
		String x2 = element.getAttribute(SvgTags.X2.toString());
		String y2 = element.getAttribute(SvgTags.Y2.toString());

		LineShape line = new LineShape(new Vec2(Float.parseFloat(x1),
				Float.parseFloat(y1)), new Vec2(Float.parseFloat(x2),
				Float.parseFloat(y2)), null, null);
		return line;
	}

	/**
	 * Builds a TextShape from position, box size, colour, font, gravity and transform. Its text
	 * joins, with no separator, every tspan descendant, so tspans holding Hello and World give
	 * HelloWorld. The box is width wide and box-height tall, or square when box-height is absent.
	 */
	private TextShape readText(Element element) {
		String x = element.getAttribute(TextAttr.X.toString());
		String y = element.getAttribute(TextAttr.Y.toString());
		String width = element.getAttribute(TextAttr.WIDTH.toString());
		String boxHeight = element.getAttribute(TextAttr.BOX_HEIGHT.toString());
		String color = element.getAttribute(StyleAttr.STROKE_COLOR.toString());
		String fontSize = element
				.getAttribute(TextAttr.FONT_SIZE.toString());

		// context.getCamera() serves as the font registry; an unknown family or name falls back to
		// its default font.
		FontItem font = SvgUtil.resolveFont(element, context.getCamera());

		StringBuilder builder = new StringBuilder();
		NodeList childNodes = element.getElementsByTagName(TextAttr.TSPAN
				.toString());
		for (int i = 0; i < childNodes.getLength(); i++) {
			Element e = (Element) childNodes.item(i);
			builder.append(e.getTextContent());
		}

		float startx = Float.parseFloat(x);
		float starty = Float.parseFloat(y);

		TextShape text = new TextShape(context, startx, starty);
		// Width must be an integer string, or this throws and the text element is skipped.
		int wd = Integer.parseInt(width);
		// Font size is divided by display density, so size 24 at density 2 gives a spacing of 12.
		float spc = Float.parseFloat(fontSize)
				/ context.getDocument().getViewMetrics().getDensity();
		int hg = boxHeight != null && !boxHeight.isEmpty() ? Integer.parseInt(boxHeight) : wd;
		text.resetGravity();
		text.setBoundsRect(new RectF(startx, starty, startx + wd, starty + hg));

		TextView view = text.getEditText();

		String str = builder.toString();
		view.setText(str);
		view.setText(str);

		// read gravity
		if (element.hasAttribute(TextAttr.GRAVITY.toString())) {
			int gravity = Integer.parseInt(element
					.getAttribute(TextAttr.GRAVITY.toString()));
			text.getEditText().setGravity(gravity);
		}

		StrokeStyle ls = new StrokeStyle();
		ls.setFillPattern(font);
		ls.setSpacing(spc);
		// The colour must be a form Color.parseColor accepts, such as #RRGGBB; an empty or unknown
		// value throws and readElement drops the text.
		ls.setStrokeColor(Color.parseColor(color));
		text.setStyle(ls);

		String transform = element.getAttribute(TransformAttr.TRANSFORM
				.toString());

		// A matrix and a rotation may both be present; the matrix goes first. One rotate number
		// passes the angle alone, three pass the angle and a point, and any other count is
		// ignored.
		if (transform != null && transform.length() != 0) {
			TransformMatrix matrix = SvgUtil.parseMatrix(transform);
			if (matrix != null)
				text.applyTransform(matrix);

			// if it is a rotation, apply rotation
			Float[] rotateAngle = SvgUtil.parseRotate(transform);
			if (rotateAngle != null) {
				if (rotateAngle.length == 1)
					text.rotate(rotateAngle[0]);
				else if (rotateAngle.length == 3) {
					text.rotate(rotateAngle[0], rotateAngle[1], rotateAngle[2]);
				}
			}

		}

		return text;
	}

	/**
	 * Builds a PelvaRa from position, size, integer scroll offsets and URL attributes; any missing
	 * or malformed number returns null, which readElement treats as no shape.
	 */
	private PelvaRa readWebView(Element element) {
		String x = element.getAttribute(WebViewAttr.X.toString());
		String y = element.getAttribute(WebViewAttr.Y.toString());
		String width = element.getAttribute(WebViewAttr.WIDTH.toString());
		String height = element.getAttribute(WebViewAttr.HEIGHT.toString());
		String scrollX = element.getAttribute(WebViewAttr.SCROLL_X.toString());
		String scrollY = element.getAttribute(WebViewAttr.SCROLL_Y.toString());
		String url = element.getAttribute(WebViewAttr.URL.toString());
		try {
			float startx = Float.parseFloat(x);
			float starty = Float.parseFloat(y);
			float wd = Float.parseFloat(width);
			float hg = Float.parseFloat(height);
			int sX = Integer.parseInt(scrollX);
			int sY = Integer.parseInt(scrollY);

			return new PelvaRa(context, url, startx, starty, wd, hg, sX, sY);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads the canvas size and background from the root, then reads each direct child element as
	 * a top-level shape; text and comment nodes between elements are skipped. Empty size
	 * attributes keep the constructor's values. Unlike child elements, a malformed root attribute
	 * is not caught and propagates out of parseShapes.
	 */
	private void readRoot(Element root) {
		NodeList list = root.getChildNodes();
		String width = root.getAttribute(SvgAttr.WIDTH.toString());
		String height = root.getAttribute(SvgAttr.HEIGHT.toString());
		String bgColor = root.getAttribute(StyleAttr.BACKGROUND.toString());

		if (width != null && !width.equals("")) {
			this.width = Float.parseFloat(width);
		}

		if (height != null && !height.equals("")) {
			this.height = Float.parseFloat(height);
		}

		if (bgColor != null && !bgColor.equals("")) {
			// The '#' is optional, so #ffffff and ffffff both give 0xFFFFFF; eight hex digits
			// above 7fffffff overflow int and throw.
			int beginIndex = 0;
			if (bgColor.startsWith("#"))
				beginIndex = 1;
			backgroundColor = Integer.parseInt(bgColor.substring(beginIndex),
					16);
		}

		for (int i = 0; i < list.getLength(); i++) {
			if (!(list.item(i) instanceof Element))
				continue;
			Element element = (Element) list.item(i);
			readElement(null, element);
		}
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public float getHeight() {
		return height;
	}

	public float getWidth() {
		return width;
	}

	/**
	 * Returns the first thumbnail element under the first svg element, decoded from base64 into a
	 * Bitmap. Returns null when there is no parsed document, no svg or thumbnail element, or
	 * undecodable data.
	 */
	public Bitmap decodeBitmap(final String content) {
		DocumentBuilderFactory factory = newFactory();
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.parse(new InputSource(new StringReader(content)));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (document == null)
			return null;

		NodeList list = document.getElementsByTagName("svg");
		if (list.getLength() < 1)
			return null;

		list = ((Element) list.item(0)).getElementsByTagName(ThumbnailAttr.TAG
				.toString());

		if (list.getLength() < 1)
			return null;

		Element element = (Element) list.item(0);
		String format = element.getAttribute(ThumbnailAttr.FORMAT.toString());
		String base64 = element.getTextContent();
		// Everything from the first '=' is cut off, so "abcd==" becomes "abcd".
		int ndx = base64.indexOf('=');
		if (ndx > 0) // remove padding char
			base64 = base64.substring(0, ndx);

		Bitmap result = null;
		try {
			byte[] data = Base64.decode(base64, 0);
			// decodeByteArray gives null for bytes it cannot decode, while bad base64 throws, is
			// logged, and also leaves null.
			result = BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			Log.d("SVGReader", Log.getStackTraceString(e));
		}

		return result;
	}

	/**
	 * Parses the content, reads the first svg element and returns the shared elements list, or
	 * null when there is no document or svg element; afterwards the getters report the root's size
	 * and background.
	 */
	public List<BaseShape> parseShapes(final String content) {
		DocumentBuilderFactory factory = newFactory();
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.parse(new InputSource(new StringReader(content)));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (document == null)
			return null;

		NodeList list = document.getElementsByTagName("svg");
		if (list.getLength() < 1)
			return null;

		readRoot((Element) list.item(0));
		return elements;
	}
}

/*
 * Turns a workspace or a single shape into SVG text through a DOM Document and an XML Transformer.
 * Each shape supplies an SvgNode (tag, attributes, styles, text, children), and buildElement or
 * buildGroupElement copies it into DOM elements, recursing through composite shapes. applyStyle
 * converts a StrokeStyle into fill and stroke entries on a node. shapeToSvg and documentToSvg
 * reset the shared writer, document and workspace fields on each call, so one instance should
 * serve one conversion at a time.
 */
package svg;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.media.ThumbnailUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import app.shape.BaseShape;
import app.shape.StrokeStyle;
import app.shape.Vec2;
import app.shape2.CompositeShape;
import com.alsatro.Workspace;
import geometry.TransformMatrix;

public class SvgWriter {
    /**
     * These fields are per-conversion state. The public methods replace document, stringWriter,
     * streamResult and svgDocument at the start of each call, and the private builders read them.
     */
    private Document document = null;
    private DocumentBuilder documentBuilder = null;
    private DocumentBuilderFactory documentBuilderFactory = null;
    private StreamResult streamResult = null;
    private Transformer transformer = null;
    private Workspace svgDocument = null;
    private StringWriter stringWriter = null;
    /**
     * Tree of the tag, attributes, styles, extras and text that a shape hands to the writer. Keys
     * are plain Objects, so enum constants and their toString strings are different keys.
     */
    public static class SvgNode {
        /**
         * Created only by the first addChild, so getChildren returns null for a node that has
         * never had a child.
         */
        private List children;
        private Map extras;
        private Map attributes;
        private Object tag;
        private Object text;
        private Map styles;
        private SvgNode parent;
        /**
         * With no tag the node has a null tag, and callers that call getTag().toString() need it
         * set first.
         */
        public SvgNode() {
            this(null);
        }
        public SvgNode(Object tag) {
            this.tag = tag;
            this.attributes = new HashMap();
            this.styles = new HashMap();
            this.extras = new HashMap();
        }
        public void putAttribute(Object key, String value) {
            this.attributes.put(key, value);
        }
        /**
         * Also links the child back to this node through setParent.
         */
        public void addChild(SvgNode node) {
            if (this.children == null) {
                this.children = new ArrayList();
            }
            this.children.add(node);
            node.setParent(this);
        }
        public void putExtra(Object key, String value) {
            this.extras.put(key, value);
        }
        public void putStyle(Object key, String value) {
            this.styles.put(key, value);
        }
        public Map getAttributes() {
            return this.attributes;
        }
        public List getChildren() {
            return this.children;
        }
        public Map getExtras() {
            return this.extras;
        }
        public Map getStyles() {
            return this.styles;
        }
        public Object getTag() {
            return this.tag;
        }
        public Object getText() {
            return this.text;
        }
        public void removeAttribute(Object key) {
            this.attributes.remove(key);
        }
        public void removeStyle(Object key) {
            this.styles.remove(key);
        }
        public void setParent(SvgNode parent) {
            this.parent = parent;
        }
        public void setTag(Object key) {
            this.tag = key;
        }
        public void setText(Object key) {
            this.text = key;
        }
    }
    /**
     * Flags passed through to each shape's toSvgElement and to the writer methods. The writer
     * itself reads only thumbnail and wrapInSvg.
     */
    public static class RenderOptions {

        public float width;
        public float height;
        public boolean includeDefaults;
        public boolean thumbnail;
        public boolean wrapInSvg;
        public boolean useTransform;
        public String title;
        public boolean fillVisible;
        /**
         * Defaults: include defaults, write a thumbnail, no svg wrapper, no transform, no title,
         * fill visible. Width and height stay 0.
         */
        public RenderOptions() {
            this.includeDefaults = true;
            this.thumbnail = true;
            this.wrapInSvg = false;
            this.useTransform = false;
            this.title = null;
            this.fillVisible = true;
        }
    }
    /**
     * Creates a first writer and stream, which each public method replaces. If factory
     * configuration fails, the exception is only printed and transformer or documentBuilder stays
     * null.
     */
    public SvgWriter() {
        this.stringWriter = new StringWriter();
        this.streamResult = new StreamResult(this.stringWriter);
        final TransformerFactory transfac = TransformerFactory.newInstance();
        try {
            this.transformer = transfac.newTransformer();
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        }
        this.documentBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            this.documentBuilder = this.documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e2) {
            e2.printStackTrace();
        }
    }
    /**
     * Renders the workspace to a bitmap and appends a base64 PNG of a reduced copy as a thumbnail
     * element. If rendering yields null, nothing is appended.
     */
    private void appendThumbnail(Element documentElement) {
        Element svgThumb = this.document.createElement(ThumbnailAttr.TAG.toString());
        svgThumb.setAttribute(ThumbnailAttr.FORMAT.toString(), "base64");
        Bitmap bitmap1 = this.svgDocument.renderBitmap(false, true);
        if (bitmap1 == null) {
            return;
        }
        // The pixel count is divided by 240000 in integer arithmetic and clamped to at least 1.
        // For 1200×800, 960000 / 240000 = 4. For 600×500 the quotient is 1, so the size is kept.
        float scale = bitmap1.getWidth() * bitmap1.getHeight() / 240000;
        if (scale <= 1.0f) {
            scale = 1.0f;
        }
        // Dividing each side by the square root of scale brings the area near 240000 pixels: for
        // 1200×800, sqrt(4) = 2 gives 600×400.
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap1, (int)(bitmap1.getWidth() / Math.sqrt(scale)), (int)(bitmap1.getHeight() / Math.sqrt(scale)));
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.PNG, 100, bOut);
        byte[] data = bOut.toByteArray();
        // Flag 0 is Base64.DEFAULT, which breaks the output into lines.
        String base64Str = Base64.encodeToString(data, 0);
        svgThumb.setTextContent(base64Str);
        documentElement.appendChild(svgThumb);
    }
    /**
     * Writes each vertex as "x,y" offset by the base, followed by a space. For example (1,2) with
     * base (10,20) gives "11.0,22.0 ". It returns null for a null or empty array.
     */
    public static String toPointsString(Vec2[] vertex, float xBase, float yBase) {
        if (vertex == null || vertex.length < 1) {
            return null;
        }
        StringBuilder polyLinePoints = new StringBuilder();
        for (int i = 0; i < vertex.length; ++i) {
            polyLinePoints.append(vertex[i].x + xBase + "," + (vertex[i].y + yBase) + " ");
        }
        return polyLinePoints.toString();
    }
    /**
     * Starts with an absolute move to vertex 0, then writes one cubic command per step from the
     * three vertices at i, i+1 and i+2.
     */
    public static String toPathString(Vec2[] vertex) {
        if (vertex == null || vertex.length < 1) {
            return null;
        }
        StringBuilder polyLinePoints = new StringBuilder();
        Vec2 startPt = vertex[0];
        polyLinePoints.append(PathAttr.MOVE_TO_ABS.toString() + startPt.x + " " + startPt.y + " ");
        // The step is four, so each group after the start skips one vertex. With 8 vertices, i = 1
        // writes v1..v3 and i = 5 writes v5..v7, and v4 is not written.
        for (int i = 1; i < vertex.length; i += 4) {
            polyLinePoints.append(PathAttr.CONTROL_POINT_ABS.toString() + vertex[i].x + " " + vertex[i].y + ", ");
            polyLinePoints.append(" " + vertex[i + 1].x + " " + vertex[i + 1].y + ", ");
            polyLinePoints.append(" " + vertex[i + 2].x + " " + vertex[i + 2].y);
        }
        return polyLinePoints.toString();
    }
    /**
     * Reads the nine matrix values, lets SvgUtil.toMatrix produce the SVG-ordered values, and
     * joins them with commas inside "matrix(...)".
     */
    public static String matrixToString(final TransformMatrix matrix) {
        final float[] matrixValue = new float[9];
        matrix.getValues(matrixValue);
        final float[] svgMatrix = SvgUtil.toMatrix(matrixValue, true);
        final StringBuilder stringValue = new StringBuilder();
        stringValue.append(TransformAttr.MATRIX.toString() + "(");
        for (int i = 0; i < svgMatrix.length; ++i) {
            stringValue.append("" + svgMatrix[i]);
            if (i < svgMatrix.length - 1) {
                stringValue.append(",");
            }
        }
        stringValue.append(")");
        return stringValue.toString();
    }
    /**
     * Creates an element from the composite's SvgNode attributes, skipping null keys or values
     * with a log line. It then appends one child per contained shape, recursing for nested
     * composites and skipping shapes that build to null.
     */
    private Element buildGroupElement(final CompositeShape is, final RenderOptions options) {
        final SvgNode svgNode = is.toSvgElement(options);
        Element currentElement = this.document.createElement(svgNode.getTag().toString());
        for (final Map.Entry<Object, String> entry : (Set<Map.Entry<Object, String>>) svgNode.getAttributes().entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) {
                    Log.d("SVGParser", "attribute is null for shape: " + is.describe());
                } else {
                    currentElement.setAttribute(entry.getKey().toString(), entry.getValue());
                }
            }
        // A composite with no shape collection is returned as an empty element with only its
        // attributes.
        final Collection<BaseShape> shapes = is.allShapes();
        if (shapes == null) {
            return currentElement;
        }
        for (BaseShape shape : shapes) {
            Element shapeElement;
            if (shape instanceof CompositeShape) {
                shapeElement = buildGroupElement((CompositeShape) shape, options);
            } else {
                shapeElement = buildElement(shape, options);
            }
            if (shapeElement != null) {
                currentElement.appendChild(shapeElement);
            }
        }
        return currentElement;
    }
    /**
     * Converts one shape's SvgNode into an element. Returns null when the shape gives no node, and
     * composites go to buildGroupElement instead.
     */
    private Element buildElement(final BaseShape shape, final RenderOptions options) {
        Element currentElement = null;
        if (shape instanceof CompositeShape) {
            currentElement = buildGroupElement((CompositeShape) shape, options);
            return currentElement;
        }
        final SvgNode svgNode = shape.toSvgElement(options);
        if (svgNode == null) {
            return null;
        }
        currentElement = this.document.createElement(svgNode.getTag().toString());
        final Map<Object, String> svgAttributes = svgNode.getAttributes();
        final Map<Object, String> svgStyles = svgNode.getStyles();
        for (final Map.Entry<Object, String> entry : svgAttributes.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                Log.d("SVGParser", "attribute is null for shape: " + shape.describe());
            } else {
                currentElement.setAttribute(entry.getKey().toString(), entry.getValue());
            }
        }
        // Styles are written as plain XML attributes, the same way as attributes. A style key
        // equal to an attribute key overwrites the attribute value.
        for (final Map.Entry<Object, String> entry : svgStyles.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                Log.d("SVGParser", "attribute is null for shape: " + shape.describe());
            } else {
                currentElement.setAttribute(entry.getKey().toString(), entry.getValue());
            }
        }
        if (svgNode.getText() != null) {
            currentElement.setTextContent(svgNode.getText().toString());
        }
        // Copies only one level of children: each child's tag, attributes and text. The children's
        // styles and their own children are not written.
        if (svgNode.getChildren() != null && svgNode.getChildren().size() > 0) {
            final List childList = svgNode.getChildren();
            for (int i = 0; i < childList.size(); ++i) {
                final Element childElement = this.document.createElement(((SvgNode) childList.get(i)).getTag().toString());
                for (Map.Entry<Object, String> childAttribue : (Set<Map.Entry<Object, String>>) ((SvgNode) childList.get(i)).getAttributes().entrySet()) {
                    if (childAttribue.getKey() == null || childAttribue.getValue() == null) {
                        Log.d("SVGParser", "attribute is null for child shape attr: " + childAttribue.getKey().toString());
                    } else {
                        childElement.setAttribute(childAttribue.getKey().toString(), childAttribue.getValue());
                    }
                }
                if (((SvgNode) childList.get(i)).getText() != null) {
                    childElement.setTextContent(((SvgNode) childList.get(i)).getText().toString());
                }
                currentElement.appendChild(childElement);
            }
        }
        return currentElement;
    }
    /**
     * Writes fill entries for FILL and FILL_AND_STROKE and stroke entries for STROKE and
     * FILL_AND_STROKE, then hides the node when the style is not visible.
     */
    public static void applyStyle(final SvgNode svgNode, final StrokeStyle inputSttyle) {
        if (inputSttyle.getStyle() == Paint.Style.FILL || inputSttyle.getStyle() == Paint.Style.FILL_AND_STROKE) {
            // Alpha is scaled to 0..1; an alpha of 128 gives about 0.502. With alpha 0 only the
            // opacity is written and no fill color is set.
            final double fillOpacity = inputSttyle.getFillAlpha() / 255.0f;
            svgNode.putStyle(StyleAttr.FILL_OPACITY.toString(), "" + fillOpacity);
            if (fillOpacity > 0.0) {
                // The alpha byte is set first, so toHexString gives eight digits and stripping
                // two characters leaves the RGB, whatever the alpha (written as the opacity).
                final String colorStr = "#" + Integer.toHexString(inputSttyle.getFillColor() | 0xff000000).substring(2);
                svgNode.putStyle(StyleAttr.FILL_COLOR.toString(), colorStr);
            }
        }
        if (inputSttyle.getStyle() == Paint.Style.STROKE || inputSttyle.getStyle() == Paint.Style.FILL_AND_STROKE) {
            final float strokeOpacity = inputSttyle.getStrokeAlpha() / 255.0f;
            // The dash intervals are written only when both a dash effect and intervals exist.
            // They are joined with commas, so {10, 5} becomes "10.0,5.0". This one goes into the
            // attribute map, not the styles.
            final float[] dashArray = inputSttyle.getDashIntervals();
            if (inputSttyle.getDashEffect() != null && dashArray != null) {
                String dashedArrayStr = "";
                for (int i = 0; i < dashArray.length; ++i) {
                    if (i == dashArray.length - 1) {
                        dashedArrayStr += "" + dashArray[i];
                    } else {
                        dashedArrayStr += "" + dashArray[i] + ",";
                    }
                }
                svgNode.putAttribute(StyleAttr.STROKE_DASH_ARRAY.toString(), dashedArrayStr);
            }
            svgNode.putStyle(StyleAttr.STROKE_OPACITY.toString(), "" + strokeOpacity);
            final String colorStr = "#" + Integer.toHexString(inputSttyle.getStrokeColor() | 0xff000000).substring(2);
            svgNode.putStyle(StyleAttr.STROKE_COLOR.toString(), colorStr);
            final float width = inputSttyle.getStrokeWidth();
            svgNode.putStyle(StyleAttr.STROKE_WIDTH.toString(), "" + width);
            // Pure stroke styles set fill to none; FILL_AND_STROKE keeps the fill written above.
            if (inputSttyle.getStyle() == Paint.Style.STROKE) {
                svgNode.putStyle(StyleAttr.FILL_COLOR.toString(), "none");
            }
        }
        // Applied after the fill and stroke entries, so a hidden shape keeps its colors but gets
        // display none.
        if (!inputSttyle.isVisible()) {
            svgNode.putStyle(StyleAttr.DISPLAY.toString(), "none");
        }
    }
    /**
     * Builds SVG for a single shape. Returns "" when the shape produces no element or when the
     * transform throws a NullPointerException.
     */
    public String shapeToSvg(final Workspace svgDocument, final BaseShape shape, final RenderOptions options) throws ParserConfigurationException {
        // A fresh writer and document on each call keep output from earlier calls out of this
        // result.
        this.stringWriter = new StringWriter();
        this.streamResult = new StreamResult(this.stringWriter);
        // appendThumbnail reads this workspace field, so it must be set before any element is
        // built.
        this.svgDocument = svgDocument;
        this.document = this.documentBuilder.newDocument();
        final Element currentElement = buildElement(shape, options);
        if (currentElement == null) {
            return "";
        }
        // When wrapInSvg is set, the element is placed inside an svg root that declares the SVG
        // and XLink namespaces and has type "shape". Otherwise the element itself becomes the
        // document root.
        if (options.wrapInSvg) {
            final Element svgElement = this.document.createElement(SvgAttr.TAG.toString());
            svgElement.setAttribute("xmlns", "http://www.w3.org/2000/svg");
            svgElement.setAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink");
            svgElement.setAttribute(SvgAttr.TYPE.toString(), "shape");
            svgElement.appendChild(currentElement);
            this.document.appendChild(svgElement);
        } else {
            this.document.appendChild(currentElement);
        }
        final DOMSource output = new DOMSource(this.document);
        try {
            this.transformer.setOutputProperty("omit-xml-declaration", "yes");
            this.transformer.transform(output, this.streamResult);
        } catch (TransformerException e) {
            e.printStackTrace();
        } catch (NullPointerException e2) {
            Log.e("SVGParser", "Null pointer when generate svg, possibly null attribute");
            return "";
        }
        return this.stringWriter.toString();
    }
    /**
     * Builds a full SVG document: an svg root sized and backgrounded from the page node, an
     * optional thumbnail as its first child, then one element per top-level shape.
     */
    public String documentToSvg(Workspace svgDocument, final RenderOptions options) throws ParserConfigurationException {
        this.stringWriter = new StringWriter();
        this.streamResult = new StreamResult(this.stringWriter);
        this.document = this.documentBuilder.newDocument();
        final Element svgElement = this.document.createElement(SvgAttr.TAG.toString());
        svgElement.setAttribute("xmlns", "http://www.w3.org/2000/svg");
        svgElement.setAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink");
        this.svgDocument = svgDocument;
        // The page node's maps are read with the enum constants as keys, so the page must store
        // its width, height and background under those same constants.
        final SvgNode svgPage = svgDocument.getPage().toSvg(false);
        svgElement.setAttribute(SvgAttr.WIDTH.toString(), (String)svgPage.getAttributes().get(SvgAttr.WIDTH));
        svgElement.setAttribute(SvgAttr.HEIGHT.toString(), (String)svgPage.getAttributes().get(SvgAttr.HEIGHT));
        svgElement.setAttribute(StyleAttr.BACKGROUND.toString(), (String) svgPage.getStyles().get(StyleAttr.BACKGROUND));
        if (options.thumbnail) {
            appendThumbnail(svgElement);
        }
        this.document.appendChild(svgElement);
        final LinkedBlockingDeque<BaseShape> myDeque = svgDocument.getShapes();
        final LinkedBlockingDeque<BaseShape> rootElements = new LinkedBlockingDeque();
        // Only shapes with no parent become direct children of the root. Nested shapes are reached
        // through buildGroupElement's walk of their composite, which keeps them from being written
        // twice.
        for (final BaseShape shape : myDeque) {
            if (shape.getParent() == null) {
                rootElements.add(shape);
            }
        }
        for (BaseShape shape : rootElements) {
            final Element currentElement = buildElement(shape, options);
            if (currentElement != null) {
                svgElement.appendChild(currentElement);
            }
        }
        final DOMSource output = new DOMSource(this.document);
        try {
            this.transformer.setOutputProperty("omit-xml-declaration", "yes");
            this.transformer.transform(output, this.streamResult);
        } catch (TransformerException e) {
            // As in shapeToSvg, a TransformerException leaves the writer's current content as the
            // result, while a NullPointerException yields "".
            e.printStackTrace();
        } catch (NullPointerException e2) {
            Log.e("SVGParser", "Null pointer when generate svg, possibly null attribute");
            return "";
        }
        return this.stringWriter.toString();
    }
}

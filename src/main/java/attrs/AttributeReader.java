/*
 * Reads typed attribute values for an XML element and falls back to a caller default when the
 * attribute is not present. Every getter first checks the parser's current tag with hasAttribute,
 * so a value counts only if it is written on that tag in the Android namespace, and the TypedArray
 * is read only after that check. obtainStyledAttributes builds the TypedArray these getters read,
 * resolving through the theme when one is given.
 */
package attrs;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import org.xmlpull.v1.XmlPullParser;

public abstract class AttributeReader {

    /**
     * Returns null, not an empty TypedValue, when the tag lacks the attribute.
     */
    public static TypedValue peekAttribute(TypedArray array, XmlPullParser parser, String attributeName, int index) {
        if (!hasAttribute(parser, attributeName))
            return null;
        return array.peekValue(index);
    }

    public static boolean getBooleanAttr(TypedArray array, XmlPullParser parser, String attributeName, int index,
            boolean defaultValue) {
        if (!hasAttribute(parser, attributeName))
            return defaultValue;
        return array.getBoolean(index, defaultValue);
    }

    public static int getColorAttr(TypedArray array, XmlPullParser parser, String attributeName, int index, int defaultValue) {
        if (!hasAttribute(parser, attributeName))
            return defaultValue;
        return array.getColor(index, defaultValue);
    }

    /**
     * A literal color in the XML is wrapped directly with AngleSolution.ofColor. Any other value
     * is treated as a resource id and inflated against the theme. If the attribute is absent, or
     * inflate returns null, the result is AngleSolution.ofColor(defaultValue).
     */
    public static AngleSolution getColorStateAttr(TypedArray array, XmlPullParser parser, Resources.Theme theme, String attributeName,
            int index, int defaultValue) {
        if (hasAttribute(parser, attributeName)) {
            TypedValue tv = new TypedValue();
            array.getValue(index, tv);
            // Checking the type range first keeps plain color ints from being looked up as
            // resource ids.
            if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT)
                return AngleSolution.ofColor(tv.data);
            int resId = array.getResourceId(index, 0);
            AngleSolution csl = AngleSolution.inflate(array.getResources(), resId, theme);
            if (csl != null)
                return csl;
        }
        return AngleSolution.ofColor(defaultValue);
    }

    public static float getFloatAttr(TypedArray array, XmlPullParser parser, String attributeName, int index,
            float defaultValue) {
        if (!hasAttribute(parser, attributeName))
            return defaultValue;
        return array.getFloat(index, defaultValue);
    }

    public static int getIntAttr(TypedArray array, XmlPullParser parser, String attributeName, int index, int defaultValue) {
        if (!hasAttribute(parser, attributeName))
            return defaultValue;
        return array.getInt(index, defaultValue);
    }

    public static int getResourceIdAttr(TypedArray array, XmlPullParser parser, String attributeName, int index, int defaultValue) {
        if (!hasAttribute(parser, attributeName))
            return defaultValue;
        return array.getResourceId(index, defaultValue);
    }

    public static String getStringAttr(TypedArray array, XmlPullParser parser, String attributeName, int index) {
        if (!hasAttribute(parser, attributeName))
            return null;
        return array.getString(index);
    }

    public static boolean hasAttribute(XmlPullParser parser, String attributeName) {
        // Only the Android schema namespace is checked, so the same attribute name in another
        // namespace reads as absent.
        return parser.getAttributeValue("http://schemas.android.com/apk/res/android", attributeName) != null;
    }

    public static TypedArray obtainStyledAttributes(Resources resources, Resources.Theme theme, AttributeSet set, int[] attrs) {
        // Without a theme, attributes come straight from the resources with no theme resolution.
        // With one, the default style attribute and resource are both 0, so only the set and the
        // theme are consulted.
        return theme == null ? resources.obtainAttributes(set, attrs) : theme.obtainStyledAttributes(set, attrs, 0, 0);
    }
}

package attrs;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.support.v4.content.res.ColorStateListInflaterCompat;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Inflates a color state list from XML with theme attributes resolved, handed on to the support
 * library's ColorStateListInflaterCompat.
 */
public abstract class ColorStateListInflater {

    /**
     * Throws when the XML is malformed or has no start tag. theme may be null, and theme
     * attributes then stay unresolved.
     */
    public static ColorStateList inflate(Resources resources, XmlPullParser parser, Resources.Theme theme)
            throws XmlPullParserException, IOException {
        return ColorStateListInflaterCompat.createFromXml(resources, parser, theme);
    }
}

/*
 * Describes one font face and turns it into an Android Typeface on first request, loading from an
 * asset path, a File or a file path, then caching the result. FontGroup is a named family that
 * owns an ordered list of faces and, when a face is added, points the face back at itself.
 */
package app.editor;

import android.app.Activity;
import android.graphics.Typeface;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FontItem {
    private File file;
    private String assetPath;
    private String name;
    private String fallbackName;
    private FontGroup family;
    private String filePath;
    private String style;
    private Typeface typeface;

    FontItem(String name, String style) {
        this.name = name;
        this.style = style;
    }

    public String getAssetPath() {
        return this.assetPath;
    }

    public FontGroup getFamily() {
        return this.family;
    }

    public String getFallbackName() {
        return this.fallbackName;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public String getName() {
        return this.name;
    }

    public String getStyle() {
        return this.style;
    }

    // Loads lazily, preferring the asset path, then the file, then the file path.
    public Typeface loadTypeface(Activity activity) {
        // Once a typeface is cached, by setTypeface or a successful load, it is returned without
        // looking at any source. A null result is tried again on the next call.
        if (this.typeface != null) {
            return this.typeface;
        }
        // A blank asset path counts as absent, so the File and then the path string are tried
        // instead.
        if (this.assetPath == null || this.assetPath.trim().equals("")) {
            if (this.file != null) {
                this.typeface = Typeface.createFromFile(this.file);
            } else if (this.filePath != null && !this.filePath.trim().equals("")) {
                this.typeface = Typeface.createFromFile(this.filePath);
            } else if (!(this.fallbackName == null || this.fallbackName.trim().equals(""))) {
            }
        } else {
            this.typeface = Typeface.createFromAsset(activity.getAssets(), this.assetPath);
        }
        return this.typeface;
    }

    public void setAssetPath(String assetPath) {
        this.assetPath = assetPath;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public static class FontGroup {
        private List<FontItem> fonts;
        private String name;

        FontGroup(String name) {
            this.name = name;
            this.fonts = new ArrayList<FontItem>();
        }

        public void addFont(FontItem fontItem) {
            // Adding a face to a second group repoints its family to that group, and the same face
            // can be added twice.
            fontItem.family = this;
            this.fonts.add(fontItem);
        }

        public List<FontItem> getFonts() {
            // Returns the group's own list, so changes made through it affect the group.
            return this.fonts;
        }

        public String getName() {
            return this.name;
        }
    }
}

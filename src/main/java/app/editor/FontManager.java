/*
 * Builds the app's font families, keyed by lower-case name in insertion order. The built-in
 * families come first, then fonts from the downloads directory, then asset fonts under
 * fonts/<folder>/. registerFont splits a file name into family and style and adds a FontItem to an
 * existing or new FontGroup. The scanners then attach the File or asset path that the item loads
 * from. Construction runs all of this and hands the Default-Regular face and a spacing of 50 to
 * the editor's painter.
 */
package app.editor;

import android.graphics.Typeface;

import app.export.FileUtil;
import app.storage.StoragePaths;
import com.alsatro.AppController;
import com.alsatro.MainAndroidActivity;
import com.alsatro.Workspace;
import app.editor.FontItem.FontGroup;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

public class FontManager {
    private static String FONTS_DIR = "fonts";
    /**
     * Lower-case family name to FontGroup. A scanned font whose family matches an existing key,
     * such as serif-Bold.ttf, joins that group instead of creating a new one.
     */
    private LinkedHashMap families = new LinkedHashMap();
    private MainAndroidActivity activity;
    private AppController host = null;

    public FontManager(AppController appController, MainAndroidActivity mainAndroidActivity) {
        host = appController;
        activity = mainAndroidActivity;
        initFonts();
    }

    /**
     * Style ints are Typeface constants: 0 normal, 1 bold, 2 italic, 3 bold italic. Note that the
     * sans key contains a space. Returns the Default-Regular face, which initFonts uses as the
     * editor's default.
     */
    FontItem createDefaultFamilies() {
        FontGroup fontGroup = new FontGroup("Default");
        FontItem fontItem = new FontItem("Default-Regular", "Regular");
        fontItem.setTypeface(Typeface.DEFAULT);
        FontItem fontItem2 = new FontItem("Default-Bold", "Bold");
        fontItem2.setTypeface(Typeface.DEFAULT_BOLD);
        fontGroup.addFont(fontItem);
        fontGroup.addFont(fontItem2);
        families.put("default", fontGroup);
        FontGroup fontGroup2 = new FontGroup("MonoSpace");
        FontItem fontItem3 = new FontItem("monoSpace-Regular", "Regular");
        fontItem3.setTypeface(Typeface.MONOSPACE);
        FontItem fontItem4 = new FontItem("monoSpace-Bold", "Bold");
        fontItem4.setTypeface(Typeface.create(Typeface.MONOSPACE, 1));
        FontItem fontItem5 = new FontItem("monoSpace-BoldItalic", "BoldItalic");
        fontItem5.setTypeface(Typeface.create(Typeface.MONOSPACE, 3));
        FontItem fontItem6 = new FontItem("monoSpace-Italic", "Italic");
        fontItem6.setTypeface(Typeface.create(Typeface.MONOSPACE, 2));
        fontGroup2.addFont(fontItem3);
        fontGroup2.addFont(fontItem4);
        fontGroup2.addFont(fontItem5);
        fontGroup2.addFont(fontItem6);
        families.put("monospace", fontGroup2);
        FontGroup fontGroup3 = new FontGroup("Sans Serif");
        FontItem fontItem7 = new FontItem("sans-serif-Regular", "Regular");
        fontItem7.setTypeface(Typeface.create(Typeface.SANS_SERIF, 0));
        FontItem fontItem8 = new FontItem("sans-serif-Bold", "Bold");
        fontItem8.setTypeface(Typeface.create(Typeface.SANS_SERIF, 1));
        FontItem fontItem9 = new FontItem("sans-serif-BoldItalic", "BoldItalic");
        fontItem9.setTypeface(Typeface.create(Typeface.SANS_SERIF, 3));
        FontItem fontItem10 = new FontItem("sans-serif-Italic", "Italic");
        fontItem10.setTypeface(Typeface.create(Typeface.SANS_SERIF, 2));
        fontGroup3.addFont(fontItem7);
        fontGroup3.addFont(fontItem8);
        fontGroup3.addFont(fontItem9);
        fontGroup3.addFont(fontItem10);
        families.put("sans serif", fontGroup3);
        FontGroup fontGroup4 = new FontGroup("Serif");
        FontItem fontItem11 = new FontItem("Serif-Regular", "Regular");
        fontItem11.setTypeface(Typeface.create(Typeface.SERIF, 0));
        FontItem fontItem12 = new FontItem("Serif-Bold", "Bold");
        fontItem12.setTypeface(Typeface.create(Typeface.SERIF, 1));
        FontItem fontItem13 = new FontItem("Serif-BoldItalic", "BoldItalic");
        fontItem13.setTypeface(Typeface.create(Typeface.SERIF, 3));
        FontItem fontItem14 = new FontItem("Serif-Italic", "Italic");
        fontItem14.setTypeface(Typeface.create(Typeface.SERIF, 2));
        fontGroup4.addFont(fontItem11);
        fontGroup4.addFont(fontItem12);
        fontGroup4.addFont(fontItem13);
        fontGroup4.addFont(fontItem14);
        families.put("serif", fontGroup4);
        return fontItem;
    }

    private void initFonts() {
        // The built-ins are registered before scanning, so scanned files with matching family
        // names merge into them.
        FontItem createDefaultFamilies = createDefaultFamilies();
        // An IOException while listing assets stops the asset scan, but the painter defaults below
        // are still applied.
        try {
            scanDownloadedFonts();
            scanAssetFonts();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Workspace editor = host.getEditor();
        editor.getPainter().setFillPattern(createDefaultFamilies);
        editor.getPainter().setSpacing(50.0f);
    }

    public FontGroup getFamily(String name) {
        return (FontGroup) families.get(name);
    }

    public Collection getFamilies() {
        return families.values();
    }

    public FontItem findFont(String familyName, String style) {
        // The family name is lower-cased to match the keys, and an unknown family makes the get
        // return null, so getFonts throws. Styles are compared trimmed and case-insensitively, the
        // first match wins, and null means no style matched.
        List<FontItem> fonts = ((FontGroup) families.get(familyName.toLowerCase())).getFonts();
        for (FontItem fontItem : fonts) {
            if (fontItem.getStyle().trim().toLowerCase().equals(style.trim().toLowerCase())) {
                return fontItem;
            }
        }
        return null;
    }

    // File names are read as "family-style.ext"; without a style part the font counts as Regular.
    FontItem registerFont(String fileName) {
        int dashIndex = fileName.lastIndexOf('-');
        int dotIndex = fileName.lastIndexOf('.');
        String style = "Regular";
        String familyName = dotIndex > 0 ? fileName.substring(0, dotIndex) : fileName;
        if (dotIndex > 0) {
            String baseName = fileName.substring(0, dotIndex);
            if (dashIndex > 0 && dashIndex <= dotIndex) {
                baseName = fileName.substring(0, dashIndex);
                style = fileName.substring(dashIndex + 1, dotIndex);
            }
            // The item's name is the file name without its extension.
            fileName = fileName.substring(0, dotIndex);
            familyName = baseName;
        }
        String key = familyName.toLowerCase();
        FontGroup fontGroup = (FontGroup) families.get(key);
        boolean isNew = false;
        if (fontGroup == null) {
            // A new group's display name is the lower-case key, unlike the built-in groups'
            // mixed-case names.
            fontGroup = new FontGroup(key);
            isNew = true;
        }
        FontItem fontItem = new FontItem(fileName, style);
        fontGroup.addFont(fontItem);
        if (isNew) {
            families.put(key, fontGroup);
        }
        return fontItem;
    }

    void scanAssetFonts() throws IOException {
        for (String folder : activity.getAssets().list(FONTS_DIR)) {
            for (String fileName : activity.getAssets().list(FONTS_DIR + File.separator + folder)) {
                FontItem registerFont = registerFont(fileName);
                StringBuilder sb = new StringBuilder();
                sb.append(FONTS_DIR);
                sb.append(File.separator);
                sb.append(folder);
                sb.append(File.separator);
                sb.append(fileName);
                registerFont.setAssetPath(sb.toString());
            }
        }
    }

    // Only files that load as a typeface are registered.
    void scanDownloadedFonts() {
        // Nothing is scanned when the directory cannot be obtained or listed.
        File fontDir = FileUtil.getOrCreateDirectory(StoragePaths.fontDirectory, true);
        if (fontDir != null && fontDir.listFiles() != null) {
            for (File file : fontDir.listFiles()) {
                try {
                    // The typeface made here is discarded; the registered item loads its own copy
                    // lazily through loadTypeface.
                    Typeface.createFromFile(file);
                    scanFontFile(file);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Walks directories recursively and registers each readable regular file under its own name,
     * with the File attached as its load source.
     */
    void scanFontFile(File file) {
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            if (listFiles != null) {
                for (File child : listFiles) {
                    scanFontFile(child);
                }
            }
        } else if (file.canRead() && file.isFile()) {
            FontItem registerFont = registerFont(file.getName());
            registerFont.setFile(file);
        }
    }
}

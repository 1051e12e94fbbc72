/*
 * Resolves color state lists and drawables from resource ids. On API 23 and above, color lists
 * come straight from the framework. On older platforms, loadColorStateList first checks a
 * per-Context cache, then inflates the XML with ColorStateListInflater and caches the result, and
 * otherwise hands the id to ColorLoader. A cached entry is valid only while the Context's
 * Configuration equals the one stored with it. All cache reads and writes go through one lock, and
 * a thread-local TypedValue is reused for the value lookups.
 */
package app.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

import app.color.ColorLoader;
import attrs.ColorStateListInflater;

public abstract class AppCompatResources {

    /**
     * One TypedValue per thread, so isColorValue can reuse it without allocating and without two
     * threads overwriting the same instance.
     */
    private static final ThreadLocal<TypedValue> typedValues = new ThreadLocal<>();
    /**
     * The Context keys are held weakly, so a Context's cached lists can be dropped once nothing
     * else refers to that Context.
     */
    private static final WeakHashMap<Context, SparseArray<CacheEntry>> colorListCaches =
            new WeakHashMap<>(0);
    /**
     * Guards colorListCaches and the SparseArrays inside it, since neither WeakHashMap nor
     * SparseArray is synchronized.
     */
    private static final Object cacheLock = new Object();

    /**
     * Creates the Context's SparseArray on first use and stores the list with the Configuration
     * current at insert time, which getCachedColorStateList later compares against.
     */
    static private void addToCache(final Context context, final int resource,
                                final ColorStateList colorStateList) {
        synchronized (cacheLock) {
            SparseArray<CacheEntry> entries = colorListCaches.get(context);
            if (entries == null) {
                entries = new SparseArray<>();
                colorListCaches.put(context, entries);
            }
            entries.append(resource, new CacheEntry(colorStateList, context.getResources().getConfiguration()));
        }
    }

    /**
     * Returns the cached list only if the stored Configuration equals the Context's current one. A
     * mismatched entry is removed so the caller inflates again, and null means the caller must
     * inflate.
     */
    private static ColorStateList getCachedColorStateList(final Context context, final int resource) {
        synchronized (cacheLock) {
            final SparseArray<CacheEntry> entries = colorListCaches.get(context);
            if (entries != null && entries.size() > 0) {
                final CacheEntry entry = entries.get(resource);
                if (entry != null) {
                    if (entry.configuration.equals(context.getResources().getConfiguration())) {
                        return entry.colorStateList;
                    }
                    entries.remove(resource);
                }
            }
        }
        return null;
    }

    /**
     * Below API 23 the order is cache, then inflation (cached on success), then ColorLoader. A
     * resource that is a plain color value is never cached, because inflateColorStateList returns
     * null for it.
     */
    public static ColorStateList loadColorStateList(final Context context, final int resource) {
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColorStateList(resource);
        }

        ColorStateList icl = getCachedColorStateList(context, resource);

        if (icl != null) {
            return icl;
        }

        icl = inflateColorStateList(context, resource);
        if (icl != null) {
            addToCache(context, resource, icl);
            return icl;
        }

        // Reached when the resource is a plain color or when inflation threw.
        return ColorLoader.load(context, resource);
    }

    public static Drawable loadDrawable(final Context context, final int resource) {
        return AppCompatDrawableManager.get().getDrawable(context, resource);
    }

    private static TypedValue getTypedValue() {
        TypedValue value = typedValues.get();
        if (value == null) {
            value = new TypedValue();
            typedValues.set(value);
        }
        return value;
    }

    /**
     * Returns null without parsing when the id resolves to a color value, and also when inflation
     * throws. Either way loadColorStateList falls back to ColorLoader.
     */
    private static ColorStateList inflateColorStateList(final Context context, final int resource) {
        if (isColorValue(context, resource)) {
            return null;
        }
        final Resources res = context.getResources();
        final XmlResourceParser parser = res.getXml(resource);
        try {
            return ColorStateListInflater.inflate(res, parser, context.getTheme());
        } catch (final Exception e) {
            Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
            return null;
        }
    }

    /**
     * Resolves references (the true argument) and tests whether the final value's type lies in the
     * TypedValue color-int range, which covers the ARGB and RGB forms.
     */
    private static boolean isColorValue(final Context context, final int resource) {
        final Resources resources = context.getResources();
        final TypedValue value = getTypedValue();
        resources.getValue(resource, value, true);
        return value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
    }

    /**
     * Pairs an inflated list with the Configuration it was built under, so a later configuration
     * change makes the entry stale.
     */
    private static class CacheEntry {

        final ColorStateList colorStateList;
        final Configuration configuration;

        CacheEntry(final ColorStateList colorStateList, final Configuration configuration) {
            this.colorStateList = colorStateList;
            this.configuration = configuration;
        }

    }

}

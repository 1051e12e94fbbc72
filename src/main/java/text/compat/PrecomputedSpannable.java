/*
 * Keeps text layout settings in a Params object that works on every API level: paint, text
 * direction, break strategy and hyphenation frequency. On API 28 and later, Params can hold a
 * platform PrecomputedText.Params, and equals defers to it when present. Without one, equality is
 * computed from the paint attributes that exist on the running version, and hashing always is. The
 * nested Builder collects the settings with version-dependent defaults and produces Params through
 * the package constructor.
 */
package text.compat;

import android.os.Build;
import android.text.PrecomputedText;
import android.text.Spannable;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

import util.Hashes;

public abstract class PrecomputedSpannable implements Spannable {

    public static final class Params {
        private final int mBreakStrategy;
        private final int mHyphenationFrequency;
        private final TextDirectionHeuristic mTextDir;
        private final TextPaint mTextPaint;
        /**
         * The platform parameters; null when the package constructor runs below API 28.
         */
        final PrecomputedText.Params mWrapped;

        /**
         * Copies the four settings out of the platform object so the getters answer without it.
         */
        public Params(PrecomputedText.Params params) {
            this.mTextPaint = params.getTextPaint();
            this.mTextDir = params.getTextDirection();
            this.mBreakStrategy = params.getBreakStrategy();
            this.mHyphenationFrequency = params.getHyphenationFrequency();
            this.mWrapped = params;
        }

        Params(TextPaint paint, TextDirectionHeuristic textDir, int strategy, int frequency) {
            // Built only on API 28 and later, where PrecomputedText.Params.Builder exists;
            // elsewhere it is null, so equals falls back to field checks.
            this.mWrapped = Build.VERSION.SDK_INT >= 28 ? new PrecomputedText.Params.Builder(paint).setBreakStrategy(strategy).setHyphenationFrequency(frequency).setTextDirection(textDir).build() : null;
            this.mTextPaint = paint;
            this.mTextDir = textDir;
            this.mBreakStrategy = strategy;
            this.mHyphenationFrequency = frequency;
        }

        public int getBreakStrategy() {
            return this.mBreakStrategy;
        }

        public int getHyphenationFrequency() {
            return this.mHyphenationFrequency;
        }

        public TextDirectionHeuristic getTextDirection() {
            return this.mTextDir;
        }

        public TextPaint getTextPaint() {
            return this.mTextPaint;
        }

        /**
         * With wrapped platform params, the result is their equals against the other's wrapped
         * params. Otherwise it compares break strategy, hyphenation frequency, direction and paint
         * attributes one by one. It skips each check on versions where that getter does not exist,
         * and returns false at the first difference.
         */
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o == null || !(o instanceof Params)) {
                return false;
            }
            Params didProcess = (Params) o;
            if (this.mWrapped != null) {
                return this.mWrapped.equals(didProcess.mWrapped);
            }
            if (Build.VERSION.SDK_INT >= 23 && this.mBreakStrategy != didProcess.getBreakStrategy()) {
                return false;
            }
            if (Build.VERSION.SDK_INT >= 23 && this.mHyphenationFrequency != didProcess.getHyphenationFrequency()) {
                return false;
            }
            // Text direction heuristics are compared by identity.
            if (Build.VERSION.SDK_INT >= 18 && this.mTextDir != didProcess.getTextDirection()) {
                return false;
            }
            if (this.mTextPaint.getTextSize() != didProcess.getTextPaint().getTextSize()) {
                return false;
            }
            if (this.mTextPaint.getTextScaleX() != didProcess.getTextPaint().getTextScaleX()) {
                return false;
            }
            if (this.mTextPaint.getTextSkewX() != didProcess.getTextPaint().getTextSkewX()) {
                return false;
            }
            if (Build.VERSION.SDK_INT >= 21 && this.mTextPaint.getLetterSpacing() != didProcess.getTextPaint().getLetterSpacing()) {
                return false;
            }
            if (Build.VERSION.SDK_INT >= 21 && !TextUtils.equals(this.mTextPaint.getFontFeatureSettings(), didProcess.getTextPaint().getFontFeatureSettings())) {
                return false;
            }
            if (this.mTextPaint.getFlags() != didProcess.getTextPaint().getFlags()) {
                return false;
            }
            // From API 24 the whole locale list is compared; from 17 up to 23, only the single
            // text locale.
            if (Build.VERSION.SDK_INT >= 24) {
                if (!this.mTextPaint.getTextLocales().equals(didProcess.getTextPaint().getTextLocales())) {
                    return false;
                }
            } else if (Build.VERSION.SDK_INT >= 17 && !this.mTextPaint.getTextLocale().equals(didProcess.getTextPaint().getTextLocale())) {
                return false;
            }
            // Null-safe typeface check: two null typefaces match, while a null and a non-null one
            // do not.
            if (this.mTextPaint.getTypeface() == null) {
                if (didProcess.getTextPaint().getTypeface() != null) {
                    return false;
                }
            } else if (!this.mTextPaint.getTypeface().equals(didProcess.getTextPaint().getTypeface())) {
                return false;
            }
            return true;
        }

        /**
         * Hashes the text size, scale, skew, flags, typeface, direction, strategy and frequency.
         * From API 21 it adds letter spacing and elegant text height, and from API 17 it adds
         * locales, using the locale list from API 24 and a single locale below.
         */
        public int hashCode() {
            if (Build.VERSION.SDK_INT >= 24) {
                return Hashes.hash(this.mTextPaint.getTextSize(), this.mTextPaint.getTextScaleX(), this.mTextPaint.getTextSkewX(), this.mTextPaint.getLetterSpacing(), this.mTextPaint.getFlags(), this.mTextPaint.getTextLocales(), this.mTextPaint.getTypeface(), Boolean.valueOf(this.mTextPaint.isElegantTextHeight()), this.mTextDir, Integer.valueOf(this.mBreakStrategy), Integer.valueOf(this.mHyphenationFrequency));
            } else if (Build.VERSION.SDK_INT >= 21) {
                return Hashes.hash(this.mTextPaint.getTextSize(), this.mTextPaint.getTextScaleX(), this.mTextPaint.getTextSkewX(), this.mTextPaint.getLetterSpacing(), this.mTextPaint.getFlags(), this.mTextPaint.getTextLocale(), this.mTextPaint.getTypeface(), Boolean.valueOf(this.mTextPaint.isElegantTextHeight()), this.mTextDir, Integer.valueOf(this.mBreakStrategy), Integer.valueOf(this.mHyphenationFrequency));
            } else if (Build.VERSION.SDK_INT >= 18) {
                return Hashes.hash(this.mTextPaint.getTextSize(), this.mTextPaint.getTextScaleX(), this.mTextPaint.getTextSkewX(), this.mTextPaint.getFlags(), this.mTextPaint.getTextLocale(), this.mTextPaint.getTypeface(), this.mTextDir, Integer.valueOf(this.mBreakStrategy), Integer.valueOf(this.mHyphenationFrequency));
            } else if (Build.VERSION.SDK_INT >= 17) {
                return Hashes.hash(this.mTextPaint.getTextSize(), this.mTextPaint.getTextScaleX(), this.mTextPaint.getTextSkewX(), this.mTextPaint.getFlags(), this.mTextPaint.getTextLocale(), this.mTextPaint.getTypeface(), this.mTextDir, Integer.valueOf(this.mBreakStrategy), Integer.valueOf(this.mHyphenationFrequency));
            } else {
                return Hashes.hash(this.mTextPaint.getTextSize(), this.mTextPaint.getTextScaleX(), this.mTextPaint.getTextSkewX(), this.mTextPaint.getFlags(), this.mTextPaint.getTypeface(), this.mTextDir, Integer.valueOf(this.mBreakStrategy), Integer.valueOf(this.mHyphenationFrequency));
            }
        }

        /**
         * Lists the paint attributes available on the running version, then direction, strategy
         * and frequency. Variation settings appear only from API 26.
         */
        public String toString() {
            StringBuilder builder = new StringBuilder("{");
            builder.append("textSize=" + this.mTextPaint.getTextSize());
            builder.append(", textScaleX=" + this.mTextPaint.getTextScaleX());
            builder.append(", textSkewX=" + this.mTextPaint.getTextSkewX());
            if (Build.VERSION.SDK_INT >= 21) {
                builder.append(", letterSpacing=" + this.mTextPaint.getLetterSpacing());
                builder.append(", elegantTextHeight=" + this.mTextPaint.isElegantTextHeight());
            }
            if (Build.VERSION.SDK_INT >= 24) {
                builder.append(", textLocale=" + this.mTextPaint.getTextLocales());
            } else if (Build.VERSION.SDK_INT >= 17) {
                builder.append(", textLocale=" + this.mTextPaint.getTextLocale());
            }
            builder.append(", typeface=" + this.mTextPaint.getTypeface());
            if (Build.VERSION.SDK_INT >= 26) {
                builder.append(", variationSettings=" + this.mTextPaint.getFontVariationSettings());
            }
            builder.append(", textDir=" + this.mTextDir);
            builder.append(", breakStrategy=" + this.mBreakStrategy);
            builder.append(", hyphenationFrequency=" + this.mHyphenationFrequency);
            builder.append("}");
            return builder.toString();
        }

        /**
         * Collects a paint and three layout settings; build goes through the package constructor,
         * so on API 28 and later the result also wraps platform params.
         */
        public static class Builder {
            private final TextPaint mPaint;
            private int mStrategy;
            private int mStyle;
            private TextDirectionHeuristic mTextDir;

            public Builder(TextPaint p) {
                this.mPaint = p;
                // Both the strategy and the hyphenation setting default to 1 from API 23, and to 0
                // below.
                if (Build.VERSION.SDK_INT >= 23) {
                    this.mStrategy = 1;
                    this.mStyle = 1;
                } else {
                    this.mStyle = 0;
                    this.mStrategy = 0;
                }
                // The direction defaults to FIRSTSTRONG_LTR from API 18 and is null earlier.
                this.mTextDir = Build.VERSION.SDK_INT >= 18 ? TextDirectionHeuristics.FIRSTSTRONG_LTR : null;
            }

            public Builder setBreakStrategy(int strategy) {
                this.mStrategy = strategy;
                return this;
            }

            /**
             * The value is kept in mStyle and reaches Params as the hyphenation frequency.
             */
            public Builder setHyphenationFrequency(int style) {
                this.mStyle = style;
                return this;
            }

            public Builder setTextDirection(TextDirectionHeuristic the) {
                this.mTextDir = the;
                return this;
            }

            /**
             * Arguments follow the constructor order: paint, direction, strategy, then mStyle as
             * the frequency.
             */
            public Params build() {
                return new Params(this.mPaint, this.mTextDir, this.mStrategy, this.mStyle);
            }
        }
    }
}

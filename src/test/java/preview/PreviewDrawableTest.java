/*
 * Renders a PreviewDrawable into a 100x40 bitmap and checks pixel colours. The sample stroke
 * should appear in the style's colour across the middle row, over the background colour, and
 * should thin out when a narrower style is set.
 */
package preview;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.ImageView;

import app.shape.StrokeStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Robolectric rasterise for real, so getPixel returns the drawn
 * colours.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewDrawableTest {

    private static StrokeStyle style(int color, float width) {
        StrokeStyle style = new StrokeStyle();
        style.setStrokeColor(color);
        style.setStrokeWidth(width);
        return style;
    }

    private static Bitmap render(PreviewDrawable preview) {
        Bitmap bitmap = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888);
        // The bounds are set to the bitmap size on each render so the drawable fills the whole
        // canvas.
        preview.setBounds(0, 0, 100, 40);
        preview.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void drawsTheSampleInTheCurrentStyleOnThePaperColour() {
        PreviewDrawable preview = new PreviewDrawable(style(Color.RED, 10),
                new ImageView(RuntimeEnvironment.getApplication()));
        preview.setBackground(Color.YELLOW);
        Bitmap wide = render(preview);
        assertEquals(Color.RED, wide.getPixel(50, 20));
        // A 10-wide stroke centred on row 20 reaches row 23, while the corner at (2,2) shows the
        // background.
        assertEquals(Color.RED, wide.getPixel(50, 23));
        assertEquals(Color.YELLOW, wide.getPixel(2, 2));

        preview.setStyle(style(Color.BLUE, 2));
        Bitmap thin = render(preview);
        assertEquals(Color.BLUE, thin.getPixel(50, 20));
        // The 2-wide stroke no longer reaches row 23, so the background shows there. setStyle took
        // effect on the same drawable.
        assertEquals(Color.YELLOW, thin.getPixel(50, 23));
    }
}

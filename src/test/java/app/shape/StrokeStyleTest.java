/*
 * Checks that StrokeStyle.applyTo writes into the given Paint the colour that matches the paint
 * style: the stroke colour and a round cap by default, the fill colour once the style is FILL.
 */
package app.shape;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StrokeStyleTest {

    @Test
    public void fillStyleTakesFillColourAndStrokeStyleTakesStrokeColour() {
        StrokeStyle style = new StrokeStyle();
        style.setStrokeColor(Color.RED);
        style.setFillColor(Color.BLUE);
        Paint paint = style.applyTo(new Paint());
        assertEquals(Color.RED, paint.getColor());
        assertEquals(Paint.Cap.ROUND, paint.getStrokeCap());

        style.setStyle(Paint.Style.FILL);
        assertEquals(Color.BLUE, style.applyTo(paint).getColor());
    }
}

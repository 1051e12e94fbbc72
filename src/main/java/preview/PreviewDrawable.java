package preview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import app.shape.StrokeStyle;

/**
 * Sample of a stroke style: a wave drawn across the bounds with the style's paint, on the paper
 * colour. Its intrinsic size is the size of the view that shows it.
 */
public class PreviewDrawable extends Drawable {
    private final ImageView previewView;
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint();
    private final Path path = new Path();
    private StrokeStyle style;
    private int backgroundColor = Color.WHITE;
    private int alpha = 255;

    public PreviewDrawable(StrokeStyle style, ImageView previewView) {
        this.style = style;
        this.previewView = previewView;
    }

    public void setStyle(StrokeStyle style) {
        this.style = style;
    }

    /**
     * Sets the paper colour the sample is drawn on.
     */
    public void setBackground(int color) {
        backgroundColor = color;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The drawable's alpha scales the alpha that the colour and the style carry.
        backgroundPaint.setColor(backgroundColor);
        // Integer arithmetic: a colour alpha of 128 at a drawable alpha of 128 gives 64.
        backgroundPaint.setAlpha(Color.alpha(backgroundColor) * alpha / 255);
        canvas.drawRect(bounds, backgroundPaint);
        // The style is applied again on every draw, so one set by setStyle shows from the next
        // draw on.
        style.applyTo(strokePaint);
        strokePaint.setAlpha(strokePaint.getAlpha() * alpha / 255);
        // The wave keeps half a stroke width from the edges, so a wide stroke is not clipped.
        float inset = strokePaint.getStrokeWidth() / 2;
        float left = bounds.left + inset;
        float right = bounds.right - inset;
        float top = bounds.top + inset;
        float bottom = bounds.bottom - inset;
        // Control points sit one third and two thirds across, pulled to top and bottom: bounds 0
        // to 100 with a stroke width of 10 give left 5, right 95 and controls at x 35 and 65.
        float third = (right - left) / 3;
        path.reset();
        path.moveTo(left, bounds.exactCenterY());
        path.cubicTo(left + third, top, right - third, bottom, right, bounds.exactCenterY());
        canvas.drawPath(path, strokePaint);
    }

    @Override
    public int getIntrinsicWidth() {
        // Zero until the view has been laid out.
        return previewView.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return previewView.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        strokePaint.setColorFilter(colorFilter);
        backgroundPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

/*
 * Shows a bitmap full screen over a layout and fades it in and out, standing in for a thumbnail
 * view. The constructor puts the bitmap into the overlay's image view and makes the overlay
 * visible. It then cancels any running transition, measures the thumbnail and container on screen
 * and hides the thumbnail. After that, touching the full-screen layout zooms out. zoomIn and
 * zoomOut animate only the overlay's alpha. When zoomOut ends or is cancelled, it hides the
 * full-screen layout and overlay and restores the thumbnail. Only one transition is tracked at a
 * time, in a static field shared by all instances.
 */
package app.export;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.alsatro.R;

import java.io.File;

public class ZoomTransition {

    private int duration;
    private View sourceView;
    private Rect startBounds;
    private float scale;
    private View overlayRoot;
    private Rect finalBounds;
    private View container;
    /**
     * Static, so a new transition can cancel one started by another instance.
     */
    private static Animator currentAnimator;
    /**
     * Bitmap size in pixels, used to center finalBounds in the container.
     */
    private int width, height;
    private Bitmap bitmap;
    private File file;

    public ZoomTransition(View root, View sourceView, View overlayRoot, Bitmap bitmap, File file, int duration) {

        this.sourceView = sourceView;
        this.overlayRoot = overlayRoot;
        this.duration = duration;
        container = root;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        this.bitmap = bitmap;
        this.file = file;
        setup();
    }

    /**
     * Sets only left and top, with integer division. A 1080-wide container and a 600-wide bitmap
     * give left 240. Right and bottom keep the values measured in setup.
     */
    private void centerTarget() {
        finalBounds.left = (container.getWidth() - width) / 2;
        finalBounds.top = (container.getHeight() - height) / 2;
    }

    private void showBitmap() {
        int[] screenLocation = new int[2];
        sourceView.getLocationOnScreen(screenLocation);
        ImageView imageView = overlayRoot.findViewById(R.id.full_screen_image_view);
        imageView.setImageBitmap(bitmap);
        overlayRoot.setVisibility(View.VISIBLE);
    }

    private void setup() {
        showBitmap();

        // Cancels the animator recorded in the static field, so its cancel listener runs now,
        // before new bounds are measured.
        cancelAnimation();
        startBounds = new Rect();
        finalBounds = new Rect();
        Point globalOffset = new Point();
        sourceView.getGlobalVisibleRect(startBounds);
        // finalBounds receives the container's visible rectangle in screen coordinates;
        // globalOffset receives the container's offset.
        container.getGlobalVisibleRect(finalBounds, globalOffset);

        // Calculate the start scaling factor from the aspect ratios of the
        // start and final bounds.
        float startScale;
        // Compares aspect ratios so the thumbnail fits inside the container. A 1080x1920 container
        // (0.5625) against a 200x200 thumbnail (1.0) takes the else branch, giving startScale =
        // 200 / 1080, about 0.185.
        if ((float) finalBounds.width() / finalBounds.height()
                > (float) startBounds.width() / startBounds.height()) {
            startScale = (float) startBounds.height() / finalBounds.height();

        } else {
            startScale = (float) startBounds.width() / finalBounds.width();

        }

        scale = startScale;

        // Hide the thumbnail; touching the full screen layout zooms out again.
        sourceView.setAlpha(0f);
        View closeButten = container.findViewById(R.id.full_screen_lay);
        closeButten.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                zoomOut();
                return true;
            }
        });
    }

    private void setContainerVisible(boolean visible) {
        View root = container.findViewById(R.id.full_screen_lay);
        root.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void cancelAnimation() {
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }
    }

    public void zoomOut() {

        centerTarget();
        // Fade the overlay out, then restore the thumbnail.
        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator
                .ofFloat(overlayRoot, View.ALPHA, 1, 0));
        // The fade-out takes half the configured duration with integer division, so 401 ms gives
        // 200 ms.
        set.setDuration(duration / 2);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // End and cancel reset the same state, so a cancelled fade-out still leaves the
                // thumbnail visible and the overlay gone.
                currentAnimator = null;
                setContainerVisible(false);
                overlayRoot.setVisibility(View.GONE);
                sourceView.setAlpha(1f);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                currentAnimator = null;
                setContainerVisible(false);
                overlayRoot.setVisibility(View.GONE);
                sourceView.setAlpha(1f);
            }
        });
        set.start();
        // Recorded after start so that cancelAnimation, in this or a later instance, can stop it.
        currentAnimator = set;
    }

    public void zoomIn() {
        centerTarget();

        // The layout and overlay are made visible before the fade, which starts from alpha 0.
        setContainerVisible(true);
        overlayRoot.setVisibility(View.VISIBLE);

        // Fade the overlay in.
        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator
                .ofFloat(overlayRoot, View.ALPHA, 0, 1));
        set.setDuration(duration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only clears the tracker; the overlay stays shown until zoomOut runs.
                currentAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                currentAnimator = null;
            }
        });
        set.start();
        currentAnimator = set;
    }


}

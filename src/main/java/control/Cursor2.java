package control;

import com.alsatro.Page;
import com.alsatro.Workspace;

import drawing.model.Viewport;

/**
 * Where the view sits over the page: tells whether a page edge is in view, moves the view to a
 * page point, and settles the view over the page after a pan or a change of the page's bounds.
 */
public class Cursor2 {
    private Workspace workspace;
    private Viewport viewport;

    public Cursor2(Workspace workspace, Viewport viewport) {
        this.workspace = workspace;
        this.viewport = viewport;
    }

    /**
     * Pans so that the page point (x, y) comes to the top left corner of the view.
     */
    public void setPosition(float x, float y) {
        // The point's screen position is how far it lies from the top left corner. A point drawn
        // at x 120 is panned by -120 so it lands at 0.
        workspace.pan(-workspace.toScreenX(x), -workspace.toScreenY(y));
    }

    /**
     * Pans the page back over the view: a page larger than the view leaves no gap at its edges,
     * a smaller one is centred.
     */
    public void update() {
        Page page = workspace.getPage();
        int width = viewport.getWidth();
        int height = viewport.getHeight();
        // Not laid out yet: there is no view to settle in.
        if (page == null || width <= 0 || height <= 0) {
            return;
        }
        // Each axis is settled on its own, so a page can be centred across while it is
        // edge-aligned down.
        float dx = settle(workspace.toScreenX(page.getLeft()), workspace.toScreenX(page.getRight()), width);
        float dy = settle(workspace.toScreenY(page.getTop()), workspace.toScreenY(page.getBottom()), height);
        if (dx != 0f || dy != 0f) {
            workspace.pan(dx, dy);
        } else {
            // The page's bounds may have changed where it stands: it is drawn again either way.
            workspace.refresh();
        }
    }

    // The shift that brings the page's span [start, end] on screen over the view's [0, size].
    private static float settle(float start, float end, float size) {
        // The page fits in the view, so it is centred. Span 100..300 in a 500 wide view gives (500
        // - 100 - 300) / 2 = 50, so the page moves to 150..350 with a gap of 150 on each side.
        if (end - start <= size) {
            return (size - start - end) / 2f;
        }
        // The page is larger than the view but leaves a gap on the left, so it moves left by that
        // gap. Span 20..900 gives -20.
        if (start > 0f) {
            return -start;
        }
        // The page leaves a gap on the right, so it moves right to close it. Span -600..300 in 500
        // gives 200.
        if (end < size) {
            return size - end;
        }
        return 0f;
    }

    /**
     * Whether the page's left edge is in view, or at most margin pixels left of it.
     */
    public boolean isAtLeftEdge(float margin) {
        // These edge tests expect a page to be set. Unlike update, they do not check for null.
        return workspace.toScreenX(workspace.getPage().getLeft()) >= -margin;
    }

    public boolean isAtRightEdge(float margin) {
        return workspace.toScreenX(workspace.getPage().getRight()) <= viewport.getWidth() + margin;
    }

    public boolean isAtTopEdge(float margin) {
        return workspace.toScreenY(workspace.getPage().getTop()) >= -margin;
    }

    public boolean isAtBottomEdge(float margin) {
        return workspace.toScreenY(workspace.getPage().getBottom()) <= viewport.getHeight() + margin;
    }
}

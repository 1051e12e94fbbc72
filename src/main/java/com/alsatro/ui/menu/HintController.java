/*
 * Drives the hint strip of the drawing toolbar. From the workspace's edit mode, tool, overlay and
 * undo state it picks a text, a row of adjust icons or a cycling sample image. It shows them
 * through a MessageQueue that a Handler runs as a timed loop, which usually repeats. updateHints
 * is the main entry: it resets the queue, shows any pending message still in time, and otherwise
 * queues hints for the current mode. Static methods act on the latest constructed instance, so
 * bindViews must have run first; they move the work to the main thread when called from elsewhere.
 */
package com.alsatro.ui.menu;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsatro.AppController;
import com.alsatro.MainAndroidActivity;
import com.alsatro.R;
import com.alsatro.Workspace;

import app.ellipse.Ellipse;
import app.shape.ArcShape;
import app.shape.BaseShape;
import app.shape.LineShape;
import app.shape.RawLine;
import app.shape.SegmentPath;
import app.undo.DrawShapeAction;
import app.undo.UndoManager;
import app.undo.UndoableAction;
import geometry.CrashLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

/**
 * This class shows helpful messages, and makes sure they are shown at the right
 * time.
 */
public class HintController {

  private MainAndroidActivity activity;
  private ImageView adjustLineButton;
  private ImageButton doneButton;
  private ImageView adjustCurveButton;
  private ImageView adjustCornerButton;
  private ImageView adjustExtraButton;
  private LinearLayout toolbar;
  private TextView hintText;
  private Workspace drawing;
  private UndoManager shapes;
  private View firstControl;
  private View secondControl;
  private View thirdControl;
  private ImageView hintImage;
  private Handler handler;
  private AlphaAnimation fadeIn;
  private AppController app;

  /**
   * Starting values are compared by updateHints, so the first update under any other mode or tool
   * counts as a mode change.
   */
  private Workspace.EditMode mode = Workspace.EditMode.SelectMulti;
  private Workspace.Tool tool = Workspace.Tool.Insert;
  private boolean modeChanged = false;
  boolean hintFlag = false;

  private String pendingMessage;
  private long pendingUntil; // time in milliseconds at
  // which to stop showing a
  // delayed message.

  private static HintController instance;

  /**
   * Queue of messages/images to show.
   */
  class MessageQueue implements Runnable {

    /**
     * Parallel lists: enqueue and poll always touch both together, so the runnable at each
     * position is paired with its delay.
     */
    LinkedList runnables = new LinkedList();
    LinkedList delays = new LinkedList();
    boolean repeat = true;
    boolean paused = false;
    long nextTime = 0;

    private void enqueue(Runnable runnable, Long delay) {
      runnables.add(runnable);
      delays.add(delay);
    }

    void post(Runnable runnable, long delay) {
      // Posting undoes a pause left by cancel, so the run loop can dispatch again.
      paused = false;
      enqueue(runnable, delay);
    }

    void postText(String text, long delay) {
      post(new TextMessage(text), delay);
    }

    /**
     * Show one message in the queue.
     */
    void dispatch(long timeNow) {
      // An empty queue hides every hint control and shows the done button.
      // setControlsVisible(false) also resets the queue, so this queue object is cancelled and
      // replaced.
      if (runnables.isEmpty() || delays.isEmpty()) {
        setControlsVisible(false);
        return;
      }
      Runnable runnable = (Runnable) runnables.poll();
      Long delay = (Long) delays.poll();
      // The delay is the wait after this runnable runs, not before it. With A and B posted at 3000
      // each and nextTime 0, a run at time t shows A at once, shows B at t+3000, and then shows A
      // again.
      nextTime = timeNow + delay;
      runnable.run();
      // When repeat is true the entry goes back to the tail, so the queue cycles through its
      // entries round-robin. When it is false, each entry runs once and the queue then empties.
      if (repeat) {
        enqueue(runnable, delay);
      }
    }

    public void scheduleAt(long delay) {
      // Only sets the first dispatch time and posts the loop. The first runnable waits the full
      // delay instead of running at once, as it does with run().
      nextTime = SystemClock.uptimeMillis() + delay;
      handler.postAtTime(this, nextTime);
    }

    void cancel() {
      repeat = true;
      // Pausing makes callbacks already posted to the handler return without reposting, which ends
      // this queue's loop.
      paused = true;
      runnables.clear();
      delays.clear();
      nextTime = 0;
    }

    /**
     * Runs on the handler. It dispatches once nextTime has come and then posts itself for
     * nextTime, so every call keeps the loop going until the queue is paused.
     */
    @Override
    public void run() {
      if (paused)
        return;

      long timeNow = SystemClock.uptimeMillis();
      // A callback that arrives before nextTime, for example after a manual dispatch moved
      // nextTime later, only reposts itself for the new time, so no second loop is started.
      if (timeNow >= nextTime) {
        dispatch(timeNow);
      }
      handler.postAtTime(this, nextTime);
    }

  }

  private MessageQueue messageQueue = new MessageQueue();

  /**
   * Changes the type of the last drawn line when an adjust icon is clicked.
   */
  class ToolClickListener implements View.OnClickListener {
    /**
     * Uses the same numbering as the shape check below: 1 line, 2 arc or ellipse, 3 segment path,
     * 0 anything else.
     */
    int tool;

    ToolClickListener(int tool) {
      this.tool = tool;
    }

    @Override
    public void onClick(View v) {
      // Does nothing while app.getSettings().hasSelection() is true.
      if (app.getSettings().hasSelection())
        return;
      DrawShapeAction lastChange = shapes.findUndoTarget(1);
      if (lastChange == null || lastChange.getTransformer() == null)
        return;
      BaseShape shape = lastChange.getFirstShape();
      if (shape == null)
        return;
      // For example, tapping the curve button (2) when the last shape is an Ellipse gives
      // currentSetting 2, and the click does nothing.
      int currentSetting = shape instanceof LineShape ? 1
          : shape instanceof ArcShape || shape instanceof Ellipse ? 2
              : shape instanceof SegmentPath ? 3 : 0;
      if (currentSetting == tool) {
        return;
      }

      RawLine line = lastChange.getTransformer();
      // Icons are reset to their unselected images before the undo-stack check, so they are reset
      // even when that check then aborts.
      adjustLineButton.setImageResource(R.drawable.ic_adjust_line);
      adjustCurveButton.setImageResource(R.drawable.ic_adjust_curve);
      adjustCornerButton.setImageResource(R.drawable.ic_adjust_corner);
      // Make sure we are still talking about the current
      // action.
      if (!matchesAfterSteps(lastChange, 2))
        return;
      // The transformer is read before matchesAfterSteps changes the undo stack, so the line
      // passed here comes from the action that was clicked.
      app.getSettings().postIndexedShape(line, tool);
    }

    /**
     * Each step peeks the top of the undo stack and then calls shapes.redo(), so the stack moves
     * before the comparison is made. The result is true when the sought action was on top within
     * stepCount steps. The stack is left moved either way.
     */
    boolean matchesAfterSteps(DrawShapeAction soughtAction, int stepCount) {
      for (int step = 0; step < stepCount; step++) {
        UndoableAction action = shapes.peekUndo();
        shapes.redo();
        if (action == soughtAction)
          return true;
      }
      return false;
    }
  }

  private void showBucketHint() {
    showHint("Touch area to fill color");
  }

  private void showEditPointHint() {
    // The two texts alternate every 3 seconds until the queue is reset.
    messageQueue.postText("Two finger drag at empty area to pan screen", 3000);
    messageQueue
        .postText(
            "Drag any point to change location",
            3000);
    messageQueue.run();
  }

  private void showEraserHint() {
    showHint("Touch line or text to erase");
  }

  private void showInsertHint() {
    showHint("Insert objects");
  }

  private void showMergeHint() {
    showText("You can move them together or merge them");
  }

  private void showPenHint() {
    if (drawing.getShapes().isEmpty()) {
      // Shown directly rather than queued. The only queued entry is the image cycler, which starts
      // after 2 seconds and then repeats every 2 seconds.
      showText("Try drawing something simple, ");
      showDynamicHint();
      messageQueue.scheduleAt(2000);
    } else if (shapes.findUndoTarget(1) != null)
      showAdjustHint();
    else {
      // The drawing tip is added only right after a mode or tool switch. Otherwise only the two
      // general tips cycle.
      if (modeChanged) {
        messageQueue.postText("One finger to draw",
            2000);
      }
      showTipsInRandomOrder();
      messageQueue.run();
    }
  }

  /*
   * Shows available shape-handling options for the newly drawn shape.
   */
  private void showAdjustHint() {
    // Because the queue repeats, this runnable looks up the last change again each time it comes
    // round. The icons therefore follow the current undo state, and they stay unchanged if no
    // target exists.
    messageQueue.post(new Runnable() {

      @Override
      public void run() {
        DrawShapeAction lastChange = shapes.findUndoTarget(1);
        if (lastChange != null) {
          updateAdjustIcons(lastChange);
        }
      }
    }, 6000);

    // With both tips enabled, one cycle is adjust icons for 6 seconds, then each text for 3
    // seconds.
    if (HintController.isBeginnerMsgEnabled()) {
      messageQueue.postText("You can correct line types or position", 3000);
      if (showBeginnerTips) {
        messageQueue.postText("You can select shape with long click", 3000);
      }
    }
    messageQueue.run();

  }

  private void showSelectHint() {

    String hint;
    // Any other last action returns before showText, so the hint text keeps whatever it showed
    // before.
    switch (drawing.getOverlay().getLastAction()) {
    case NewSet:
      hint = "Select by circling any parts of shapes";
      break;
    case AddShapes:
      hint = "Add to selection by circling any parts of shapes";
      break;
    case RemoveShapes:
      hint = "Remove from selection by circling any parts of shapes";
      break;
    case SPLIT:
      hint = "Split from others by circling any parts of shapes";
      break;
    case STYLE:
      hint = "Change style by circling any parts of shapes";
      break;
    default:
      return;
    }
    showText(hint);
  }

  private void showDeselectHint() {
    showText("Tap anywhere to deselect. Drag shape to move");
  }

  /**
   *  
   * @param durationMs 
   *          -- how long the message is shown.
   * @param keepAlive
   *          -- if true, hints are refreshed after 20 seconds.
   */
  private void showMessage(String msg, long durationMs, boolean keepAlive) {
    // Kept so updateHints can show the message again without the queue. refresh clears it first,
    // so only direct updateHints calls, such as the done button, show it again.
    pendingMessage = msg;
    // The pending window is 5 seconds longer than the display time. For example, a 5000 ms message
    // stays pending for 10000 ms.
    pendingUntil = SystemClock.uptimeMillis() + durationMs + 5000;
    resetQueue();
    doneButton.setVisibility(View.GONE);

    // The message and the optional refresh each run once. When the queue then empties, the
    // controls are hidden and the done button appears.
    messageQueue.repeat = false;
    messageQueue.postText(pendingMessage, durationMs);
    if (keepAlive) {
      // Runs when dispatched, which is once durationMs has passed after the message. Its own 20000
      // ms delay only sets when the queue next dispatches.
      messageQueue.post(new Runnable() {
        @Override
        public void run() {
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              refresh(true);
            }
          });          
        }
      }, 20000);
    }
    messageQueue.run();
  }

  /**
   * Show hint which tells the gesture, or the kind of object being
   * acted upon.
   * 
   * @param text
   *          -- text to display.
   */
  private void showHint(String text) {
    // After a mode or tool switch the hint is shown alone and stays put. Otherwise it joins the
    // general tips in a cycling queue.
    if (modeChanged) {
      showText(text);
      return;
    }
    messageQueue.postText(text, 2000);
    showTipsInRandomOrder();
    messageQueue.run();
  }

  private void showTextHint() {
    showHint("Tap anywhere and type");
  }

  class TextMessage implements Runnable {

    String text;

    TextMessage(String text) {
      this.text = text;
    }

    @Override
    public void run() {
      showText(text);
    }
  }

  public static boolean isBeginnerMsgEnabled() {
    // Reads through the activity of the current instance, so an instance must already be
    // constructed. A missing "beginnerMsg" preference counts as enabled.
    SharedPreferences sharedPrefs = PreferenceManager
        .getDefaultSharedPreferences(instance.activity);
    boolean checkBeginner = sharedPrefs.getBoolean("beginnerMsg",
        true);
    return checkBeginner;
  }

  private boolean showPendingMessage() {
    if (pendingMessage == null)
      return false;
    // An expired message is cleared here, so later updates no longer check it.
    if (SystemClock.uptimeMillis() > pendingUntil) {
      clearPending();
      return false;
    }

    showText(pendingMessage);
    return true;
  }

  /**
   * 
   * @param soft
   *          -- not used.
   */
  public static void refresh(boolean soft) {
    if (instance == null)
      return;        
    // Dropping the pending message first means the refreshed hints reflect the current mode
    // instead of replaying an old message.
    instance.clearPending();
    // Make sure we are executing on main thread!
    if (Looper.myLooper() == Looper.getMainLooper())
      instance.updateHints();
    else
      instance.activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          instance.updateHints();
        }
      });
  }

  /*
   * Refreshes hints only when beginner messages are enabled; otherwise
   * hides the hint image.
   */
  public static void refreshIfBeginner(boolean soft){
    if ( HintController.isBeginnerMsgEnabled()){
      refresh(soft);
    } else {
      // setControlsVisible(true) only hides the cycling image, so the text and icons stay as they
      // are.
      setHintsVisible(true);
    }
  }
  
  public static void refreshHints() {
    if (instance == null)
      return;    
    // Replaces any queued hints with the sample-image cycler only.
    instance.resetHints();
  }

  /**
   * Show a simple message for five seconds.
   * @param text -- message text to show.
   */
  public static void showStaticMessage(final String text) {
    postMessage(text, 5000, false);
  }

  /**
   * Show message that is good for a while.
   * @param text -- message text to show.
   */
  public static void showStaticMessageFor(final String text, final long durationMs) {
    postMessage(text, durationMs, false);
  }

  /**
   * Show message on the main thread.
   * @param text -- message text to show.
   * @param durationMs -- how long the message is shown.
   * @param keepAlive  -- if true, hints are refreshed after 20 seconds.
   */
  public static void postMessage(final String text, final long durationMs, final boolean keepAlive) {
    if (instance == null)
      return;
    // Views may only be touched on the main thread, so calls from other threads are reposted
    // through the activity.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      instance.activity.runOnUiThread(new Runnable() {

        @Override
        public void run() {
          instance.showMessage(text, durationMs, keepAlive);          
        }
        
      });      
    } else {
      instance.showMessage(text, durationMs, keepAlive);
    }
  }

  private void updateHints() {
    // Every update starts from an empty queue and a hidden image, so hints from the previous mode
    // never mix with the new ones.
    resetQueue();
    doneButton.setVisibility(View.GONE);

    if (showPendingMessage())
      return;
    Workspace.EditMode newMode = drawing.getMode();
    Workspace.Tool newTool = drawing.getTool();
    // Compared before the fields are overwritten. The result decides whether showHint and
    // showPenHint add the cycling tips.
    modeChanged = (mode != newMode || newTool != tool);
    mode = newMode;
    tool = newTool;

    switch (mode) {
    case Normal:
      // A non-empty overlay takes priority over the tool hints. It also turns off the long-click
      // tip in later adjust hints.
      if (!drawing.getOverlay().isEmpty()) {
        showDeselectHint();
        showBeginnerTips = false;
      } else if (app.getMenu().selectionMenu.isShowing())
        showMergeHint();
      else {
        // Tools not listed here queue nothing.
        switch (drawing.getTool()) {
        case Bucket:
          showBucketHint();
          break;
        case Pen:
          showPenHint();
          break;
        case Eraser:
          showEraserHint();
          break;
        case Insert:
          showInsertHint();
          break;
        case Text:
          showTextHint();
          break;
        }
      }
      break;
    case EditPoint:
      showEditPointHint();
      break;
    case SelectMulti:
      showSelectHint();
    }
  }

  /**
   * Queues the long click and pan/zoom tips, in an order that varies.
   */
  private void showTipsInRandomOrder() {
    // Only the last two digits of the clock are used. Values 31 to 99 (69 of 100) put the
    // long-click tip first, and 0 to 30 put the pan tip first.
    long timeMillis = System.currentTimeMillis() % 100;
    if (timeMillis > 30) {
      messageQueue.postText("Long click to select shape", 6000);
      messageQueue.postText(
          "Two Fingers to pan or zoom paper", 6000);
    } else {
      messageQueue.postText(
          "Two Fingers to pan or zoom paper", 6000);
      messageQueue.postText("Long click to select shape", 6000);
    }
  }

  private boolean showBeginnerTips = false;

  private void checkFirstRun() {
    // Uses the activity's own private preferences, not the default ones that isBeginnerMsgEnabled
    // reads. apply() writes in the background, so the flag is set only once per install.
    SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);
    boolean ranBefore = settings.getBoolean("ranToastMenu", false);
    if (!ranBefore) {
      showBeginnerTips = true;
      SharedPreferences.Editor settingsEdit = settings.edit();
      settingsEdit.putBoolean("ranToastMenu", true);
      settingsEdit.apply();

    }
    // An empty drawing also turns the tips on, even after the first run. Because this reads
    // drawing, it must run after drawing is bound.
    if (drawing.getShapes().isEmpty()) {
      showBeginnerTips = true;
    }
  }

  private void hideHintImage() {
    hintImage.clearAnimation();
    hintImage.setVisibility(View.GONE);
  }

  private void setControlsVisible(boolean hintsVisible) {
    if (hintsVisible) {
      hideHintImage();
    } else {
      resetQueue();
      adjustLineButton.setVisibility(View.GONE);
      adjustCurveButton.setVisibility(View.GONE);
      adjustCornerButton.setVisibility(View.GONE);
      adjustExtraButton.setVisibility(View.GONE);
      firstControl.setVisibility(View.GONE);
      secondControl.setVisibility(View.GONE);
      thirdControl.setVisibility(View.GONE);
      hintText.setVisibility(View.GONE);
      hideHintImage();
      // The fade starts only on the change to visible, so repeated hides do not restart the
      // animation.
      if (doneButton.getVisibility() != View.VISIBLE) {
        doneButton.setVisibility(View.VISIBLE);
        doneButton.startAnimation(fadeIn);
      }
    }

  }

  class HintImageCycler implements Runnable {
    /**
     * Holds 24 sample drawings, shuffled once per cycler. The order therefore changes each time
     * showDynamicHint builds a new one.
     */
    ArrayList imageIds = new ArrayList();
    int index = 0;

    HintImageCycler() {
      imageIds.add(R.drawable.hint_example_1);
      imageIds.add(R.drawable.hint_example_2);
      imageIds.add(R.drawable.hint_example_3);
      imageIds.add(R.drawable.hint_example_4);
      imageIds.add(R.drawable.hint_example_5);
      imageIds.add(R.drawable.hint_example_6);
      imageIds.add(R.drawable.hint_example_7);
      imageIds.add(R.drawable.hint_example_8);
      imageIds.add(R.drawable.hint_example_9);
      imageIds.add(R.drawable.hint_example_10);
      imageIds.add(R.drawable.hint_example_11);
      imageIds.add(R.drawable.hint_example_12);
      imageIds.add(R.drawable.hint_example_13);
      imageIds.add(R.drawable.hint_example_14);
      imageIds.add(R.drawable.hint_example_15);
      imageIds.add(R.drawable.hint_example_16);
      imageIds.add(R.drawable.hint_example_17);
      imageIds.add(R.drawable.hint_example_18);
      imageIds.add(R.drawable.hint_example_19);
      imageIds.add(R.drawable.hint_example_20);
      imageIds.add(R.drawable.hint_example_21);
      imageIds.add(R.drawable.hint_example_22);
      imageIds.add(R.drawable.hint_example_23);
      imageIds.add(R.drawable.hint_example_24);
      Collections.shuffle(imageIds);
    }

    @Override
    public void run() {
      // GONE is the stop signal set by hideHintImage. showDynamicHint sets INVISIBLE, which lets
      // the first run reveal the image.
      if (hintImage.getVisibility() == View.GONE)
        return;
      showText("like this!");
      if (index >= imageIds.size())
        index = 0;
      if (hintImage.getVisibility() == View.INVISIBLE) {

        hintImage.setVisibility(View.VISIBLE);

      }
      try {
      hintImage.setImageResource((Integer) imageIds.get(index));
      hintImage.startAnimation(AnimationUtils.loadAnimation(activity,
          R.anim.hint_example_in));
      } catch (OutOfMemoryError e){
       showText("Caution! very LOW in memory");
       return;
      }
      index++;

    }
  }

  public static boolean isDoneHidden() {
    // With no instance this reports false, as if the done button were shown.
    if (instance == null)
      return false;
    return instance.doneButton.getVisibility() == View.GONE;
  }

  private void clearPending() {
    pendingMessage = null;
    pendingUntil = 0;
  }

  private void resetQueue() {
    // Cancelling first pauses the old queue, so its already-posted handler callbacks die out. All
    // later posts go to the new object through the field.
    messageQueue.cancel();
    messageQueue = new MessageQueue();
    hideHintImage();
  }

  // Cycles sample drawings in the hint image.
  private void showDynamicHint() {
    messageQueue.post(new HintImageCycler(), 2000);
    // INVISIBLE keeps the image out of sight until the cycler's first run, which is 2 seconds
    // later.
    hintImage.setVisibility(View.INVISIBLE);
  }

  private void resetHints() {
    doneButton.setVisibility(View.GONE);
    resetQueue();
    showDynamicHint();
    messageQueue.run();
  }

  private void updateAdjustIcons(DrawShapeAction lastChange) {
    hintText.setVisibility(View.VISIBLE);
    hintText.setText("Adjust");
    // All adjust controls are shown together. showText hides them again, so icons and plain text
    // take turns in the strip.
    adjustLineButton.setVisibility(View.VISIBLE);
    adjustCurveButton.setVisibility(View.VISIBLE);
    adjustCornerButton.setVisibility(View.VISIBLE);
    adjustExtraButton.setVisibility(View.VISIBLE);
    firstControl.setVisibility(View.VISIBLE);
    secondControl.setVisibility(View.VISIBLE);
    thirdControl.setVisibility(View.VISIBLE);
    adjustLineButton.setImageResource(R.drawable.ic_adjust_line);
    adjustCurveButton.setImageResource(R.drawable.ic_adjust_curve);
    adjustCornerButton.setImageResource(R.drawable.ic_adjust_corner);
    BaseShape firstShape = lastChange.getFirstShape();
    if (firstShape == null)
      return;

    // Uses the same shape-to-icon mapping as ToolClickListener, so the highlighted icon is the one
    // whose click would do nothing.
    if (firstShape instanceof LineShape)
      adjustLineButton.setImageResource(R.drawable.ic_adjust_line_selected);
    else if (firstShape instanceof ArcShape || firstShape instanceof Ellipse)
      adjustCurveButton.setImageResource(R.drawable.ic_adjust_curve_selected);
    else if (firstShape instanceof SegmentPath)
      adjustCornerButton.setImageResource(R.drawable.ic_adjust_corner_selected);

  }

  private void showText(String text) {
    hintText.setText(text);
    adjustLineButton.setVisibility(View.GONE);
    adjustCurveButton.setVisibility(View.GONE);
    adjustCornerButton.setVisibility(View.GONE);
    adjustExtraButton.setVisibility(View.GONE);
    firstControl.setVisibility(View.GONE);
    secondControl.setVisibility(View.GONE);
    thirdControl.setVisibility(View.GONE);
    hintText.setVisibility(View.VISIBLE);
  }

  private void enableTransitions() {
    // CHANGING transitions need API 16, which is why bindViews checks the SDK version first.
    toolbar.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);      
  }
  
  HintController(AppController appController, MainAndroidActivity activity2) {
    this.app = appController;
    this.activity = activity2;
    // A second construction is only logged. The static methods then act on the newest instance.
    if (instance != null) {
      CrashLog.logStack(getClass().getSimpleName(),
          "multiple instances");
    }
    instance = this;
  }

  private void enterEditPoint() {
    // Needs a last change with a transformer and at least one shape. Otherwise nothing changes.
    DrawShapeAction lastChange = app.getUndoManager().findUndoTarget(1);
    if (lastChange == null || lastChange.getTransformer() == null)
      return;
    Collection shapes = lastChange.getShapes();
    if (shapes == null || shapes.isEmpty())
      return;
    // The hint controls are hidden before the shapes are selected and the mode is switched to
    // EditPoint. The draw controller is limited to the selected shapes.
    setControlsVisible(false);
    drawing.getOverlay().select((BaseShape[]) shapes.toArray(new BaseShape[0]));
    app.getMenu().getDrawController()
    .setAllowed(lastChange.getSelectedShapes());
    drawing.setModeAndRemember(Workspace.EditMode.EditPoint);
  }

  void bindViews() {
    drawing = app.getEditor();
    shapes = app.getUndoManager();
    toolbar = (LinearLayout) activity.findViewById(R.id.toolbar);
    doneButton = (ImageButton) activity.findViewById(R.id.done_button);
    adjustLineButton = (ImageView) activity
        .findViewById(R.id.adjust_line);
    adjustCurveButton = (ImageView) activity
        .findViewById(R.id.adjust_curve);
    adjustCornerButton = (ImageView) activity
        .findViewById(R.id.adjust_corner);
    adjustExtraButton = (ImageView) activity
        .findViewById(R.id.containing_frame);
    hintImage = (ImageView) activity.findViewById(R.id.hint_image);
    firstControl = (View) activity.findViewById(R.id.firstControl);
    secondControl = (View) activity.findViewById(R.id.secondControl);
    thirdControl = (View) activity.findViewById(R.id.thirdControl);
    hintText = (TextView) activity.findViewById(R.id.hint_text);
    // While the adjust row is shown, a tap enters point editing. Otherwise it skips to the next
    // queued hint at once, and the loop then continues from the new nextTime.
    hintText.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (adjustExtraButton.getVisibility() == View.VISIBLE) {
          enterEditPoint();          
        } else {
          if (!messageQueue.paused) {
            messageQueue.dispatch(SystemClock.uptimeMillis());
          }
        }
      }
    });
    // Created on the thread that calls bindViews, so every queue callback runs on that thread's
    // looper.
    handler = new Handler();
    adjustLineButton.setOnClickListener(new ToolClickListener(1));
    adjustCurveButton.setOnClickListener(new ToolClickListener(2));
    adjustCornerButton.setOnClickListener(new ToolClickListener(3));
    adjustExtraButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        enterEditPoint();
      }
    });

    doneButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        app.getMenu().dismissPanels();
        // Dismissing panels first lets updateHints see the overlay and menu state after the
        // change.
        updateHints();
      }

    });
    fadeIn = new AlphaAnimation(0, 1);
    // Lasts 300 ms longer than the toolbar's disappearing transition, so the done button is still
    // fading in as the other items leave.
    fadeIn.setDuration(300 + toolbar.getLayoutTransition().getDuration(LayoutTransition.DISAPPEARING));
    if (Build.VERSION.SDK_INT >= 16) {
      enableTransitions();
    }
    // Runs last because it reads the drawing bound at the top.
    checkFirstRun();
  }

  static public void setHintsVisible(boolean showHint) {
    if (instance == null)
      return;
    instance.setControlsVisible(showHint);
  }

  /**
   * 
   * @param isActive
   *          -- if true, shows the adjust hint for the last drawn shape;
   *          otherwise hides the hint controls.
   */
  void onSelectionChanged(boolean isActive) {
    if (isActive) {
      // Active selection without a last change leaves the hints untouched. With one, the queue is
      // rebuilt around the adjust icons.
      DrawShapeAction lastChange = shapes.findUndoTarget(1);
      if (lastChange != null) {
        resetQueue();
        doneButton.setVisibility(View.GONE);
        showAdjustHint();
      }
    } else {
      setControlsVisible(false);
    }
  }

}

/*
 * Manages six colour swatches and an opacity slider that shows transparency. Each swatch's real
 * ARGB colour is kept in colorByView, while its drawable shows that colour blended over the page
 * fill colour. Tapping an unselected swatch moves the selector onto it and syncs the slider to its
 * alpha. Tapping the selected swatch, or long-pressing any swatch, opens a picker whose RGB is
 * combined with the slider's current alpha. Moving the slider rewrites only the alpha of the
 * selected swatch.
 */
package com.alsatro.ui.menu;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alsatro.AppController;
import com.alsatro.MainAndroidActivity;
import com.alsatro.R;
import com.alsatro.Workspace;

import geometry.CrashLog;
import geometry.Geometry;

import java.util.HashMap;

import yuku.ambilwarna.AmbilWarnaDialog;

public class ColorPanelController implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener,
    View.OnClickListener, View.OnLongClickListener, View.OnTouchListener  {
  private MainAndroidActivity activity;
  private AppController appContext;
  private Workspace canvas;
  private RelativeLayout container;
  private SeekBar alphaBar;
  private TextView alphaLabel;
  /**
   * Maps each swatch ImageView to its unblended ARGB colour. applyColor writes it, and colorOf
   * reads it, logging and falling back to black when a view is missing.
   */
  private HashMap colorByView;
  private ImageView colorOne;
  private ImageView colorTwo;
  private ImageView colorThree;
  private ImageView colorFour;
  private ImageView colorFive;
  private ImageView colorSix;
  /**
   * Layout params of the selector view; positionSelector changes them in place to align the
   * selector with the chosen swatch.
   */
  private RelativeLayout.LayoutParams selectedParams;
  private ImageView selectedView;
  private CheckBox useCheck;

  /**
   * A first tap only moves the selection; a second tap on the same swatch opens the editor.
   */
  private void selectSwatch(ImageView view) {
    if (selectedView != view) {
      positionSelector(view);
    } else {
      editColor(view);
    }
  }

  /**
   * The slider shows transparency, so the value is inverted. Progress 0 gives alpha 255, 100 gives
   * 0, and 40 gives (int)(0.6 * 255) = 153.
   */
  private int alphaFromProgress(int progress) {
    float alpha = progress / 100f;
    alpha = 1 - alpha;

    return (int) (alpha * 255);
  }

  private int colorOf(ImageView view) {
    Integer color = (Integer) colorByView.get(view);
    if (color != null) {
      return color;
    } else {
      CrashLog.logStack(getClass().getSimpleName(), "color not found");
      return Color.BLACK;
    }
  }

  private void editColor(View paletteView) {
    if (!(paletteView instanceof ImageView)) {
      return;
    }

    final ImageView colorHolder = (ImageView) paletteView;
    int currentColor = colorOf(colorHolder);
    // The picker is opened with its alpha flag false, so opacity comes from the slider. That is
    // the selected swatch's opacity, which differs from this swatch's after a long press on
    // another swatch.
    int alpha = alphaFromProgress(alphaBar.getProgress());

    AmbilWarnaDialog colorPicker;
    colorPicker = new AmbilWarnaDialog(activity, currentColor, false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
      @Override
      public void onCancel(AmbilWarnaDialog dialog) {}

      @Override
      public void onOk(AmbilWarnaDialog dialog, int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int effectiveColor = Color.argb(alpha, r, g, b);

        applyColor(colorHolder, effectiveColor);
      }
    });
    colorPicker.show();
  }

  private void applyColor(ImageView colorView, int color) {
    Drawable colorDrawable = colorView.getDrawable();
    // The map keeps the unblended colour, so colorOf and the slider still see the real alpha after
    // blending.
    colorByView.put(colorView, color);

    // The preview is blended over the page fill colour only when a page exists; without a page the
    // raw colour is drawn.
    if (canvas.getPage() != null) {
      int paperColor = canvas.getPage().getPaintStyle().getFillColor();
      color = Geometry.blend(paperColor, color);
    }

    // Only shape and gradient drawables can be recoloured. Any other drawable is logged and left
    // unchanged, although the map above is already updated.
    if (colorDrawable instanceof ShapeDrawable) {
      ShapeDrawable shape = (ShapeDrawable)colorDrawable;
      shape.getPaint().setColor(color);
      colorDrawable.invalidateSelf();
    } else if (colorDrawable instanceof GradientDrawable) {
      GradientDrawable solid = (GradientDrawable) colorDrawable;
      solid.setColor(color);
      colorDrawable.invalidateSelf();
    } else {
      CrashLog.logStack(getClass().getSimpleName(), "not compatible drawable");
    }
  }

  private void positionSelector(ImageView swatchView) {
    selectedView = swatchView;
    int viewId = swatchView.getId();

    // will place the selector background over active color icon, once the panel is laid out again
    selectedParams.addRule(RelativeLayout.ALIGN_RIGHT, viewId);
    selectedParams.addRule(RelativeLayout.ALIGN_BOTTOM, viewId);
    container.requestLayout();

    // set alpha in slider
    int currentColor = currentColor();
    // selectedView was assigned above, so this reads the new swatch's alpha and moves the slider
    // to match.
    int alpha = Color.alpha(currentColor);
    updateAlphaUi(alpha);
  }

  private void updateAlphaUi(int alpha) {
    // Inverse of alphaFromProgress: alpha 153 gives (255 - 153) / 255 * 100 = 40%.
    int alphaPercent = (int) ((255 - alpha) / 255f * 100);

    alphaLabel.setText("" + alphaPercent + "%");
    // A programmatic setProgress that changes the value fires onProgressChanged, which reapplies
    // this alpha to selectedView and rewrites the label.
    alphaBar.setProgress(alphaPercent);
  }

  public void hide() {
    // The tip is shown only when a visible panel closes in normal mode with the bucket tool, and
    // only while beginner messages are enabled.
    if (container.getVisibility() == View.VISIBLE) {
      if (canvas.isMode(Workspace.EditMode.Normal) &&
          canvas.isTool(Workspace.Tool.Bucket) &&
          HintController.isBeginnerMsgEnabled()) {
        HintController.showStaticMessageFor("Tip: Long click color button to change its color", 2000);
      }
    }

    container.setVisibility(View.GONE);
  }

  public int currentColor() {
    return colorOf(selectedView);
  }

  public boolean isShowing() {
    return (container.getVisibility() == View.VISIBLE);
  }

  public void show() {
    container.setVisibility(View.VISIBLE);

    // let ui reflect selected color
    int alpha = Color.alpha(currentColor());
    updateAlphaUi(alpha);
  }

  public void onCheckedChanged(CompoundButton compoundbutton, boolean value) {
    canvas.showBounds = value;
  }

  /**
   * Redraws every swatch from its stored colour so that the previews are blended against the
   * current page fill colour.
   */
  void applyAllColors() {
    applyColor(colorOne, colorOf(colorOne));
    applyColor(colorTwo, colorOf(colorTwo));
    applyColor(colorThree, colorOf(colorThree));
    applyColor(colorFour, colorOf(colorFour));
    applyColor(colorFive, colorOf(colorFive));
    applyColor(colorSix, colorOf(colorSix));
  }

  public ColorPanelController(AppController appContext, ViewGroup panel, Workspace canvas,
                              MainAndroidActivity activity) {
    colorByView = new HashMap();
    colorOne = null;
    colorTwo = null;
    colorThree = null;
    colorFour = null;
    colorFive = null;
    colorSix = null;
    useCheck = null;
    selectedView = null;
    this.appContext = appContext;
    this.activity = activity;
    container = (RelativeLayout) panel;
    this.canvas = canvas;
    panel.setOnTouchListener(this);

    // initialize shade buttons
    colorOne = (ImageView) activity.findViewById(R.id.q_color_one);
    colorOne.setOnClickListener(this);
    colorOne.setOnLongClickListener(this);

    colorTwo = (ImageView) activity.findViewById(R.id.q_color_two);
    colorTwo.setOnClickListener(this);
    colorTwo.setOnLongClickListener(this);

    colorThree = (ImageView) activity.findViewById(R.id.q_color_three);
    colorThree.setOnClickListener(this);
    colorThree.setOnLongClickListener(this);

    colorFour = (ImageView) activity.findViewById(R.id.q_color_four);
    colorFour.setOnClickListener(this);
    colorFour.setOnLongClickListener(this);

    colorFive = (ImageView) activity.findViewById(R.id.q_color_five);
    colorFive.setOnClickListener(this);
    colorFive.setOnLongClickListener(this);

    colorSix = (ImageView) activity.findViewById(R.id.q_color_six);
    colorSix.setOnClickListener(this);
    colorSix.setOnLongClickListener(this);

    View selectedButton = activity.findViewById(R.id.q_color_selected);
    selectedParams = (RelativeLayout.LayoutParams) selectedButton.getLayoutParams();

    alphaBar = (SeekBar) panel.findViewById(R.id.q_opacity_bar);
    alphaBar.setOnSeekBarChangeListener(this);
    alphaLabel = (TextView) panel.findViewById(R.id.q_opacity_label);

    useCheck = (CheckBox) panel.findViewById(R.id.q_use_paper);
    // The checkbox is synced before its listener is attached, so this call does not write back to
    // the canvas.
    useCheck.setChecked(canvas.showBounds);
    useCheck.setOnCheckedChangeListener(this);

    // initialize with default colors
    applyColor(colorOne, Color.parseColor("#99ffbd00"));
    applyColor(colorTwo, Color.parseColor("#6600ff00"));
    applyColor(colorThree, Color.parseColor("#66ff0000"));
    applyColor(colorFour, Color.parseColor("#660000ff"));
    applyColor(colorFive, Color.parseColor("#fffffdf9"));
    applyColor(colorSix, Color.parseColor("#999933CC"));

    // Starts with the second swatch selected, which also sets the slider from its alpha: 0x66 =
    // 102, shown as 60%.
    positionSelector(colorTwo);
  }

  public void onClick(View view) {
    if (view instanceof ImageView) {
      selectSwatch((ImageView) view);
    }
  }

  public boolean onLongClick(View view) {
    if (view instanceof ImageView) {
      editColor(view);
      return true;
    } else {
      return false;
    }
  }

  /**
   * The label shows progress directly, the same transparency percentage that updateAlphaUi writes.
   * The selected swatch's RGB is kept and only its alpha is replaced.
   */
  public void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
    if (seekBar == alphaBar) {
      int alpha = alphaFromProgress(progress);
      int currentColor = colorOf(selectedView);

      int r = Color.red(currentColor);
      int g = Color.green(currentColor);
      int b = Color.blue(currentColor);

      int newColor = Color.argb(alpha, r, g, b);

      alphaLabel.setText(progress + "%");
      alphaLabel.invalidate();

      applyColor(selectedView, newColor);
    }
  }

  public void onStartTrackingTouch(SeekBar seekbar) {}

  public void onStopTrackingTouch(SeekBar seekbar) {}

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // consume all the touch events
    return true;
  }
}

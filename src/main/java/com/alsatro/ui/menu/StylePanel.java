/*
 * Lets the user edit stroke styles with color swatches, sliders and checkboxes, applying each
 * change either to a bound set of shapes or, when no shapes are bound, to the workspace painter
 * used as the default style. bindShapes snapshots every bound shape's style and loads the first
 * one into the controls, listener callbacks then edit the shapes and set the dirty flag, and hide
 * records a single undo action if any shape's style differs from its snapshot. show instead loads
 * the painter's style. The preview drawable mirrors the painter after each edit, and loadStyle
 * pushes a style back into the controls.
 */
package com.alsatro.ui.menu;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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
import preview.PreviewDrawable;
import selection.History;
import app.shape.BaseShape;
import app.shape.ShapeContainer;
import app.shape.StrokeStyle;
import app.undo.StyleChangeAction;

import yuku.ambilwarna.AmbilWarnaDialog;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Panel controlling the style of shapes
 * (stroke color, width, etc.)
 */
public class StylePanel implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnTouchListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {
	int mode = 0;
	View rootView = null;
	private Workspace canvas;
	private MainAndroidActivity activity;
	private RelativeLayout panel, topBar, bottomBar;
	private ImageView swatchBlack, swatchGreen, swatchRed, swatchBlue, swatchOrange, swatchPurple;
	/**
	 * Maps each swatch view to the ARGB color it currently represents; setSwatchColor keeps it in
	 * step with the swatch drawable.
	 */
	private HashMap colorBySwatch = new HashMap();

	private TextView thicknessLabel;
	private SeekBar thicknessBar, alphaBar, scaleBar;
	private TextView alphaLabel;
	private TextView scaleLabel;
	private CheckBox fillCheck;
	private TextView titleText;
	private ImageView previewView;
	private PreviewDrawable preview;
	private AppController controller = null;
	private DisplayMetrics metrics = null;
	private boolean dirty=false;
	/**
	 * Snapshot of each bound shape's style taken in bindShapes, used by commitChanges to detect
	 * edits and handed to the undo action.
	 */
	private HashMap savedStyles = new HashMap();
	ImageView sampleView = null;
	private Collection originalShapes;
	/**
	 * Null means no shapes are bound, so every control edits the canvas painter instead.
	 */
	private Collection selectedShapes;
	
	float lastX = 0, lastY = 0;
	private CheckBox enabledCheck;
	
	// slider shows transparency in percent, style stores alpha 0..255
	private int toAlpha (int progress)
	{
		// Example: progress 40 gives (60/100)*255 = 153; progress 0 gives fully opaque 255 and
		// progress 100 gives 0.
		return (int) (((100f-progress)/100f) * 255);
	}
	
	private int colorOf (ImageView swatch)
	{
		Integer i = (Integer) colorBySwatch.get (swatch);
		if (i != null)
			return i.intValue();
		// An unmapped view is logged and falls back to black so a click still yields a usable
		// color.
		CrashLog.logStack(getClass().getSimpleName(), "color not found");
		return (Color.BLACK);
	}

	/**
	 * The listener captures the swatch so the picked color is written back to that same swatch
	 * before being applied.
	 */
	private void openColorPicker (final ImageView swatch, boolean useAlpha)
	{
		int color = colorOf (swatch);
		AmbilWarnaDialog dlg = new AmbilWarnaDialog (activity, color, useAlpha, 
				new AmbilWarnaDialog.OnAmbilWarnaListener()
		{
			@Override
			public void onCancel (AmbilWarnaDialog dialog)
			{
				
			}

			@Override
			public void onOk (AmbilWarnaDialog dialog, int color)
			{
				setSwatchColor (swatch, color);
				
				int red = Color.red (color);
				int green = Color.green (color);
				int blue = Color.blue (color);
				// The picked color's own alpha is discarded; the transparency slider's current
				// value supplies it instead.
				int alpha = toAlpha (alphaBar.getProgress());
				final int abField = Color.argb (alpha, red, green, blue);
				
				if (selectedShapes != null)
				{
					// Unlike a swatch click, this sets the color on the bound shapes only and does
					// not descend into container children.
					for (Iterator it = selectedShapes.iterator(); it.hasNext();)
					{
						BaseShape s = (BaseShape)it.next();
						StrokeStyle style = s.getStyle();
						style.setStrokeColor(abField);
						s.setStyle(style);
						s.touch();
						dirty = true;
					}
				}
				else
				{
					StrokeStyle style = canvas.getPainter();
					style.setStrokeColor (abField);					
				}
				
				canvas.refresh();
				preview.setStyle (canvas.getPainter());
				preview.invalidateSelf();
				return;
			}
		});
		dlg.show();		
	}
	
	private void setSwatchColor (ImageView swatch, int color)
	{
		Drawable drawable = swatch.getDrawable();
		// The map entry is recorded even when the drawable type is not recognised, so colorOf
		// still returns the new color.
		colorBySwatch.put(swatch,color);
		
		if (drawable instanceof ShapeDrawable)
		{
			ShapeDrawable sd = (ShapeDrawable) drawable;
			sd.getPaint().setColor(color);
			sd.invalidateSelf();
		}
		else if (drawable instanceof GradientDrawable)
		{
			GradientDrawable gd = (GradientDrawable) drawable;
			gd.setColor(color);
			gd.invalidateSelf();
		}
		else
		{
			CrashLog.logStack(getClass().getSimpleName(), "not compatible drawable");
		}		
	}

	@Override
	public void onCheckedChanged (CompoundButton buttonView, boolean isChecked)
	{
		// The fill checkbox is kept as the inverse of the fill flag: loadStyle checks it when the
		// style is not filled, so a checked box passes false here.
		if (buttonView == fillCheck)
			applyFill(!isChecked);
		else if (buttonView == enabledCheck)
			canvas.showGrid = isChecked;
	}

	private void applyFill (boolean fill)
	{
		// With nothing bound there is no painter counterpart, so toggling fill outside shape
		// editing has no effect.
		if (selectedShapes == null)
			return;
		canvas.beginChange();
		dirty = true;
		for (Iterator it = selectedShapes.iterator (); it.hasNext ();)
		{
			BaseShape shape = (BaseShape) it.next();
			shape.getStyle().setFilled(fill);
		}
		
		canvas.refresh();
	}

	@Override
	public void onClick (View v)
	{
		if (v instanceof ImageView)
		{
			// Only the RGB channels come from the swatch; each shape keeps its own stroke alpha,
			// so a 50% transparent line stays 50% transparent in the new color.
			int color = colorOf ((ImageView)v);

			
			if (selectedShapes != null)
			{
				for (Iterator it = selectedShapes.iterator (); it.hasNext ();)
				{
					BaseShape shape = (BaseShape) it.next();
					StrokeStyle style = shape.getStyle();
					shape.touch();
					applyColor(shape, Color.argb(style.getStrokeAlpha(), 
						Color.red(color), 
						Color.green(color), 
						Color.blue(color)));
				}				
			}
			else
			{
				StrokeStyle strokestyle = canvas.getPainter();				
				int result = Color.argb(strokestyle.getStrokeAlpha(), Color.red(color),
				Color.green(color), Color.blue(color));
				strokestyle.setStrokeColor(result);
				preview.setStyle(canvas.getPainter());
			}
			
			preview.invalidateSelf();
			canvas.refresh();
		}
		
	}

	@Override
	public boolean onLongClick (View v)
	{
		if (v instanceof ImageView)
		{
			// Long clicks open the picker without an alpha slider; returning true stops the normal
			// click from also firing.
			openColorPicker ((ImageView)v, false);
			return true;
		}
		return false;
	}

	@Override
	public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
	{
		// Programmatic setProgress calls from loadStyle arrive with fromUser false and must not
		// write back into the shapes or painter.
		if (!fromUser)
			return;
		
		if (seekBar == thicknessBar)
		{
			// The slider starts at zero but widths start at 2 dp; for example, progress 3 at
			// density 2.0 becomes 5 dp and a 10-pixel stroke.
			progress += 2;
			float thickness = (float) progress * metrics.density;
			if (selectedShapes != null)
			{
				// The loop body is empty; applyThickness runs in the update clause for each shape.
				for (Iterator it = selectedShapes.iterator (); it.hasNext (); applyThickness((BaseShape) it.next (), thickness));
			}
			else
			{
				StrokeStyle style = canvas.getPainter();
				style.setStrokeWidth(thickness);
				
			}
			
			final TextView view = (TextView) activity.findViewById (R.id.thicknessLabel);
			preview.setStyle (canvas.getPainter());
			view.setText (progress + "");					

		}
		else if (seekBar == alphaBar)
		{
			final int alpha = toAlpha(progress);
			if (selectedShapes != null)
			{
				for (Iterator it = selectedShapes.iterator (); it.hasNext (); applyAlpha((BaseShape) it.next (), alpha));
			}
			else
			{
				canvas.getPainter().setStrokeAlpha(alpha);
			}
			
			preview.setStyle (canvas.getPainter());
			final TextView view = (TextView) activity.findViewById (R.id.alphaLabel);
			view.setText (progress + "%");
		}
		else if (seekBar == scaleBar)
		{
			if (selectedShapes != null)
			{
				for (Iterator it = selectedShapes.iterator (); it.hasNext ();)
				{
					BaseShape s = (BaseShape) it.next ();
					applyScale(s, progress);
				}
			}
			else
			{
				StrokeStyle style = canvas.getPainter();
				// A positive value gives equal dash and gap lengths, so 6 means 6 on and 6 off;
				// zero returns to a solid line.
				if (progress > 0)
					style.setDash (progress, progress);
				else
					style.clearDash();
			}
			
			preview.setStyle (canvas.getPainter());
			scaleLabel.setText (progress + "");
		}
		
		preview.invalidateSelf();
		canvas.refresh();
	}

	/**
	 * Despite its name this sets the dash pattern, recursing through containers so grouped shapes
	 * change together.
	 */
	private void applyScale (BaseShape shape, int progress)
	{
		dirty = true;
		StrokeStyle style = shape.getStyle();
		if (progress > 0)
		{
			style.setDash (progress, progress);
		}
		else
		{
			style.clearDash();
		}
		
		shape.touch();
		if (shape instanceof ShapeContainer)
		{
			Collection children = ((ShapeContainer) shape).getChildren2();
			for (Iterator it = children.iterator (); it.hasNext ();)
			{
				BaseShape child = (BaseShape) it.next ();
				applyScale (child,progress);
			}			
		}
	}

	/**
	 * Recurses into container children so a group and its members all receive the same alpha.
	 */
	private void applyAlpha (BaseShape shape, int alpha)
	{
		dirty = true;
		StrokeStyle style = (StrokeStyle)shape.getStyle();
		style.setStrokeAlpha(alpha);
		shape.touch();
		if (shape instanceof ShapeContainer)
		{
			Collection children = ((ShapeContainer) shape).getChildren2();
			for (Iterator it = children.iterator (); it.hasNext ();)
			{
				BaseShape child = (BaseShape) it.next ();
				applyAlpha (child,alpha);
			}			
		}
	}

	/**
	 * Unlike the other apply methods it also calls setStyle, reassigning the edited style to the
	 * shape before touching it.
	 */
	private void applyColor (BaseShape shape, int color)
	{
		dirty = true;
		StrokeStyle style = shape.getStyle();
		style.setStrokeColor (color);
		shape.setStyle (style);
		shape.touch();
		// propagate to lower shapes
		if (shape instanceof ShapeContainer)
		{
			Collection children = ((ShapeContainer) shape).getChildren2();
			for (Iterator it = children.iterator (); it.hasNext ();)
			{
				BaseShape child = (BaseShape) it.next ();
				applyColor (child,color);
			}			
		}
		
	}

	private void applyThickness (BaseShape shape, float thickness)
	{
		dirty = true;
		StrokeStyle s = shape.getStyle();
		s.setStrokeWidth (thickness);
		shape.touch();
		if (shape instanceof ShapeContainer)
		{
			Collection children = ((ShapeContainer) shape).getChildren2();
			for (Iterator it = children.iterator (); it.hasNext ();)
			{
				BaseShape child = (BaseShape) it.next ();
				applyThickness (child,thickness);
			}			
		}
	}

	@Override
	public void onStartTrackingTouch (SeekBar seekbar) {}

	@Override
	public void onStopTrackingTouch (SeekBar seekbar) {}

	private void commitChanges ()
	{
		// Nothing is recorded unless a control actually edited the bound shapes since bindShapes.
		if (!dirty)
			return;
		
		for (Iterator it = savedStyles.keySet().iterator (); it.hasNext ();)
		{
			BaseShape key = (BaseShape) it.next ();
			StrokeStyle savedStyle = (StrokeStyle)savedStyles.get(key);
			// The first shape whose style differs triggers a single action carrying the whole
			// snapshot map; the loop then stops so repeated differences add no extra entries.
			if (!savedStyle.equalsStyle(key.getStyle()))
			{
				controller.getUndoManager().addAction (new StyleChangeAction(savedStyles));
				break;
			}
		}
	}

	@Override
	public boolean onTouch (View v, MotionEvent event)
	{
		// Returning true consumes touches that land on the panel background itself.
		return v == panel;
	}

	private void updateSizeControls (StrokeStyle style)
	{
		if (style == null)
			return;
		
		if (style.getDashEffect() != null)
		{
			float dash[] = style.getDashEffect().getIntervals();
			// The first dash interval is read back as the slider value; a solid style with no dash
			// effect leaves the slider where it was.
			if (dash != null && dash.length>0
			&&  !Float.isNaN (dash[0])
			&&  dash[0]>=0)
			{
				int size = (int)dash[0];
				scaleBar.setProgress(size);
				scaleLabel.setText(size + "");
			}
		}
	}

	private void updateAlphaControls (final int alpha)
	{
		// Inverse of toAlpha: alpha 153 gives (102/255)*100 = 40 percent.
		final int progress = (int) ((255 - alpha)/255f * 100f);
		alphaLabel.setText (progress + "%");
		alphaBar.setProgress(progress);
	}

	
	public void hide()
	{
		// The beginner tip is shown only when a visible panel is closed while drawing with the pen
		// in normal mode.
		if (panel.getVisibility()==View.VISIBLE)
		{
			if (canvas.isMode (Workspace.EditMode.Normal))
			{
				if (canvas.isTool (Workspace.Tool.Pen))
				{
					if (HintController.isBeginnerMsgEnabled())
						HintController.showStaticMessageFor("Tip: Long click color button to change its color", 5000L);
				}
			}
		}
		
		panel.setVisibility(View.GONE);
		// Shape-editing teardown runs only when shapes were bound; closing after show leaves the
		// selection untouched.
		if (selectedShapes != null)
		{
			selectedShapes = null;
			// Commits before savedStyles is cleared, since the comparison and the undo action both
			// read that map.
			commitChanges();
			
			savedStyles.clear();
			canvas.getOverlay().startAction (History.HistoryAction.NewSet, null);
			// Reselects the shapes passed as original to bindShapes, as a new history set on the
			// overlay.
			canvas.getOverlay().select ((BaseShape[]) originalShapes.toArray(new BaseShape[0]));
			controller.getMenu().resetSelection();
			controller.getHandler().reset();
			canvas.refresh();
		}
	}
	
	public void show()
	{
		// In point-editing mode the panel is only made visible and the controls keep their current
		// values.
		if (!canvas.isMode(Workspace.EditMode.EditPoint))
		{
			fillCheck.setVisibility (View.GONE);
			previewView.setVisibility (View.VISIBLE);
			
			titleText.setText("Line:");
			StrokeStyle style = canvas.getPainter();
			loadStyle (style);
			enabledCheck.setVisibility(View.VISIBLE);
			enabledCheck.setChecked(canvas.showGrid);
		}
		
		panel.setVisibility (View.VISIBLE);		
	}

	public void bindShapes (Collection shapes, Collection original)
	{
		// A null or empty collection leaves the panel and any previous binding unchanged.
		if (shapes == null || shapes.isEmpty())
			return;
		selectedShapes = null;
		originalShapes = original;
		enabledCheck.setVisibility(View.GONE);
		previewView.setVisibility (View.GONE);
		titleText.setText("Modify style");
		fillCheck.setVisibility (View.VISIBLE);
		panel.setVisibility (View.VISIBLE);		
		// Only the first shape returned by the iterator seeds the controls, even when the bound
		// shapes have different styles.
		BaseShape selectedShape = (BaseShape) shapes.iterator().next();
		StrokeStyle style = selectedShape.getStyle();
		loadStyle (style);
		// selectedShapes is set only after loadStyle because fillCheck.setChecked fires
		// onCheckedChanged, which would otherwise run applyFill on the shapes.
		selectedShapes = shapes;
		// The dirty flag and snapshots are reset after the controls are loaded so any loadStyle
		// side effects are not counted as edits.
		dirty = false;
		savedStyles.clear();
		for (Iterator it = shapes.iterator (); it.hasNext ();)
		{
			BaseShape shape = (BaseShape) it.next ();
			savedStyles.put (shape, new StrokeStyle (shape.getStyle()));
		}
	}
	
	void updatePreview ()
	{
		// The preview is built only after the first layout pass, so it may still be null here.
		if ((canvas.getPage() == null) || preview == null)
			return;

		preview.setBackground (canvas.getPage().getPaintStyle().getFillColor());
	}
	
	public void loadStyle (StrokeStyle style)
	{
		int alpha = style.getStrokeAlpha();
		// Converts the stored pixel width back to dp; a 10-pixel width at density 2.0 gives 5, so
		// the slider is set to 3.
		int progress = (int) (style.getStrokeWidth() / metrics.density);
		boolean fillValue = style.getStyle() != Paint.Style.STROKE;

		preview.setStyle (style);
		// thickness slider starts at 2
		thicknessBar.setProgress (progress - 2);
		thicknessLabel.setText (progress + "");
		fillCheck.setChecked(!fillValue);
		updateAlphaControls (alpha);
		updateSizeControls (style);
		preview.invalidateSelf();
		// Both the drawable and its host view are invalidated so the sample redraws with the
		// loaded style.
		previewView.invalidate();
	}

	public StylePanel (AppController controller, ViewGroup panel, final Workspace c, MainAndroidActivity activity)
	{

		canvas = c;
		this.activity = activity;
		this.panel = (RelativeLayout)panel;
		// Registered so the panel consumes its own touches through onTouch.
		panel.setOnTouchListener (this);
		topBar = (RelativeLayout) activity.findViewById (R.id.linksBar);
		bottomBar = (RelativeLayout) activity.findViewById (R.id.sliders);
		
		this.controller = controller;
		swatchBlack = (ImageView)activity.findViewById (R.id.colorBlack);
		swatchBlack.setOnClickListener (this);
		swatchBlack.setOnLongClickListener (this);

		swatchGreen = (ImageView)activity.findViewById (R.id.colorGreen);
		swatchGreen.setOnClickListener (this);
		swatchGreen.setOnLongClickListener (this);

		swatchRed = (ImageView)activity.findViewById (R.id.colorRed);
		swatchRed.setOnClickListener (this);
		swatchRed.setOnLongClickListener (this);

		swatchBlue = (ImageView)activity.findViewById (R.id.colorBlue);
		swatchBlue.setOnClickListener (this);
		swatchBlue.setOnLongClickListener (this);

		swatchOrange = (ImageView)activity.findViewById (R.id.colorOrange);
		swatchOrange.setOnClickListener (this);
		swatchOrange.setOnLongClickListener (this);

		swatchPurple = (ImageView)activity.findViewById (R.id.colorPurple);
		swatchPurple.setOnClickListener (this);
		swatchPurple.setOnLongClickListener (this);


		thicknessLabel = (TextView)activity.findViewById (R.id.thicknessLabel);
		thicknessBar = (SeekBar)activity.findViewById (R.id.thicknessSlider);
		thicknessBar.setOnSeekBarChangeListener(this);
		alphaLabel = (TextView) activity.findViewById (R.id.alphaLabel);
		alphaBar = (SeekBar) activity.findViewById (R.id.alphaSlider);
		alphaBar.setOnSeekBarChangeListener(this);
		
		scaleLabel = (TextView) activity.findViewById (R.id.scaleLabel);
		scaleBar = (SeekBar) activity.findViewById (R.id.scaleSlider);
		scaleBar.setOnSeekBarChangeListener(this);
		
		titleText = (TextView) activity.findViewById (R.id.styleLabel);
		previewView = (ImageView) activity.findViewById(R.id.lineSample);
		
		// Each global layout pass builds a new preview drawable from the current painter and
		// installs it in the sample view.
		previewView.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					preview = new PreviewDrawable(c.getPainter(), previewView);
					previewView.setImageDrawable(preview);
				}
			});
		metrics = activity.getResources().getDisplayMetrics();
		fillCheck = (CheckBox) activity.findViewById (R.id.fillCheck);
		fillCheck.setOnCheckedChangeListener(this);
		
		enabledCheck = (CheckBox) activity.findViewById (R.id.gridCheck);
		enabledCheck.setOnCheckedChangeListener(this);

		// Seeds each swatch's drawable and the colorBySwatch map so colorOf finds a color for
		// every swatch from the start.
		setSwatchColor (swatchBlack, Color.BLACK);
		setSwatchColor (swatchGreen, Color.parseColor("#FF00CC00"));
		setSwatchColor (swatchRed, Color.parseColor("#FFFF0000"));
		setSwatchColor (swatchBlue, Color.parseColor("#ff008CFF"));
		setSwatchColor (swatchOrange, Color.parseColor("#ffff8800"));
		setSwatchColor (swatchPurple, Color.parseColor("#FFBB11DD"));
	}

	
}

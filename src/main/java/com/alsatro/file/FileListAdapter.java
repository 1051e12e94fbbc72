/*
 * Fills a grid with paper files: each row is a square card with a thumbnail loaded in the
 * background, a title and a hidden details icon. Every touch on a row goes through onTouchItem,
 * which records the pressed holder, view and position, raises that card and feeds a shared gesture
 * detector; the detector's callbacks then act on those recorded fields. A tap returns the file's
 * path as the activity's result, a long press selects the paper and shows its details icon and the
 * delete bar, and a scroll clears the selection. The delete bar asks for confirmation and hands
 * the selected file to the activity; the details icon opens a zoom preview that the activity
 * closes on back.
 */
package com.alsatro.file;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alsatro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.export.FileUtil;
import app.export.ImageLoadTask;
import app.export.ZoomTransition;
import colors.ColorUtil;

public class FileListAdapter extends RecyclerView.Adapter implements GestureDetector.OnGestureListener {
	/**
	 * Shared by all rows: it only sees the events that onTouchItem passes on, so its callbacks
	 * depend on the pressed fields set there just before.
	 */
	private GestureDetectorCompat gestureDetector;
	private View pressedView;
	/**
	 * The preview zooms from pressedView, and a tap reads files[pressedPosition].
	 */
	private int pressedPosition;
	private RelativeLayout container;
	private FileLoaderActivity activity;
	private ZoomTransition animator;

	private File[] files;
	/**
	 * Holds every thumbnail task started by onBindViewHolder, so that cancelTasks can stop them
	 * when the list is refreshed.
	 */
	private List asyncTasks;
	/**
	 * Set only by a long press and read by the delete bar; null whenever nothing is selected.
	 */
	private File selectedFile;

	private RecyclerView.ViewHolder pressedHolder;
	/**
	 * selectedHolder is compared with the touched holder to decide whether the previous row must
	 * be lowered first.
	 */
	private RecyclerView.ViewHolder selectedHolder;

	protected ZoomTransition getAnimator() {
		return animator;
	}

	/**
	 * Swaps the array without notifying; the activity's refreshAdapter cancels the tasks first and
	 * calls notifyDataSetChanged afterwards.
	 */
	protected void setFiles(File[] files) {
		this.files = files;
	}

	@Override
	public int getItemCount() {
		return files == null ? 0 : files.length;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int i) {
		// Binds nothing when there are no files or the position is past the end of the array.
		if (files == null || files.length <= i) {
			return;
		}

		PaperViewHolder paper = (PaperViewHolder) holder;
		ImageView imageView = paper.thumbnail;
		// Rows are recycled, so the old thumbnail gives way to the placeholder before the new image
		// loads in the background; a paper that does not parse keeps the placeholder.
		imageView.setImageResource(R.drawable.thumbnail_placeholder);

		// Each bind starts a fresh load of the current file into this row's image view.
		AsyncTask task = new ImageLoadTask(files[i], imageView);
		asyncTasks.add(task);
		task.execute(new File[0]);

		paper.title.setText(FileUtil.removeExtension(files[i].getName()));
		// The listener captures this holder and position, so every touch reports the row as it was
		// bound.
		paper.container.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return onTouchItem(view, event, holder, i);
			}
		});

		paper.details.findViewWithTag("details").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The thumbnail is a bitmap drawable: the paper's image, or the placeholder.
				showPreview(((BitmapDrawable) imageView.getDrawable()).getBitmap(), files[i]);
			}
		});

		// Lets a long press select the file straight from the holder, without a position lookup.
		paper.file = files[i];
	}

	/**
	 * Builds each row in code: a card holding the thumbnail, with a details strip below it
	 * carrying the title and the hidden icon, all inside an outer layout with 7-pixel side and
	 * bottom margins. New rows start in the unselected colours.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		// Image
		ImageView popupImageView = createImageView();

		// Card
		SquareCardView cardView = createCard(popupImageView);

		// Title
		TextView titleTextView = createTitleView();

		// Details section
		RelativeLayout detailsLayout = createDetailsLayout(popupImageView, titleTextView);

		// Outer layout helper
		RelativeLayout outerLayout = new RelativeLayout(activity);
		outerLayout.addView(cardView);
		outerLayout.addView(detailsLayout);
		final int margins = 7;

		// Outer layout
		ViewGroup.MarginLayoutParams outerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		outerLayoutParams.setMargins(margins, 0, margins, margins);
		outerLayout.setLayoutParams(outerLayoutParams);

		PaperViewHolder holder = new PaperViewHolder(outerLayout, titleTextView, popupImageView, cardView, detailsLayout);
		applyState(holder, false);

		return holder;
	}

	/**
	 * Raises the card to elevation 100 and switches the row to the selected colours;
	 * clearSelection undoes both.
	 */
	private void elevate(PaperViewHolder paper) {
		paper.cardView.setCardElevation(100);
		applyState(paper, true);
	}

	private ImageView createImageView() {
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		ImageView imageView = new ImageView(activity);
		imageView.setId(R.id.thumbnail);
		imageView.setLayoutParams(imageParams);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		return imageView;
	}

	private TextView createTitleView() {
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The title can sit below the card because createCard gives the card the id card_view.
		titleParams.addRule(RelativeLayout.BELOW, R.id.card_view);
		TextView titleTextView = new TextView(activity);
		titleTextView.setId(R.id.title);
		titleTextView.setLayoutParams(titleParams);
		titleTextView.setPadding(16, 16, 16, 16);
		titleTextView.setTextSize(16);
		return titleTextView;
	}

	/**
	 * The strip lies below the card and holds the title plus a 50-pixel icon on the right. The
	 * icon is found later by its "details" tag and stays hidden until a long press.
	 */
	private RelativeLayout createDetailsLayout(ImageView imageView, TextView titleTextView) {
		RelativeLayout.LayoutParams detailsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		detailsParams.addRule(RelativeLayout.BELOW, R.id.card_view);
		RelativeLayout detailsLayout = new RelativeLayout(activity);
		detailsLayout.setLayoutParams(detailsParams);

		ImageView detailsPopup = new ImageView(activity);
		detailsPopup.setImageResource(R.drawable.ic_file_details);
		detailsPopup.setTag("details");

		// A freshly built view has no layout params yet, so this is null and a new 50 by 50 set is
		// made.
		RelativeLayout.LayoutParams detailsPopupParams = (RelativeLayout.LayoutParams) detailsPopup.getLayoutParams();
		final int detailsPopupSize = 50;
		if (detailsPopupParams == null) {
			detailsPopupParams = new RelativeLayout.LayoutParams(detailsPopupSize, detailsPopupSize);
		}
		detailsPopupParams.addRule(RelativeLayout.CENTER_VERTICAL);
		detailsPopupParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		detailsPopup.setLayoutParams(detailsPopupParams);
		detailsPopup.setScaleType(ImageView.ScaleType.FIT_XY);
		detailsPopup.setVisibility(View.GONE);

		detailsLayout.addView(titleTextView);
		detailsLayout.addView(detailsPopup);
		return detailsLayout;
	}

	private SquareCardView createCard(View imageView) {
		LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		final int margins = 7;
		cardParams.setMargins(margins, 0, margins, margins);
		SquareCardView cardView = new SquareCardView(activity);
		cardView.setLayoutParams(cardParams);
		cardView.setCardElevation(0);

		cardView.addView(imageView);
		cardView.setId(R.id.card_view);
		return cardView;
	}

	/**
	 * The width spec is passed as the height spec too, so every card is measured as tall as it is
	 * wide.
	 */
	private class SquareCardView extends CardView {
		public SquareCardView(Context context) {
			super(context);
		}

		//Square card
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, widthMeasureSpec);
		}
	}

	/**
	 * Keeps the views of one row and the file bound to it, so the selection code can reach them
	 * without lookups.
	 */
	private class PaperViewHolder extends RecyclerView.ViewHolder {
		private CardView cardView;
		private TextView title;
		private ImageView thumbnail;
		private ViewGroup container;
		private ViewGroup details;
		private File file;

		public PaperViewHolder(ViewGroup view, TextView title, ImageView thumbnail, CardView cardView, ViewGroup details) {
			super(view);
			this.container = view;
			this.title = title;
			this.thumbnail = thumbnail;
			this.cardView = cardView;
			this.details = details;
		}
	}

	/** The count line above the list: the number of papers, or that none is created yet. */
	void showTotal(int totalCount) {
		// For 3 files the text is "Total 3 Papers."; zero gives the empty message.
		String totalPaperMessage = totalCount > 0 ? "Total " + totalCount + " Papers." : "No paper is created yet.";
		((TextView) activity.findViewById(R.id.totalPaperTextView)).setText(totalPaperMessage);
	}

	/**
	 * The activity's layout must already be set, because this looks up the paperList container,
	 * the count text and the delete bar by id. A null array becomes an empty one, so the count
	 * shows the empty message.
	 */
	public FileListAdapter(FileLoaderActivity activity, File[] files) {
		this.activity = activity;
		gestureDetector = new GestureDetectorCompat(activity, this);

		if (files == null) {
			files = new File[0];
		}

		this.files = files;
		this.container = (RelativeLayout) activity.findViewById(R.id.paperList);

		asyncTasks = new ArrayList();

		showTotal(files.length);

		activity.findViewById(R.id.deleteLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clicks do nothing unless a long press has selected a paper.
				if (selectedFile != null) {
					new AlertDialog.Builder(activity)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle("Delete")
							.setMessage("Are you sure about deleting paper \"" + FileUtil.removeExtension(selectedFile.getName()) + "\"?")
							.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The activity deletes the file and reloads the list, and the
									// bar is then hidden.
									activity.deleteFile(selectedFile);
									view.setVisibility(View.GONE);
								}
							})
							.setNegativeButton("No", null)
							.show();
				}
			}
		});
	}

	/**
	 * A selected row gets white title text on black at alpha 130 in the details strip; an
	 * unselected row gets black text on a transparent strip.
	 */
	private void applyState(PaperViewHolder holder, boolean selected) {
		final int textColor = selected ? Color.WHITE : Color.BLACK;
		holder.title.setTextColor(textColor);

		final int detailsBackgroundColor = selected ? ColorUtil.withAlpha(Color.BLACK, 130) : Color.TRANSPARENT;
		holder.details.setBackgroundColor(detailsBackgroundColor);
	}

	/**
	 * Runs for every touch event on a row. Touching a different row first clears the old selection
	 * and raises the new one, while the same row keeps its state. The event then goes to the
	 * gesture detector, and its result becomes the listener's result.
	 */
	private boolean onTouchItem(View view, MotionEvent ev, final RecyclerView.ViewHolder holder, int position) {
		pressedView = view;
		pressedPosition = position;
		pressedHolder = holder;

		if (holder != selectedHolder) {
			clearSelection();
			elevate((PaperViewHolder) pressedHolder);
		}

		// Set even by a plain touch, so that a later scroll or touch elsewhere lowers this row
		// again.
		selectedHolder = pressedHolder;

		return gestureDetector.onTouchEvent(ev);
	}

	/**
	 * Lowers the selected card, hides its details icon and the delete bar, and drops the selected
	 * file. The holder reference stays set, so a later touch on that same row is not treated as a
	 * new selection.
	 */
	protected void clearSelection() {
		if (selectedHolder != null) {
			PaperViewHolder holder = (PaperViewHolder) selectedHolder;
			holder.details.findViewWithTag("details").setVisibility(View.GONE);
			holder.cardView.setCardElevation(0);
			selectedFile = null;
			activity.findViewById(R.id.deleteLayout).setVisibility(View.GONE);

			applyState(holder, false);
		}
	}

	/**
	 * cancel(true) also interrupts a task whose work is already running.
	 */
	public void cancelTasks() {
		for (Object o : asyncTasks) {
			ImageLoadTask t = (ImageLoadTask) o;
			t.cancel(true);
		}
	}

	/**
	 * Returning true makes the detector report the down event as handled, so onTouchItem returns
	 * true and the row keeps receiving the rest of the gesture.
	 */
	@Override
	public boolean onDown(MotionEvent motionEvent) {
		return true;
	}

	/**
	 * Builds a 500 ms zoom from the pressed row into the zoom view over the list container. It is
	 * kept in animator so that the back key in the activity can zoom it out again.
	 */
	private void showPreview(Bitmap bitmap, File file) {
		final int duration = 500;
		this.animator = new ZoomTransition(
				activity.findViewById(R.id.zoom),
				pressedView,
				container,
				bitmap,
				file,
				duration
		);

		animator.zoomIn();
	}

	@Override
	public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent motionEvent) {
		// Selects the pressed row: the details icon and the delete bar appear, and its file
		// becomes the one the delete bar removes.
		PaperViewHolder paper = (PaperViewHolder) pressedHolder;
		elevate(paper);
		paper.details.findViewWithTag("details").setVisibility(View.VISIBLE);
		activity.findViewById(R.id.deleteLayout).setVisibility(View.VISIBLE);
		selectedFile = paper.file;
		selectedHolder = paper;
	}

	@Override
	public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
		// Any scroll movement inside a row drops the current selection.
		clearSelection();
		return false;
	}

	@Override
	public void onShowPress(MotionEvent motionEvent) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent motionEvent) {
		// A tap finishes the activity with RESULT_OK and the tapped file's absolute path stored
		// under "filePath".
		elevate((PaperViewHolder) pressedHolder);

		Intent resultIntent = new Intent();
		resultIntent.putExtra("filePath", files[pressedPosition].getAbsolutePath());

		activity.setResult(Activity.RESULT_OK, resultIntent);
		activity.finish();

		return false;
	}

	/**
	 * Always returns null; once it has run, the back key no longer zooms out.
	 */
	protected ZoomTransition clearAnimator() {
		return animator = null;
	}
}

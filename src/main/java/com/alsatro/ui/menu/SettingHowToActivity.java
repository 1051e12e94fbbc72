package com.alsatro.ui.menu;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Settings opened from the main menu's help item: screen orientation, beginner tips, whiteboard
 * pages, and a button that shows the hints again on the next return to the drawing. Each choice is
 * written at once to the default preferences, where the drawing screen reads it. The views are
 * built here, larger when the extra "isTablet" is set.
 */
public class SettingHowToActivity extends Activity {
	private SharedPreferences preferences;
	private float textSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Text size in sp: 24 with "isTablet", 18 otherwise.
		textSize = getIntent().getBooleanExtra("isTablet", false) ? 24f : 18f;
		// Padding uses the same number in dp, e.g. 18 × density 2.0 gives 36 px.
		int padding = (int) (textSize * getResources().getDisplayMetrics().density);

		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setPadding(padding, padding, padding, padding);

		list.addView(label("Screen orientation"));
		RadioGroup orientation = new RadioGroup(this);
		final RadioButton horizontal = radio("Horizontal");
		RadioButton vertical = radio("Vertical");
		orientation.addView(horizontal);
		orientation.addView(vertical);
		// The drawing screen turns to landscape for "Horizontal" only; anything else is portrait.
		orientation.check("Horizontal".equalsIgnoreCase(preferences.getString("scrOrientation", ""))
				? horizontal.getId() : vertical.getId());
		orientation.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Only these two values are written here, so after the first change the key holds
				// Horizontal or Vertical.
				preferences.edit().putString("scrOrientation",
						checkedId == horizontal.getId() ? "Horizontal" : "Vertical").apply();
			}
		});
		list.addView(orientation);

		// Keys never saved show their defaults here: tips on, whiteboard pages off.
		list.addView(checkBox("Show tips for beginners", "beginnerMsg", true));
		list.addView(checkBox("New papers are 16:9 whiteboards", "whiteBoardDef", false));

		Button hints = new Button(this);
		hints.setText("Show the hints again");
		hints.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		hints.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The drawing screen shows the hints once when it resumes, then clears the flag.
				preferences.edit().putBoolean("force_example", true).apply();
				// Closes the settings at once, so the return to the drawing shows the hints.
				finish();
			}
		});
		list.addView(hints);

		ScrollView scroll = new ScrollView(this);
		scroll.addView(list);
		setContentView(scroll);
	}

	private TextView label(String text) {
		TextView view = new TextView(this);
		view.setText(text);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		return view;
	}

	private RadioButton radio(String text) {
		RadioButton button = new RadioButton(this);
		// Generated ids let the group tell its buttons apart; check() and checkedId rely on them.
		button.setId(View.generateViewId());
		button.setText(text);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		return button;
	}

	private CheckBox checkBox(String text, final String key, boolean defaultValue) {
		CheckBox box = new CheckBox(this);
		box.setText(text);
		box.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		box.setChecked(preferences.getBoolean(key, defaultValue));
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				// apply() writes to disk in the background, but readers of the same preferences
				// see the value at once.
				preferences.edit().putBoolean(key, checked).apply();
			}
		});
		return box;
	}
}

/*
 * Drives the settings screen under Robolectric, clicking options by their visible labels and
 * checking that each click writes the expected key to the default shared preferences. The activity
 * is started with a true "isTablet" extra and fully set up before the view tree is searched. The
 * last click is also expected to finish the activity.
 */
package com.alsatro.ui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingHowToActivityTest {

    /**
     * Searches the view tree depth-first for the first TextView whose text equals the label
     * exactly. It returns null when nothing matches, so a renamed label makes the test fail with a
     * NullPointerException at performClick.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void eachChoiceIsWrittenToTheDefaultPreferencesTheDrawingScreenReads() {
        SettingHowToActivity activity = Robolectric.buildActivity(SettingHowToActivity.class,
                new Intent().putExtra("isTablet", true)).setup().get();
        View root = activity.getWindow().getDecorView();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        find(root, "Horizontal").performClick();
        assertEquals("Horizontal", preferences.getString("scrOrientation", ""));
        find(root, "Show tips for beginners").performClick();
        // The default passed here is true, so the assertion passes only if the click actually
        // wrote false, not when the key is missing.
        assertFalse(preferences.getBoolean("beginnerMsg", true));
        find(root, "New papers are 16:9 whiteboards").performClick();
        assertTrue(preferences.getBoolean("whiteBoardDef", false));
        find(root, "Show the hints again").performClick();
        assertTrue(preferences.getBoolean("force_example", false));
        assertTrue(activity.isFinishing());
    }
}

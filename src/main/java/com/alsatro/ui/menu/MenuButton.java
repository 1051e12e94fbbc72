/*
 * Wraps an inflated menu-button layout (an image button plus an optional text label inside a
 * LinearLayout) and places it by margins inside a RelativeLayout parent. The constructor builds it
 * hidden, callers place it with setPosition, and show() reveals it.
 */
package com.alsatro.ui.menu;

import geometry.NameGenerator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alsatro.MainAndroidActivity;
import com.alsatro.R;

public class MenuButton {
    private LinearLayout container = null;
    private ImageButton button;
    private TextView label;

    /**
     * Returns the height declared in the button's layout params, which is not a measured size;
     * gives 0 only when no button was found.
     */
    public int getButtonHeight() {
        if (button != null)
            return button.getLayoutParams().height;
        return 0;
    }

    public ImageButton getButton() {
        return button;
    }

    public LinearLayout getContainer() {
        return container;
    }

    public int getButtonWidth() {
        if (button != null)
            return button.getLayoutParams().width;
        return 0;
    }

    /**
     * Centres the container on (x, y) using the button's declared size; for example, width 100 and
     * x 300 give a left margin of 250.
     */
    public void setPosition(int x, int y) {
        setLeftMargin(x - getButtonWidth() / 2);
        setTopMargin(y - getButtonHeight() / 2);
    }

    public void setImage(int image) {
        button.setImageResource(image);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    /**
     * The container must already sit in a RelativeLayout, because its layout params are cast to
     * RelativeLayout.LayoutParams.
     */
    public void setLeftMargin(int left) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
        params.leftMargin = left;
        container.setLayoutParams(params);
    }
    /**
     * Also sets the listener on the label, even when the constructor hid it.
     */
    void setClickListener(View.OnClickListener listener) {
        button.setOnClickListener(listener);
        label.setOnClickListener(listener);
    }
    public void setText(String text) {
        label.setText(text);
    }

    public void setTopMargin(int top) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
        params.topMargin = top;
        container.setLayoutParams(params);
    }

    public void show()
    {
        container.setVisibility(View.VISIBLE);
    }

    public MenuButton(Context context, int image, String text, View.OnClickListener listener)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Both the tablet and phone layouts must contain children tagged button_image and
        // button_text for the lookups below.
        container = (LinearLayout) inflater.inflate(MainAndroidActivity.isTablet ? R.layout.tablet_action_menu_button : R.layout.action_menu_button, null);
        button = (ImageButton) container.findViewWithTag("button_image");
        label = (TextView) container.findViewWithTag("button_text");
        setImage(image);
        button.setOnClickListener(listener);
        // With no text, the label is removed from layout and given zero width, and it gets no
        // click listener.
        if (NameGenerator.isEmpty(text)) {
            label.setVisibility(View.GONE);
            label.setWidth(0);
        } else {
            label.setOnClickListener(listener);
            setText(text);
        }
        // Stays invisible until show() is called.
        container.setVisibility(View.INVISIBLE);
    }
}

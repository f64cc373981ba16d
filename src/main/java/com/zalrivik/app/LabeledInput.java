/*
 * A horizontal row pairing a label, which takes all remaining width, with a fixed-width numeric
 * field. The label text comes from the view's own resource id name, and setLabelText can replace
 * it. Values go in and out as long, with a caller-supplied fallback for unreadable input.
 */
package com.zalrivik.app;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LabeledInput extends LinearLayout {

    private TextView label;
    private EditText input;

    public LabeledInput(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(HORIZONTAL);
        setPadding(0, 6, 0, 6);
        setGravity(Gravity.CENTER_VERTICAL);

        // Label
        label = new TextView(context);
        // Zero width with weight 1 makes the label fill whatever the input leaves.
        LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        label.setLayoutParams(lp);
        label.setTextColor(getResources().getColor(R.color.text_gray));
        label.setTextSize(13);
        // The id from XML attributes is already set by the View constructor, so getId() works
        // here; a view without an id gets an empty label.
        label.setText(idToLabel(getId()));

        // Input
        input = new EditText(context);
        // The 140 width and the paddings are raw pixels, so their size varies with screen density.
        LayoutParams ep = new LayoutParams(140, LayoutParams.WRAP_CONTENT);
        input.setLayoutParams(ep);
        // Plain number class without the signed flag, so the keyboard offers unsigned digits.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setTextColor(getResources().getColor(R.color.text_white));
        input.setBackgroundResource(R.drawable.bg_input);
        input.setPadding(16, 10, 16, 10);
        input.setGravity(Gravity.CENTER);

        addView(label);
        addView(input);
    }

    /**
     * Example: "inputMaxSpeed" loses its first "input" to become "MaxSpeed", then gets a space
     * before each later capital: "Max Speed". Consecutive capitals split singly, and a missing id
     * makes the lookup throw, which returns "".
     */
    private String idToLabel(int id) {
        try {
            String name = getResources().getResourceEntryName(id)
                    .replaceFirst("input", "");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);
                if (Character.isUpperCase(c) && i > 0) sb.append(" ");
                sb.append(c);
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public void setValue(long value) {
        input.setText(String.valueOf(value));
    }

    /**
     * The text is trimmed and then parsed; empty, non-numeric or out-of-range text returns the
     * fallback, so "  42 " gives 42.
     */
    public long getValue(long fallback) {
        try {
            return Long.parseLong(input.getText().toString().trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    public void setLabelText(String text) {
        label.setText(text);
    }
}

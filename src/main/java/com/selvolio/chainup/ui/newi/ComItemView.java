/*
 * Inflates view_com_item into this row and sets up its icon and text field from XML attributes.
 * Callers then read or change the field through the accessors below. The TypedArray is recycled
 * only after the hint, the input type and the icon have all been read from it.
 */
package com.selvolio.chainup.ui.newi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selvolio.chainup.R;

/**
 * An input row: an icon and a clearable text field (et_input). XML: android:hint,
 * android:inputType, android:src (the icon).
 */
public class ComItemView extends LinearLayout {

    private EditText etInput;
    private ImageView ivLeft;

    public ComItemView(Context context) {
        this(context, null);
    }

    public ComItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_com_item, this, true);
        etInput = findViewById(R.id.et_input);
        ivLeft = findViewById(R.id.iv_left);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ComItemView);
        etInput.setHint(a.getString(R.styleable.ComItemView_android_hint));
        // Without an inputType attribute, the field falls back to plain text input.
        etInput.setInputType(a.getInt(R.styleable.ComItemView_android_inputType, InputType.TYPE_CLASS_TEXT));
        Drawable icon = a.getDrawable(R.styleable.ComItemView_android_src);
        ivLeft.setImageDrawable(icon);
        // A row without android:src hides the icon with GONE, so the icon takes no space in the
        // layout.
        ivLeft.setVisibility(icon == null ? GONE : VISIBLE);
        a.recycle();
    }

    /**
     * This exposes the EditText itself, for listeners and for changes that the other methods don't
     * cover.
     */
    public EditText getEtInput() {
        return etInput;
    }

    /** The trimmed input. */
    public String getText() {
        // Leading and trailing whitespace is dropped, so a field that holds only spaces yields an
        // empty string.
        return etInput.getText().toString().trim();
    }

    public void setHintText(String hint) {
        etInput.setHint(hint);
    }

    public void setLeftIcon(int resId) {
        // The icon becomes visible here even if it was hidden because the XML had no android:src.
        ivLeft.setImageResource(resId);
        ivLeft.setVisibility(VISIBLE);
    }
}

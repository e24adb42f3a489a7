package com.selvolio.chainup.ui.newi;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvolio.chainup.R;
import com.selvolio.chainup.ui.activity.ChooseAreaActivity;

/**
 * The area row of the phone forms. A tap opens the area picker; the screen shows the picked area
 * with setAreaText. XML: android:text is the first text.
 */
public class ComAreaView extends LinearLayout {

    private TextView tvArea;

    public ComAreaView(Context context) {
        this(context, null);
    }

    public ComAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_com_area, this, true);
        tvArea = findViewById(R.id.tv_area_text);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ComAreaView);
        tvArea.setText(a.getString(R.styleable.ComAreaView_android_text));
        a.recycle();
        setOnClickListener(v -> getContext().startActivity(new Intent(getContext(), ChooseAreaActivity.class)));
    }

    public void setAreaText(String text) {
        tvArea.setText(text);
    }

    public String getAreaText() {
        return tvArea.getText().toString();
    }
}

/*
 * Inflates view_com_title and fills the title, the text action and the right icon from XML
 * attributes. The action and the icon are hidden when their attributes are absent. The back arrow
 * unwraps the view's context to its hosting Activity and finishes it. setTitle replaces the XML
 * title at runtime.
 */
package com.selvolio.chainup.ui.newi;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvolio.chainup.R;

/**
 * Title bar: back arrow (finishes the activity), title, an optional text action (tv_menu) and an
 * optional icon action (iv_right). XML: android:text is the title, app:menuText the action text,
 * android:src the right icon.
 */
public class ComTitleView extends RelativeLayout {

    private TextView tvTitle;

    public ComTitleView(Context context) {
        this(context, null);
    }

    public ComTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_com_title, this, true);
        tvTitle = findViewById(R.id.tv_title_text);
        TextView tvMenu = findViewById(R.id.tv_menu);
        ImageView ivRight = findViewById(R.id.iv_right);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ComTitleView);
        tvTitle.setText(a.getString(R.styleable.ComTitleView_android_text));
        String menu = a.getString(R.styleable.ComTitleView_menuText);
        tvMenu.setText(menu);
        // A null or empty menuText hides the action completely.
        tvMenu.setVisibility(TextUtils.isEmpty(menu) ? GONE : VISIBLE);
        Drawable right = a.getDrawable(R.styleable.ComTitleView_android_src);
        ivRight.setImageDrawable(right);
        // Without android:src the right icon is GONE, so it leaves no gap.
        ivRight.setVisibility(right == null ? GONE : VISIBLE);
        a.recycle();
        findViewById(R.id.iv_title_back).setOnClickListener(v -> {
            // A view's context can be a wrapper around the Activity, so it is unwrapped instead of
            // being cast directly.
            Activity activity = findActivity(getContext());
            // If no Activity is found, the tap does nothing.
            if (activity != null) activity.finish();
        });
    }

    /**
     * Walks the chain of base contexts and returns the first Activity it finds. It returns null
     * once it reaches a context that is not a ContextWrapper.
     */
    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            // The Activity check must come before unwrapping, because an Activity is itself a
            // ContextWrapper and unwrapping it would skip past it.
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }
}

/*
 * Inflates view_com_verify as a vertical stack and keeps references to its title, hint, sample
 * picture and user picture. It sets no content of its own; callers fill each part through the
 * getters.
 */
package com.selvolio.chainup.ui.newi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvolio.chainup.R;

/**
 * One picture slot of the identity check: a title, a hint, a sample picture and the user's picture.
 */
public class ComVerifyView extends LinearLayout {

    private TextView tvTitle;
    private TextView tvWarn;
    private ImageView ivSample;
    private ImageView ivImage;

    public ComVerifyView(Context context) {
        this(context, null);
    }

    public ComVerifyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The orientation is set before inflating, so the inflated children are laid out top to
        // bottom.
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_com_verify, this, true);
        tvTitle = findViewById(R.id.tv_verify_title);
        tvWarn = findViewById(R.id.tv_verify_warn);
        ivSample = findViewById(R.id.iv_verify_sample);
        ivImage = findViewById(R.id.iv_verify_image);
    }

    public TextView getTvTitle() {
        return tvTitle;
    }

    public TextView getTvWarn() {
        return tvWarn;
    }

    public ImageView getIvSample() {
        return ivSample;
    }

    /**
     * The user's own picture sits in a separate view from the sample, so setting it leaves the
     * sample as it is.
     */
    public ImageView getIvImage() {
        return ivImage;
    }
}

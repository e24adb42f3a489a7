// Stand-in for kcode's BottomDialog (com.kcode.bottomlib, no registry serves it): a title, a list of
// choices and a cancel line at the bottom of the screen; only the members the app calls, written from
// its callers.
package com.kcode.bottomlib;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BottomDialog extends DialogFragment {
    private OnClickListener listener;

    public static BottomDialog newInstance(String title, String cancel, String[] items) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("cancel", cancel);
        args.putStringArray("items", items);
        BottomDialog dialog = new BottomDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /** Told the position of the chosen item; the dialog then closes. */
    public void setListener(OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        TextView title = line(layout, args.getString("title"));
        title.setTextColor(Color.GRAY);
        String[] items = args.getStringArray("items");
        for (int i = 0; i < items.length; i++) {
            final int position = i;
            line(layout, items[i]).setOnClickListener(v -> {
                if (listener != null) {
                    listener.click(position);
                }
                dismiss();
            });
        }
        line(layout, args.getString("cancel")).setOnClickListener(v -> dismiss());
        return layout;
    }

    private TextView line(LinearLayout layout, String text) {
        TextView view = new TextView(layout.getContext());
        view.setText(text);
        view.setTextColor(Color.BLACK);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setGravity(Gravity.CENTER);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
        view.setPadding(padding, padding, padding, padding);
        layout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
    }

    public interface OnClickListener {
        void click(int position);
    }
}

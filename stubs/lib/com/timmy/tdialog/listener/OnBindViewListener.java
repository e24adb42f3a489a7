// Stand-in for TDialog 2.x's OnBindViewListener (no registry serves it), written from its callers.
package com.timmy.tdialog.listener;

import com.timmy.tdialog.base.BindViewHolder;

/** Fills the dialog's views once its layout is inflated. */
public interface OnBindViewListener {
    void bindView(BindViewHolder viewHolder);
}

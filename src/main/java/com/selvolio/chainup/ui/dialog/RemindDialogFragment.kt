/*
 * Builds a dialog from fragment_remind_dialog that sits at the bottom of the screen at full width;
 * its confirm button dismisses it.
 */
package com.selvolio.chainup.ui.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import com.selvolio.chainup.R
import com.trello.rxlifecycle2.components.support.RxDialogFragment

/**
 * 证件类型的提示
 */
class RemindDialogFragment : RxDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val contentView = activity?.layoutInflater?.inflate(R.layout.fragment_remind_dialog, null)
        contentView?.findViewById<Button>(R.id.btn_confirm)?.setOnClickListener { dismiss() }

        val dialog = Dialog(activity, R.style.LoginDialogStyle)
        dialog.setContentView(contentView)
        val window = dialog.window!!
        window.setGravity(Gravity.BOTTOM)
        // The width is changed on the window attributes after setContentView, which replaces the
        // width that LoginDialogStyle gives the window with MATCH_PARENT.
        val attributes = window.attributes
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        window.attributes = attributes
        return dialog
    }
}

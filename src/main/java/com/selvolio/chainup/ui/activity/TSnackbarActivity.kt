/*
 * Shows the personal-info layout and fills its prompt text view with the personal-info prompt
 * string.
 */
package com.selvolio.chainup.ui.activity

import android.os.Bundle
import android.widget.TextView
import com.selvolio.chainup.R
import com.selvolio.chainup.base.BaseActivity

class TSnackbarActivity :BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personal_info)
         // Throws when the layout lacks tv_prompt.
         val tvPrompt =findViewById<TextView>(R.id.tv_prompt)
        tvPrompt.text = getString(R.string.personal_info_prompt)
    }
}

/*
 * Shows the withdraw-detail layout and does nothing else; it extends AppCompatActivity directly
 * rather than BaseActivity.
 */
package com.selvolio.chainup.ui.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.selvolio.chainup.R

class WithdrawDetailActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw_detail)

    }
}

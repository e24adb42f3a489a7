/*
 * Splash screen that shows its layout and calls SymbolManager.getInstance(). After a three-second
 * timer, it opens NewMainActivity and finishes itself, so back does not return here.
 */
package com.selvolio.chainup.ui.activity

import android.os.Bundle
import com.trello.rxlifecycle2.kotlin.bindToLifecycle
import com.selvolio.chainup.R
import com.selvolio.chainup.base.BaseActivity
import com.selvolio.chainup.manager.SymbolManager
import com.selvolio.chainup.ui.newi.main1.NewMainActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        SymbolManager.getInstance()
        Observable.timer(3, TimeUnit.SECONDS)
                .bindToLifecycle(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    jumpToActivity(NewMainActivity::class.java)
                    finish()
                }
    }

}

/*
 * Edits the user's nickname. The field is prefilled from the cached user, the Save menu item sends
 * the text to the server, and on success the new name is written into the cached user before the
 * screen closes. If no user is cached, the field starts empty, and a successful save then only
 * closes the screen.
 */
package com.selvolio.chainup.ui.activity

import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem

import com.selvolio.chainup.R
import com.selvolio.chainup.base.BaseActivity
import com.selvolio.chainup.manager.LoginManager
import com.selvolio.chainup.net.HttpClient
import com.selvolio.chainup.net.retrofit.NetObserver
import com.selvolio.chainup.util.UIUtils
import com.trello.rxlifecycle2.kotlin.bindToLifecycle
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_change_name.*

/**
 * desc   : 修改昵称
 */
class ChangeNameActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_name)
        setTitle(getString(R.string.title_change_nickname))


        val userInfo = LoginManager.getInstance().user
        if (null != userInfo) {
            et_name.setText(userInfo.user.username)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_save, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null) {
            if (item.itemId == R.id.menu_save) {
                // Only a completely empty field is rejected. Whitespace-only text passes and,
                // unlike the other screens, the name is sent untrimmed.
                if (TextUtils.isEmpty(et_name.text)) {
                    UIUtils.showToast(getString(R.string.hint_nickname))
                    // Returning false skips the superclass handling, and no request is made.
                    return false
                }
                changeName(et_name.text.toString())
            }
        }
        // Reached after changeName has only started the request, so the menu handling finishes
        // before any response arrives.
        return super.onOptionsItemSelected(item)
    }


    private fun changeName(nickName: String) {
        HttpClient.instance.changeNickName(nickName)
                .bindToLifecycle(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetObserver<Any>() {
                    override fun onHandleSuccess(t: Any?) {
                        // The cached user is re-read at response time, so if it has disappeared,
                        // only finish runs.
                        LoginManager.getInstance().user?.let {
                            it.user.username = nickName
                            LoginManager.getInstance().saveUser(it)
                        }
                        finish()
                    }

                    // The error text is toasted and the screen stays open, keeping the typed name
                    // for another try.
                    override fun onHandleError(e: String?) {
                        showToast(e)
                    }
                })
    }
}

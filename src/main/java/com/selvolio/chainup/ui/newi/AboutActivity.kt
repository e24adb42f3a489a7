/*
 * Shows the app's version name, opens an external link when the contact row is tapped, and loads
 * contact details from the network each time the screen resumes. The request's Disposable is kept
 * in contactCall, set when the subscription starts and disposed in onPause. The response is read
 * on the main thread to fill the contact title and number, and an error shows a toast.
 */
package com.selvolio.chainup.ui.newi

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.gson.JsonObject
import com.selvolio.chainup.R
import com.selvolio.chainup.net.HttpClient
import com.selvolio.chainup.net.retrofit.NetObserver
import com.selvolio.chainup.util.ToastUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject

class AboutActivity : NewBaseActivity() {
    val TAG = AboutActivity::class.java.simpleName
    /**
     * Holds the current contact request so onPause can cancel it and no view updates arrive while
     * the screen is paused.
     */
    private var contactCall: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        val tvVersion = findViewById<TextView>(R.id.tv_version)
        tvVersion.text = getVersionName()

        // The tap sends a fixed web link to whichever app handles ACTION_VIEW, whatever number the
        // request later shows.
        findViewById<RelativeLayout>(R.id.rl_contact_phone).setOnClickListener{
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            val uri = Uri.parse("https://t.me/example_channel")
            intent.data = uri
            startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, not only in onCreate, so coming back to the screen fetches the
        // contact details again.
        getContactPhone()
    }

    override fun onPause() {
        super.onPause()
        // onResume asks again
        contactCall?.dispose()
    }

    /**
    获取版本号名称
    @return 当前应用的版本名称
     */
    private fun getVersionName():String{
        var vn = ""
        var packInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0);
        vn = packInfo.versionName

        return vn
    }

    /**
     * 获取客服电话
     */
    fun getContactPhone(){
        HttpClient.instance
            .contactPhone
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object: NetObserver<JsonObject>() {

                override fun onSubscribe(d: Disposable) {
                    contactCall = d
                }

                override fun onHandleSuccess(t: JsonObject?) {
                    Log.d(TAG, "===suc:======" + t)
                    // The Gson object is turned into JSON text and parsed again with org.json so
                    // fields can be read by name.
                    val jsonObject = JSONObject("$t")

                    // Only an empty title changes the label, to the joinGroup string; a non-empty
                    // title leaves the layout's text unchanged.
                    if(TextUtils.isEmpty(jsonObject.getString("title"))){
                        findViewById<TextView>(R.id.tv_contact_phone_title).text = getString(R.string.joinGroup)
                    }

                    val phone = jsonObject.getString("contact_number")
                    if(TextUtils.isEmpty(phone)){
                        findViewById<TextView>(R.id.tv_contact_phone).text = ""
                    }else{
                        findViewById<TextView>(R.id.tv_contact_phone).text = phone
                    }

                }

                // A failure shows the message as a toast and also logs it.
                override fun onHandleError(msg: String?) {
                    super.onHandleError(msg)
                    ToastUtils.showToast(msg)
                    Log.d(TAG, "====err:====" + msg)
                }
            })
    }

}

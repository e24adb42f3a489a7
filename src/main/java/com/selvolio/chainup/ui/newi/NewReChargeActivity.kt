/*
 * Shows a deposit screen for one coin: it reads the coin name from the launching intent, shows its
 * name and icon, fetches its deposit address and QR code over HTTP, and lets the user copy the
 * address or save the QR image to the gallery. getChargeAddress runs the request on an IO thread
 * and delivers the result on the main thread, where onHandleSuccess fills rechargeAddress, the
 * address text and the QR image, and binds the save button. Picking another coin through
 * CoinActivity leads to onActivityResult, which clears the old coin's address state and then calls
 * getChargeAddress for the new coin.
 */
package com.selvolio.chainup.ui.newi

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View

import com.google.gson.JsonObject
import com.tbruyelle.rxpermissions2.RxPermissions
import com.selvolio.chainup.R
import com.selvolio.chainup.net.HttpClient
import com.selvolio.chainup.net.retrofit.NetObserver
import com.selvolio.chainup.ui.newi.main1.CoinActivity
import com.selvolio.chainup.util.GlideUtils
import com.selvolio.chainup.util.ImageTools
import com.selvolio.chainup.util.Utils
import com.selvolio.chainup.util.ViewUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_new_re_charge.*

import org.json.JSONObject

class NewReChargeActivity : NewBaseActivity() {

    /**
     * Tag for every debug log written by this screen.
     */
    val TAG = NewReChargeActivity::class.java.simpleName
    /**
     * Assigned in onCreate before anything reads it; reading it earlier would throw because it is
     * lateinit.
     */
    lateinit var context: Context
    /**
     * Read by getChargeAddress and by the coin picker, so it must be set before either runs: from
     * the intent in onCreate, and again from the picker result in onActivityResult.
     */
    private lateinit var coinName: String
    /**
     * Set in onHandleSuccess and emptied when the coin changes, so it holds the shown coin's
     * address, or "" until its request succeeds.
     */
    var rechargeAddress = ""

    /**
     * setContentView must come before any synthetic view access, and coinName must be set before
     * getChargeAddress, which sends it in the request.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_new_re_charge)

        context = this

        coinName = intent.getStringExtra("coinName")
        tv_coin_name.text = "$coinName"
        // Gilde 加载图片
        GlideUtils.loadCoinIcon(context, coinName, iv_coin)

        Log.d(TAG, "======CoinName:====$coinName")

        // 获取充值地址
        getChargeAddress()

        // The save-QR button gets no listener here; it is bound only once a response arrives in
        // onHandleSuccess.
        initClickListener()
    }

    private fun initClickListener() {
        //选择币种
        rl_select_coin.setOnClickListener {
            // Opens the picker with the current coin; the choice comes back through
            // onActivityResult under CODE_SELECT_COIN.
            CoinActivity.enter4Result(context, coinName, false)
        }

        //复制地址
        btn_copy_address.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Empty before the first successful response, just after a coin change, or when
                // the server sent an empty address, so copying is refused in all three cases.
                if (TextUtils.isEmpty(rechargeAddress)) {
                    ViewUtils.showSnackBar(
                        v_container,
                        getString(R.string.toast_copy_addr_failed),
                        false
                    )
                } else {
                    // Copies the shown text, which equals rechargeAddress here because
                    // onHandleSuccess writes both from the same value.
                    Utils.copyString(tv_address)
                    ViewUtils.showSnackBar(
                        v_container,
                        getString(R.string.toast_copy_addr_suc),
                        true
                    )
                }
            }
        })
    }

    /**
     * 获取充值地址
     */
    private fun getChargeAddress() {
        // Work runs on the IO scheduler and callbacks on the main thread, so the view updates in
        // onHandleSuccess and onHandleError are made on the UI thread.
        HttpClient.instance.getChargeAddress(coinName)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                object : NetObserver<JsonObject>() {

                    override fun onHandleSuccess(t: JsonObject?) {
                        Log.d(TAG, "====suc::===$t")
                        // Converts the Gson object to org.json through its string form; org.json's
                        // getString throws JSONException if the addressStr key is absent.
                        val jsonOBJ = JSONObject(t.toString())
                        rechargeAddress = jsonOBJ.getString("addressStr")

                        //充值地址
                        if (TextUtils.isEmpty(rechargeAddress)) {
                            // Same placeholder that onActivityResult shows while a new coin's
                            // address loads.
                            tv_address.text = "---"
                        } else {
                            tv_address.text = rechargeAddress
                        }

                        //二维码图片
                        val qrCode = jsonOBJ.getString("addressQRCode")

                        if (TextUtils.isEmpty(qrCode)) {
                            // INVISIBLE hides the image but keeps its layout space; the save
                            // button then only reports failure.
                            iv_address_qr_code.visibility = View.INVISIBLE

                            tv_save_qr_code.setOnClickListener {
                                ViewUtils.showSnackBar(
                                    v_container,
                                    getString(R.string.save_fail),
                                    false
                                )
                            }
                        } else {
                            iv_address_qr_code.visibility = View.VISIBLE

                            // The value is split on commas and the part at index 1 is used as
                            // base64, as in a data URI: "data:image/png;base64,AAAA" gives
                            // ["data:image/png;base64", "AAAA"], so qrCodeBase64 is "AAAA". A
                            // value with no comma makes index 1 throw.
                            val qrCodeParts = qrCode?.split(",")
                            val qrCodeBase64 = qrCodeParts!![1]
                            Log.d(TAG, "=====GoogleImg:====$qrCodeBase64")
                            iv_address_qr_code.setImageBitmap(Utils.stringtoBitmap(qrCodeBase64))


                            // The bitmap is decoded again at click time from the captured
                            // qrCodeBase64 string, not taken from the ImageView.
                            tv_save_qr_code.setOnClickListener {
                                // 先拿权限
                                val rxPerm = RxPermissions(this@NewReChargeActivity)
                                // RxPermissions emits true if the storage permission is granted,
                                // immediately when it already is, and false if it is denied.
                                rxPerm.request(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(object : Consumer<Boolean> {
                                    override fun accept(granted: Boolean) {
                                        if (granted) {
                                            Log.d(TAG, "---拿到权限---")
                                            //有权限就去保存图片
                                            val bitmap = Utils.stringtoBitmap(qrCodeBase64)
                                            // stringtoBitmap's result is checked for null; in that
                                            // case nothing is written and the save failure is
                                            // shown.
                                            if (bitmap != null) {
                                                val saved =
                                                    ImageTools.saveImageToGallery(context, bitmap)
                                                // The flag returned by saveImageToGallery picks
                                                // between the success and failure messages.
                                                if (saved) {
                                                    ViewUtils.showSnackBar(
                                                        v_container,
                                                        getString(R.string.save_success),
                                                        true
                                                    )
                                                } else {
                                                    ViewUtils.showSnackBar(
                                                        v_container,
                                                        getString(R.string.save_fail),
                                                        false
                                                    )
                                                }
                                            } else {
                                                ViewUtils.showSnackBar(
                                                    v_container,
                                                    getString(R.string.save_fail),
                                                    false
                                                )
                                            }
                                        } else {
                                            //请求权限失败
                                            ViewUtils.showSnackBar(
                                                v_container,
                                                getString(R.string.warn_storage_permission),
                                                false
                                            )
                                        }
                                    }
                                })
                            }
                        }
                    }

                    override fun onHandleError(code: Int, msg: String?) {
                        // After the base handling, the server's message is shown to the user as a
                        // failure snackbar.
                        super.onHandleError(code, msg)
                        Log.d(TAG, "====err=$msg")
                        ViewUtils.showSnackBar(v_container, msg, false)
                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when(requestCode){
            // Only CODE_SELECT_COIN with RESULT_OK is handled. This switches the screen to the
            // coin picked in the picker opened by rl_select_coin.
            CoinActivity.CODE_SELECT_COIN -> if (resultCode == Activity.RESULT_OK){
                //刷新最新的币种
                coinName = data?.getStringExtra(CoinActivity.SELECTED_COIN) ?: ""
                // The old coin's address and QR code go until the new coin's arrive
                rechargeAddress = ""
                // Resets the address text so the previous coin's address is not shown under the
                // new coin's name.
                tv_address.text = "---"
                // Stays hidden until onHandleSuccess gets a non-empty QR code for the new coin.
                iv_address_qr_code.visibility = View.INVISIBLE
                // Removes the old listener so the previous coin's QR code cannot be saved while
                // the new request is pending; onHandleSuccess binds a new one.
                tv_save_qr_code.setOnClickListener(null)
                //获取充值地址
                getChargeAddress()
                //刷新界面
                tv_coin_name.text = "$coinName"
                // Reloads the icon for the newly selected coin, as onCreate does for the first
                // one.
                GlideUtils.loadCoinIcon(context, coinName, iv_coin)
            }
        }
    }
}

/*
 * Collects a user's names, document number, dialing area, document type and three document photos,
 * uploads each photo as Base64, and then submits everything for identity verification. Tapping a
 * photo slot stores its index in curIndex and opens a gallery or camera menu. The picked bitmap
 * returns through onActivityResult, which shows a preview and passes it to uploadImg; a successful
 * upload stores the server filename in the matching path field. Submitting checks the fields and
 * those three filenames in order before calling authVerify. The area arrives as a CountryInfo
 * EventBus event, received while the activity is registered between onCreate and onDestroy.
 */
package com.selvolio.chainup.ui.newi

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.util.Log

import com.bumptech.glide.request.RequestOptions
import com.google.gson.JsonObject
import com.kcode.bottomlib.BottomDialog
import com.tbruyelle.rxpermissions2.RxPermissions
import com.selvolio.chainup.R
import com.selvolio.chainup.bean.CountryInfo
import com.selvolio.chainup.manager.LoginManager
import com.selvolio.chainup.net.HttpClient
import com.selvolio.chainup.net.retrofit.NetObserver
import com.selvolio.chainup.ui.activity.ChooseAreaActivity
import com.selvolio.chainup.util.GlideUtils
import com.selvolio.chainup.util.ImageTools
import com.selvolio.chainup.util.ToastUtils
import com.selvolio.chainup.util.ViewUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Locale

import kotlinx.android.synthetic.main.activity_verify.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

/*完成认证的*/
class VerifyActivity : NewBaseActivity() {

    /**
     * Set in onCreate before initIDCardUI runs, because the Glide loads there and later listeners
     * read it.
     */
    lateinit var context: Context
    /**
     * Sent as the first argument of authVerify. onEvent4Area replaces it with numberCode followed
     * directly by dialingCode, with no separator, so a numberCode of "156" and a dialingCode of
     * "+86" rebuild this same default.
     */
    var areaInfo = "156+86"
    /**
     * Starts as IDCARD to match the initIDCardUI call in onCreate. The type dialog changes it, and
     * it is sent unchanged to authVerify.
     */
    var credentials_type = IDCARD
    val TAG = VerifyActivity::class.java.simpleName
    /**
     * The image slot the user last tapped. The picker result reads it.
     */
    var curIndex = 0
    /**
     * An empty string means the slot has no uploaded image. Submit refuses to send while any of
     * the three is empty.
     */
    var firstImgPath = ""//第一个图上传后返回的文件名
    var secondImgPath = ""
    var thirdImgPath = ""
    /**
     * Created only after storage permission is granted; until then it stays null. Every use goes
     * through a safe call, so picking, the camera and result handling silently do nothing without
     * it.
     */
    var imageTool: ImageTools? = null

    /**
     * IDCARD and PASSPORT are the values sent as credentials_type. The three indexes identify
     * photo slots in curIndex and uploadImg.
     */
    companion object {
        const val IDCARD = 1
        const val PASSPORT = 2
        const val FIRST_INDEX = 0
        const val SECOND_INDEX = 1
        const val THIRD_INDEX = 2
    }

    /**
     * Registers on EventBus here, and onDestroy unregisters, so area events are only received
     * while the activity exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this
        setContentView(R.layout.activity_verify)
        EventBus.getDefault().register(this)
        // The request is asynchronous, so initIDCardUI and the listeners below run before
        // imageTool exists.
        RxPermissions(this)
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe {
                    if (it) {
                        Log.d(TAG, "---拿到权限---")
                        imageTool = ImageTools(this)
                    } else {
                        ToastUtils.showToast(getString(R.string.warn_storage_permission))
                    }
                }
        // Builds the ID card layout to match the default credentials_type.
        initIDCardUI()
        initClickListener()
    }

    private fun initClickListener() {
        tv_select_area.setOnClickListener {
            startActivity(Intent(context, ChooseAreaActivity::class.java))
        }
        // Changing the type always rebuilds the slots and clears all three filenames, so images
        // uploaded for one type are never sent with the other.
        tv_credentials_type.setOnClickListener {
            val instance = BottomDialog.newInstance(getString(R.string.credentials_type), getString(R.string.cancel)
                    , arrayOf(getString(R.string.passport), getString(R.string.idcard)))
            instance.show(supportFragmentManager, "dialog")
            instance.setListener {
                // The dialog lists passport first, so index 0 maps to PASSPORT and index 1 to
                // IDCARD, the reverse of the constant values.
                when (it) {
                    0 -> {
                        this.tv_credentials_type.text = getString(R.string.passport)
                        this.credentials_type = PASSPORT
                        initPassportUI()
                    }
                    1 -> {
                        this.tv_credentials_type.text = getString(R.string.idcard)
                        this.credentials_type = IDCARD
                        initIDCardUI()
                    }
                    else ->{
                    }
                }
            }

        }
        // Each slot passes its own index, which showBottomMenu stores in curIndex for the picker
        // result to read.
        cvv_first.setOnClickListener {
            showBottomMenu(FIRST_INDEX)
        }
        cvv_second.setOnClickListener {
            showBottomMenu(SECOND_INDEX)
        }
        cvv_third.setOnClickListener {
            showBottomMenu(THIRD_INDEX)
        }
        // Checks run in a fixed order and stop at the first failure, so only one snackbar appears
        // per tap.
        btn_submit.setOnClickListener {
            Log.d(TAG, "============1:$firstImgPath,2 = $secondImgPath,3 = $thirdImgPath")
            //第一步先验证姓
            val firstName = et_firstName.text.toString().trim()
            if (TextUtils.isEmpty(firstName)) {
                ViewUtils.showSnackBar(v_container, getString(R.string.warn_lastname_empty), false)
                return@setOnClickListener
            }
            //第二步验证名
            val lastName = et_lastname.text.toString().trim()
            if (TextUtils.isEmpty(lastName)) {
                ViewUtils.showSnackBar(v_container, getString(R.string.warn_firstname_empty), false)
                return@setOnClickListener
            }
            //第三步验证证件号
            val idCard = et_input_idCard.text.toString().trim()
            if (TextUtils.isEmpty(idCard)) {
                ViewUtils.showSnackBar(v_container, getString(R.string.warn_certid_empty), false)
                return@setOnClickListener
            }
            //需要验证三个图片是否都有了。检测到哪个没有。就给出那个提示
            if (TextUtils.isEmpty(firstImgPath)) {
                ViewUtils.showSnackBar(v_container, getString(R.string.warn_first_pic_empty), false)
                cvv_first.ivImage.setImageResource(R.mipmap.ic_sample)
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(secondImgPath)) {
                ViewUtils.showSnackBar(v_container, getString(R.string.warn_second_pic_empty), false)
                cvv_second.ivImage.setImageResource(R.mipmap.ic_sample)
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(thirdImgPath)) {
                ViewUtils.showSnackBar(v_container, getString(R.string.warn_third_pic_empty), false)
                cvv_third.ivImage.setImageResource(R.mipmap.ic_sample)
                return@setOnClickListener
            }
            //所有检测都无误后可以提交验证

            HttpClient.instance.authVerify(areaInfo, credentials_type, idCard, firstName, lastName, firstImgPath, secondImgPath, thirdImgPath)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : NetObserver<Any?>() {
                        // Runs on the main thread because of observeOn, so it can touch views and
                        // then close the screen.
                        override fun onHandleSuccess(t: Any?) {
                            ViewUtils.showSnackBar(v_container, getString(R.string.toast_cert_summit_suc), true)
                            // Saves the current stored user again with authLevel set to 0, so
                            // screens reading LoginManager see the changed level after this one
                            // finishes.
                            LoginManager.getInstance().saveUserData(LoginManager.getInstance().userInfoData.apply {
                                authLevel = 0
                            })
                            finish()
                        }

                        // The form stays open with its values and uploaded filenames, so the user
                        // can submit again.
                        override fun onHandleError(code: Int, msg: String?) {
                            super.onHandleError(code, msg)
                            Log.d(TAG, "======error:==$code:msg+$msg")
                            ViewUtils.showSnackBar(v_container, msg, true)
                        }
                    })
        }
    }

    /**
     * curIndex must be set before the dialog opens, because the result arrives later in
     * onActivityResult, which has no other way to know the slot.
     */
    private fun showBottomMenu(i: Int) {
        curIndex = i
        val instance = BottomDialog.newInstance(getString(R.string.title), getString(R.string.cancel)
                , arrayOf(getString(R.string.subtitle_from_gallery), getString(R.string.subtitle_take_photo)))
        instance.show(supportFragmentManager, "dialog")
        instance.setListener {
            when (it) {
                0 -> {//图库
                    // Does nothing if storage permission was refused, since imageTool is then
                    // null.
                    imageTool?.openGallery()
                }
                1 -> {//拍照
                    openCamera()
                }
                else ->{
                }
            }
        }
    }

    /**
     * Camera permission is requested on each use rather than in onCreate. A refusal only shows a
     * toast and opens nothing.
     */
    private fun openCamera() {
        RxPermissions(this)
                .request(Manifest.permission.CAMERA)
                .subscribe {
                    if (it) {
                        Log.d(TAG, "---拿到权限---")

                        // Still needs imageTool, so the camera also stays unavailable when storage
                        // permission was denied.
                        imageTool?.openCamera()
                    } else {
                        ToastUtils.showToast(getString(R.string.warn_camera_permission))
                    }
                }
    }

    /**
     * Sets titles, hints and sample pictures for the ID card layout, and forgets the uploaded
     * filenames with the previews it clears.
     */
    fun initIDCardUI() {
        cvv_first.tvTitle.text = getString(R.string.id_card_right_title)
        cvv_second.tvTitle.text = getString(R.string.id_card_reverse_title)
        cvv_third.tvTitle.text = getString(R.string.id_card_title)
        cvv_first.tvWarn.text = getString(R.string.verify_pic_warn)
        cvv_second.tvWarn.text = getString(R.string.verify_pic_idcard_warn_one)
        cvv_third.tvWarn.text = getString(R.string.verify_pic_idcard_warn_two)
        cvv_first.ivSample.setImageResource(R.mipmap.ic_card_right)
        cvv_second.ivSample.setImageResource(R.mipmap.ic_card_reverse)
        cvv_third.ivSample.setImageResource(R.mipmap.ic_card)
        val option = RequestOptions().placeholder(R.mipmap.ic_sample).error(R.mipmap.ic_sample)
        GlideUtils.load(context, "", cvv_first.ivImage, option)
        GlideUtils.load(context, "", cvv_second.ivImage, option)
        GlideUtils.load(context, "", cvv_third.ivImage, option)
        firstImgPath = ""
        secondImgPath = ""
        thirdImgPath = ""
    }

    /**
     * Mirrors initIDCardUI with passport titles, warnings and sample pictures. It also clears the
     * three filenames and previews.
     */
    fun initPassportUI() {
        cvv_first.tvTitle.text = getString(R.string.passport_cover_title)
        cvv_second.tvTitle.text = getString(R.string.passport_info_title)
        cvv_third.tvTitle.text = getString(R.string.passport_title)
        cvv_first.tvWarn.text = getString(R.string.verify_pic_warn)
        cvv_second.tvWarn.text = getString(R.string.verify_pic_passport_warn_one)
        cvv_third.tvWarn.text = getString(R.string.verify_pic_passport_warn_two)
        cvv_first.ivSample.setImageResource(R.mipmap.ic_passport_cover)
        cvv_second.ivSample.setImageResource(R.mipmap.ic_passport_info)
        cvv_third.ivSample.setImageResource(R.mipmap.ic_passport)
        val option = RequestOptions().placeholder(R.mipmap.ic_sample).error(R.mipmap.ic_sample)
        GlideUtils.load(context, "", cvv_first.ivImage, option)
        GlideUtils.load(context, "", cvv_second.ivImage, option)
        GlideUtils.load(context, "", cvv_third.ivImage, option)
        firstImgPath = ""
        secondImgPath = ""
        thirdImgPath = ""
    }

    /**
     * Shows a progress dialog that both the success and error paths dismiss. The returned filename
     * is stored in the slot passed as index, the one the image was picked for.
     */
    fun uploadImg(imageBase: String, index: Int) {
        showProgressDialog(getString(R.string.pic_uploading))
        HttpClient.instance.uploadImg(imageBase)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetObserver<JsonObject>() {
                    override fun onHandleSuccess(t: JsonObject?) {
                        // Converts the Gson result to an org.json object through its JSON text
                        // before reading fields.
                        val json = JSONObject(t.toString())
                        cancelProgressDialog()
                        Log.d(TAG, "===上传图片======json:" + json.toString())
                        json.getString("base_image_url")
                        val filename = json.getString("filename")
                        // An empty filename counts as a failed upload: the failure snackbar shows
                        // and, below, the preview reverts to the sample while the slot's path
                        // becomes empty.
                        if (!TextUtils.isEmpty(filename)) {
                            ViewUtils.showSnackBar(v_container, getString(R.string.toast_upload_pic_suc), true)
                        } else {
                            ViewUtils.showSnackBar(v_container, getString(R.string.toast_upload_pic_failed), true)
                        }
                        // Uses the index captured when the upload started, not curIndex. A slot
                        // tapped during the upload therefore cannot receive this filename.
                        when (index) {
                            FIRST_INDEX -> {
                                firstImgPath = filename
                                if (TextUtils.isEmpty(firstImgPath)) {
                                    cvv_first.ivImage.setImageResource(R.mipmap.ic_sample)
                                }
                            }
                            SECOND_INDEX -> {
                                secondImgPath = filename
                                if (TextUtils.isEmpty(secondImgPath)) {
                                    cvv_second.ivImage.setImageResource(R.mipmap.ic_sample)
                                }
                            }
                            THIRD_INDEX -> {
                                thirdImgPath = filename

                                if (TextUtils.isEmpty(thirdImgPath)) {
                                    cvv_third.ivImage.setImageResource(R.mipmap.ic_sample)
                                }
                            }
                        }
                    }

                    // On error the slot's stored filename is left as it was, while the preview
                    // keeps the newly picked local image.
                    override fun onHandleError(code: Int, msg: String?) {
                        super.onHandleError(code, msg)
                        cancelProgressDialog()
                        Log.d(TAG, "======error:==$code:msg+$msg")
                        ViewUtils.showSnackBar(v_container, getString(R.string.toast_upload_pic_failed), true)
                    }
                })
    }

    /**
     * Delivered on the main thread, so the handler can set the TextView directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent4Area(area: CountryInfo) {//地址列表
        areaInfo = area.numberCode + area.dialingCode
        Log.d(TAG, "==========area:====" + area.toString())
        // Only a default locale with language "zh" shows the Chinese name; every other language
        // shows the English name.
        if (Locale.getDefault().language.contentEquals("zh")) {
            tv_select_area.text = area.cnName.toString()
        } else {
            tv_select_area.text = area.enName.toString()
        }
    }

    /**
     * Hands every result to imageTool, which calls back with the bitmap and local path only for
     * results it builds an image from. Without imageTool the result is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        imageTool?.onAcitvityResult(requestCode, resultCode, data, object : ImageTools.OnBitmapCreateListener {
            override fun onBitmapCreate(bitmap: Bitmap?, imgPath: String?) {
                var baseImg: String
                val option = RequestOptions().placeholder(R.mipmap.ic_sample).error(R.mipmap.ic_sample)
                // Each branch previews the local file in its slot, encodes the bitmap as Base64
                // and uploads it under the same index. An index outside the three slots does
                // neither.
                when (curIndex) {
                    FIRST_INDEX -> {
                        GlideUtils.load(context, imgPath, cvv_first.ivImage, option)
                        // The Base64 string is built from the bitmap, not the file path, so the
                        // uploaded data is whatever bitmap imageTool produced.
                        baseImg = imageTool?.bitmap2Base64(bitmap)!!
                        uploadImg(baseImg, FIRST_INDEX)

                    }
                    SECOND_INDEX -> {
                        GlideUtils.load(context, imgPath, cvv_second.ivImage, option)
                        baseImg = imageTool?.bitmap2Base64(bitmap)!!
                        uploadImg(baseImg, SECOND_INDEX)
                    }
                    THIRD_INDEX -> {
                        GlideUtils.load(context, imgPath, cvv_third.ivImage, option)
                        baseImg = imageTool?.bitmap2Base64(bitmap)!!
                        uploadImg(baseImg, THIRD_INDEX)
                    }
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register in onCreate, so events stop reaching this destroyed activity.
        EventBus.getDefault().unregister(this)
    }
}

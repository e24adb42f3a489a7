/*
 * Hosts the app's four main tabs (quotes, trading, funds, account) under a bottom navigation bar
 * and swaps their fragments inside one container by hiding the current fragment and adding or
 * showing the chosen one. curPosition and mCurFragment are the shared state: the tab listener sets
 * curPosition, then switchFragment reads it and records the fragment it showed in mCurFragment.
 * Every resume asks the server for the latest build and shows an update dialog unless that build
 * was declined earlier. Activity results refresh user info after a login, jump to the trading tab
 * for request code 0, and are passed on to every attached fragment.
 */
package com.selvolio.chainup.ui.newi.main1

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.Gravity
import android.view.View
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem
import com.timmy.tdialog.TDialog
import com.timmy.tdialog.base.BindViewHolder
import com.timmy.tdialog.listener.OnBindViewListener
import com.timmy.tdialog.listener.OnViewClickListener
import com.selvolio.chainup.R
import com.selvolio.chainup.bean.AppUpdateBean
import com.selvolio.chainup.bean.UserInfoData
import com.selvolio.chainup.manager.LoginManager
import com.selvolio.chainup.manager.SymbolManager
import com.selvolio.chainup.net.HttpClient
import com.selvolio.chainup.net.retrofit.NetObserver
import com.selvolio.chainup.ui.fragment.NewMarkFragment
import com.selvolio.chainup.ui.fragment.TransactionFragment
import com.selvolio.chainup.ui.newi.NewBaseActivity
import com.selvolio.chainup.util.ToastUtils
import com.selvolio.chainup.util.UIUtils
import com.selvolio.chainup.util.UpdateHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_new_main.*
import org.greenrobot.eventbus.EventBus

class NewMainActivity : NewBaseActivity() {
    val TAG: String = NewMainActivity::class.java.simpleName
    /**
     * Index into both fragmentList and tabList, starting on the quotes tab at 0; it must be set
     * before switchFragment is called.
     */
    var curPosition: Int = 0
    /**
     * Order must match tabList, because the navigation position is used directly as the index
     * here.
     */
    var fragmentList: ArrayList<Fragment> = ArrayList()
    val marketFragment = NewMarkFragment() //行情
    val transactionFragment = TransactionFragment() //交易
    val fundFragment = FundFragment() //资金
    val accountFragment = NewAccountFragment() //我的
    /**
     * Time of the last back press that showed the reminder; starting at 0 means the first press
     * always shows it, since now minus 0 is far above 2000.
     */
    var exitTime: Long = 0

    /**
     * Placeholder that is never added, so the first switchFragment call has something to hide;
     * after each switch it holds the fragment now on screen.
     */
    private var mCurFragment = Fragment()

    var tabList = ArrayList<AHBottomNavigationItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_main)
        // Tab order must stay aligned with initFragments, since the same position picks both the
        // tab and the fragment.
        tabList = arrayListOf(
                AHBottomNavigationItem(getString(R.string.tab_quotes), R.drawable.bg_market_tab), //行情
                AHBottomNavigationItem(getString(R.string.tab_transaction), R.drawable.bg_trade_tab), //交易
                AHBottomNavigationItem(getString(R.string.tab_fund), R.drawable.bg_fund_tab), //资金
                AHBottomNavigationItem(getString(R.string.tab_account), R.drawable.bg_account_tab)//我的
        )
        // Must run before initView, which calls switchFragment and so reads fragmentList.
        initFragments()
        initView()
    }

    private fun initFragments() {
        fragmentList.add(marketFragment)
        fragmentList.add(transactionFragment)
        fragmentList.add(fundFragment)
        fragmentList.add(accountFragment)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the check repeats after returning from any other screen; the
        // declined-build filter stops the same build from being offered again.
        checkAppUpdate()
    }

    /**
     * 检查app版本
     */
    fun checkAppUpdate() {
        HttpClient.instance.appVersion
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetObserver<AppUpdateBean>() {
                    override fun onHandleSuccess(bean: AppUpdateBean?) {
                        if (bean != null) {
                            Log.d(TAG, "====检查更新：=======" + bean.toString())
                            val curCode = UpdateHelper.getLocalVersion(this@NewMainActivity)
                            // Example: local version 10, server build 12, nothing declined gives a
                            // dialog; after cancel saves 12, nothing is shown until the server
                            // reports build 13.
                            if (curCode < bean.build && SymbolManager.getInstance().declinedUpdateBuild != bean.build) {
                                showUpdateDialog(bean)
                            }
                        }
                    }

                    override fun onHandleError(code: Int, msg: String?) {
                        super.onHandleError(code, msg)
                        ToastUtils.showToast(msg)
                        Log.d(TAG, "======error:==$code:msg+$msg")
                    }

                })
    }

    /**
     * 切换fragment
     */
    private fun switchFragment() {
        // A position outside 0 to 3 would throw here.
        val fragment = fragmentList.get(curPosition)
        val transaction = supportFragmentManager.beginTransaction()
        // The first visit adds the fragment with its class name as tag; later visits only show the
        // existing instance, so its state is kept.
        if (!fragment.isAdded) {
            transaction.hide(mCurFragment).add(R.id.fragment_container, fragment, fragment.javaClass.getName())
                    .commit() // 隐藏当前的fragment，add下一个到Activity中
        } else {
            transaction
                    .hide(mCurFragment)
                    .show(fragment)
                    .commit() // 隐藏当前的fragment，显示下一个
        }
        // Remembered so the next switch hides this one.
        mCurFragment = fragment
    }

    fun initView() {
        bottom_navigation_bar_container.addItems(tabList)
        bottom_navigation_bar_container.titleState = AHBottomNavigation.TitleState.ALWAYS_SHOW
        bottom_navigation_bar_container.setTitleTextSizeInSp(10f, 10f)
        // The tab listener is not registered yet, so the first fragment is shown by the explicit
        // switchFragment call below.
        bottom_navigation_bar_container.setCurrentItem(curPosition, true)
        bottom_navigation_bar_container.setDefaultBackgroundResource(R.color.bg_top_bottom)

        switchFragment()

        bottom_navigation_bar_container.setOnTabSelectedListener(object : AHBottomNavigation.OnTabSelectedListener {
            // Returning false leaves the tapped tab unselected; returning true lets the bar select
            // it.
            override fun onTabSelected(position: Int, wasSelected: Boolean): Boolean {
                curPosition = position
                Log.d(TAG, "====cur-pos=====$curPosition")
                when (position) {
                    0 -> {
                        switchFragment()
                    }
                    1 -> {
                        switchFragment()
                    }
                    2 -> {
                        // The funds tab needs a logged-in user; without one the handler returns
                        // before any fragment switch.
                        if (!LoginManager.checkLogin(this@NewMainActivity, true))
                            return false

                        switchFragment()
                    }
                    3 -> {
                        switchFragment()
                    }
                    else -> {}
                }
                return true
            }
        })
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //返回正常，获取userInfo
        if (requestCode == LoginManager.REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
            getUserInfo()
        }
        //跳转到交易页面
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            // The true flag runs the tab listener, so the switch to the trading fragment happens
            // there; an empty string is then posted on the default EventBus.
            bottom_navigation_bar_container.setCurrentItem(1, true)
            EventBus.getDefault().post("")
        }
        // Every fragment in the manager gets the result, including hidden tabs, so each can check
        // its own request codes.
        for (fragment in supportFragmentManager.fragments) {
            fragment.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * 获取用户信息
     */
    private fun getUserInfo() {
        HttpClient.instance.userInfo
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetObserver<UserInfoData>() {
                    override fun onHandleSuccess(userInfoData: UserInfoData?) {
                        if (userInfoData != null) {
                            Log.d(TAG, "=====userInfo:=====" + userInfoData.toString())
                            // Only a non-null body is stored; errors are just logged, with no
                            // toast.
                            LoginManager.getInstance().saveUserData(userInfoData)
                        }
                    }

                    override fun onHandleError(code: Int, msg: String?) {
                        super.onHandleError(code, msg)
                        Log.d(TAG, "=====userInfo:=====$msg")
                    }

                })
    }


    private fun showUpdateDialog(bean: AppUpdateBean) {
        // A centered dialog at 80% of the screen width that cannot be dismissed by touching
        // outside it.
        TDialog.Builder(supportFragmentManager).setLayoutRes(R.layout.dialog_update)
                .setScreenWidthAspect(this, 0.8f)
                .setGravity(Gravity.CENTER)
                .setDimAmount(0.8f)
                .setCancelableOutside(false)
                .setOnBindViewListener(object : OnBindViewListener {
                    override fun bindView(viewHolder: BindViewHolder?) {
                        viewHolder?.setText(R.id.tv_title, getTitle())
                        // Falls back to a default "new version found" text when the server sends
                        // no content.
                        viewHolder?.setText(R.id.tv_content, if (bean.getContent() == null) "发现新版本" else bean.getContent())
                        // force equal to 1 hides the cancel button, so confirm is the only way to
                        // close the dialog.
                        if (bean.force == 1) {
                            viewHolder?.getView<View>(R.id.btn_cancel)?.visibility = View.GONE
                        } else {
                            viewHolder?.getView<View>(R.id.btn_cancel)?.visibility = View.VISIBLE
                        }
                    }

                })
                .addOnClickListener(R.id.btn_cancel, R.id.btn_confirm)
                .setOnViewClickListener(object : OnViewClickListener {
                    override fun onViewClick(
                            viewHolder: BindViewHolder?,
                            view: View,
                            tDialog: TDialog?
                    ) {
                        when (view.id) {
                            R.id.btn_cancel -> {
                                tDialog!!.dismiss()
                                // Stores this build so checkAppUpdate will not prompt for it
                                // again.
                                SymbolManager.getInstance().saveDeclinedUpdateBuild(bean.getBuild())
                            }
                            R.id.btn_confirm -> {

                                // Hands the download URL to whatever app handles ACTION_VIEW for
                                // it, usually a browser.
                                val uri: Uri = Uri.parse(bean.getDownloadUrl())
                                val intent: Intent = Intent(Intent.ACTION_VIEW, uri)
                                startActivity(intent)
                                tDialog!!.dismiss()

                            }
                        }
                    }
                }).create().show()
    }

    override fun onBackPressed() {
        // Example: a first press at time t shows the reminder; a second at t+1500 exits, while one
        // at t+2500 shows the reminder again and resets exitTime.
        if (System.currentTimeMillis() - exitTime > 2000) {
            UIUtils.showToast(getString(R.string.exit_remind))
            exitTime = System.currentTimeMillis()
        } else {
            // Clears the stored token before the activity closes.
            LoginManager.getInstance().setToken("")
            super.onBackPressed()
        }
    }

    /**
     * The empty body without a super call writes nothing into outState, so fragment state is not
     * saved in the bundle; the annotation turns off the lint warning about the missing super call.
     */
    @SuppressLint("MissingSuperCall")
    override fun onSaveInstanceState(outState: Bundle?) {

    }

}

/*
 * Shows a withdrawal form for one coin, taken from a parcelable FundCoinInfoBean in the launch
 * intent, and keeps a displayed received amount equal to the typed amount minus the minimum fee.
 * The coin and address pickers are opened for a result. onActivityResult either loads a new bean
 * from SymbolManager and reruns initView, or records the picked address and its id. Confirm reads
 * the fee, the net amount and the symbol back from the views, checks that an address exists and
 * that balance minus fee minus net amount is not negative, then opens a verification dialog.
 * initView reads every field from bean, so bean must be set before it runs.
 */
package com.selvolio.chainup.ui.newi.main1

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log

import com.selvolio.chainup.R
import com.selvolio.chainup.app.AppConstant
import com.selvolio.chainup.bean.address.AddressBean
import com.selvolio.chainup.bean.fund.FundCoinInfoBean
import com.selvolio.chainup.manager.SymbolManager
import com.selvolio.chainup.ui.dialog.ConfirmVerifyDialog
import com.selvolio.chainup.ui.newi.NewBaseActivity
import com.selvolio.chainup.util.BigDecimalUtils
import com.selvolio.chainup.util.GlideUtils
import com.selvolio.chainup.util.ViewUtils
import kotlinx.android.synthetic.main.activity_withdraw.*

class WithdrawActivity : NewBaseActivity() {
    val TAG = WithdrawActivity::class.java.simpleName

    // Assigned in onCreate and replaced when a coin is picked; initView and every click handler
    // read it.
    lateinit var bean: FundCoinInfoBean

    // fee and amount are filled only on confirm; amount is the net amount after the fee, not the
    // typed amount.
    var fee = ""
    var amount = ""
    var symbol = ""

    // Stays 0 when the coin has no saved address and none is picked.
    var addressId = 0

    lateinit var context: Context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this
        setContentView(R.layout.activity_withdraw)

        bean =
            intent.getParcelableExtra("bean")
        Log.d(TAG, "======CoinName:====$bean")
        initView()
        initClickListener()
    }

    fun initView() {
        // 选择的币种
        tv_coin_name_selected.text = bean.coinName
        tv_available_balance.text = "${bean.normalBalance} ${bean.coinName}"

        et_amount.setText(bean.withdrawMin.toString())// 提币数量修改为最小提币数量

        tv_coin_name.text = bean.coinName
        GlideUtils.loadCoinIcon(context, bean.coinName, iv_coin)

        symbol = bean.coinName

        et_fee.setText(BigDecimalUtils.showSNormal(bean.feeMin))// 手续费

        // Defaults to the first saved address, if there is one.
        if (bean.withdrawAddressMap.isNotEmpty()) {
            tv_address.text = bean.withdrawAddressMap.get(0).address
            addressId = bean.withdrawAddressMap.get(0).id
        }

        tv_real_amount.text = (bean.withdrawMin - bean.feeMin).toString()

        // Example: withdrawMin 10 and feeMin 0.5 give "9.5" followed directly by the coin name,
        // with no space; confirm later strips the coin name to get the number back.
        tv_real_amount.text =
            "${BigDecimalUtils.sub(
                bean.withdrawMin.toString(),
                bean.feeMin.toString()
            )}${bean.coinName}"

        // Every edit recomputes the net amount. Empty or non-numeric text counts as 0.0, so typing
        // 3 with a 0.5 fee shows 2.5. The snackbar warnings do not reject the input or disable
        // confirm.
        et_amount.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                var nowAmount = 0.0
                if (!TextUtils.isEmpty(s.toString())) {
                    nowAmount = s.toString().toDoubleOrNull() ?: 0.0
                }
                if (nowAmount < bean.withdrawMin) {
                    ViewUtils.showSnackBar(
                        v_container,
                        getString(R.string.subtitle_withdraw_min) + bean.withdrawMin,
                        false
                    );
                }
                // The balance check runs only when normalBalance has text.
                if (!TextUtils.isEmpty(bean.normalBalance)) {
                    if (nowAmount > bean.normalBalance.toDouble()) {
                        ViewUtils.showSnackBar(
                            v_container, getString(R.string.toast_withdraw_too_max), false
                        );
                    }
                }

                val amount = BigDecimalUtils.sub(nowAmount.toString(), bean.feeMin.toString())
                    .toString()
                tv_real_amount.text = "${BigDecimalUtils.showSNormal(amount)}${bean.coinName}"
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
    }

    private fun initClickListener() {
        rl_select_coin.setOnClickListener {
            CoinActivity.enter4Result(context, symbol,false)
        }
        btn_select_address.setOnClickListener {
            // The chosen address comes back in onActivityResult under CODE_SELECT_ADDRESS.
            WithdrawAddressActivity.enter4Result(this, symbol)
        }

        btn_all_amount.setOnClickListener {
            // setText also fires the TextWatcher, which writes the same net text that the next
            // lines write.
            et_amount.setText(bean.normalBalance)

            val amount =
                BigDecimalUtils.sub(bean.normalBalance, bean.feeMin.toString())
                    .toString()
            tv_real_amount.text = "${BigDecimalUtils.showSNormal(amount)}${bean.coinName}"
        }

        btn_confirm_withdraw.setOnClickListener {
            fee = et_fee.text.toString()
            // Recovers the number by removing the coin name from the label written by initView,
            // the watcher or the all-amount button.
            amount =
                tv_real_amount.text.toString().trim().replace(bean.coinName, "")
            symbol = tv_coin_name.text.toString()

            if (TextUtils.isEmpty(tv_address.text.toString())) {
                ViewUtils.showSnackBar(
                    v_container,
                    getString(R.string.toast_no_withdraw_address),
                    false
                )
                return@setOnClickListener
            } else {
                // Example: balance 100, fee 0.5 and net 99.5 give 0, which passes; a net of 99.6
                // gives -0.1 and is blocked.
                val canWithdraw =
                    BigDecimalUtils.sub(
                        BigDecimalUtils.sub(
                            bean.normalBalance,
                            bean.feeMin.toString()
                        ).toPlainString(), amount
                    ).toDouble()
                if (canWithdraw < 0) {
                    ViewUtils.showSnackBar(
                        v_container,
                        getString(R.string.asset_withdraw_too_low),
                        false
                    )
                    return@setOnClickListener
                }
                showVerifyDialog()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled pickers leave the current coin and address unchanged.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // 选择币种
                CoinActivity.CODE_SELECT_COIN -> {
                    symbol = data?.getStringExtra(CoinActivity.SELECTED_COIN) ?: ""
                    // initView then refills the form for the new coin, resetting the amount, fee
                    // and default address.
                    bean = SymbolManager.getInstance().getFundCoinByName(symbol)
                    initView()
                }

                // 选择提币地址
                WithdrawAddressActivity.CODE_SELECT_ADDRESS -> {
                    val address = data?.getParcelableExtra<AddressBean.Address>(WithdrawAddressActivity.ADDRESS)
                    tv_address.text = address?.address
                    // A null address clears the label but keeps the previous addressId.
                    if (address != null) {
                        addressId = address.id
                    }
                }
            }
        }
    }


    // The dialog cannot be cancelled and receives the withdraw operation type in its arguments;
    // its confirm listener is attached after show.
    private fun showVerifyDialog() { //验证双重验证弹框
        val dialog = ConfirmVerifyDialog()
        dialog.setCancelable(false)
        val bundle = Bundle()
        bundle.putInt("operationType", AppConstant.CRYPTO_WITHDRAW)
        dialog.setArguments(bundle);
        dialog.show(supportFragmentManager, "test")
        dialog.setConfirmVerifyListener(WithdrawConfirmListener(this))
    }
}

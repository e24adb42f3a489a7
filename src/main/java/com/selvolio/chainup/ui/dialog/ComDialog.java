/*
 * Builds a verification-code dialog whose title, masked account, hint and send behavior depend on
 * the VER_TYPE argument (Google, SMS or email). onCreateDialog wires a ComGetCodeView whose typed
 * text is trimmed into authCode, and the confirm button hands off to onConfirmClickListener.
 * sendMobileVerifyCode or sendEmailVerifyCode requests a code on an IO thread; on success,
 * handleGetCodeState runs a 90-second countdown on the send button, and initSendState restores the
 * button afterwards. The arguments bundle must be set before any of these run.
 */
package com.selvolio.chainup.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selvolio.chainup.R;
import com.selvolio.chainup.app.AppConstant;
import com.selvolio.chainup.app.ChainUpApp;
import com.selvolio.chainup.net.HttpClient;
import com.selvolio.chainup.net.api.HttpResult;
import com.selvolio.chainup.ui.newi.ComGetCodeView;
import com.selvolio.chainup.util.ToastUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class ComDialog extends DialogFragment {

    /**
     * Values for the VER_TYPE argument. A missing or unknown value reads as 0 and takes the SMS
     * branch in the title, hint and button setup, while getAccount leaves the account unmasked.
     */
    public static final int GOOGLE_CODE = 1;
    public static final int MESSAGE_CODE = 2;
    public static final int EMAIL_CODE = 3;
    public static final String VER_TYPE = "ver_type";
    public static final String TAG = "ComDialog";
    public static final String COUNTRY_CODE = "country_code";
    public static final String ACCOUNT = "account";
    private TextView tvSubTitle, tvAccount;
    /**
     * Latest trimmed text from the code field, written by the watcher in onCreateDialog; it stays
     * null until the user types.
     */
    private String authCode;
    private ComGetCodeView codeView;
    /**
     * Handle of the running countdown; it is replaced, after disposing the old one, in
     * handleGetCodeState's onSubscribe, and disposed in onDestroyView.
     */
    private Disposable countdown;

    public ComGetCodeView getCodeView() {
        return codeView;
    }

    public void setCodeView(ComGetCodeView codeView) {
        this.codeView = codeView;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public interface OnConfirmClickListener {
        void onClick(View v);
    }

    /**
     * When this is null, confirm does nothing: the dialog neither calls out nor dismisses.
     */
    public OnConfirmClickListener onConfirmClickListener;

    public void setOnConfirmClickListener(OnConfirmClickListener onConfirmClickListener) {
        this.onConfirmClickListener = onConfirmClickListener;
    }

    private String getSubTittle() {
        String subTittle = "";
        int verType = getArguments().getInt(VER_TYPE);
        switch (verType) {

            case MESSAGE_CODE:
                subTittle = getString(R.string.mobile_code);
                break;
            case EMAIL_CODE:
                subTittle = getString(R.string.email_code);
                break;
            case GOOGLE_CODE:
                subTittle = getString(R.string.google_code);
                break;
            default:
                subTittle = getString(R.string.mobile_code);
                break;

        }
        return subTittle;
    }

    /**
     * Example for SMS: 12345678901 becomes 123****8901, while a run of fewer than eleven digits
     * has no match and stays as is. Google yields an empty string, so no account shows, and email
     * or any other type returns the account unchanged.
     */
    private String getAccount() {
        int verType = getArguments().getInt(VER_TYPE);
        String account = getArguments().getString(ACCOUNT);
        switch (verType) {

            case MESSAGE_CODE://对手机号打码，中间4位用*代替
                account = account.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
                break;
            case GOOGLE_CODE:
                account = "";
                break;
        }
        return account;
    }

    private String getHint() {
        String hint = "";
        int verType = getArguments().getInt(VER_TYPE);
        switch (verType) {

            case GOOGLE_CODE:
                hint = getString(R.string.toast_no_google_code);
                break;
            case MESSAGE_CODE:
                hint = getString(R.string.toast_no_mobile_code);
                break;
            case EMAIL_CODE:
                hint = getString(R.string.toast_no_email_code);
                break;
            default:
                hint = getString(R.string.toast_no_mobile_code);
                break;

        }
        return hint;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_com_dialog, null);
        TextView tvTitle = rootView.findViewById(R.id.tv_title);
        // Kept in a field because the send methods, the countdown and initSendState all update its
        // send button after creation.
        codeView = rootView.findViewById(R.id.v_smsCode);
        codeView.setHintText(getHint());
        codeView.setCountry(getArguments().getString(COUNTRY_CODE));
        // The same ACCOUNT value is given as both phone number and email, whatever the type.
        codeView.setPhoneNumber(getArguments().getString(ACCOUNT));
        codeView.setEmail(getArguments().getString(ACCOUNT));
        codeView.getEtCode().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d(TAG,"======code1====="+s.toString());
                // Trimmed so that surrounding spaces never reach callers of getAuthCode.
                setAuthCode(s.toString().trim());

            }
        });
       String code= codeView.getCode();
        Log.d(TAG,"====code1111==="+code);
        codeView.setOtype(16);
        int verType=getArguments().getInt(VER_TYPE);
        // Only the Google type turns off getting a code. SMS and unknown types are marked as
        // phone; email is not.
        switch (verType){
            case GOOGLE_CODE:
                codeView.isGetCode(false);
                codeView.isPhone(false);
                break;
            case MESSAGE_CODE:
                codeView.isGetCode(true);
                codeView.isPhone(true);
                break;

            case EMAIL_CODE:
                codeView.isGetCode(true);
                codeView.isPhone(false);
                break;

                default:
                    codeView.isGetCode(true);
                    codeView.isPhone(true);
                    break;
        }

        tvSubTitle = rootView.findViewById(R.id.tv_sub_title);
        tvSubTitle.setText(getSubTittle());

        tvAccount = rootView.findViewById(R.id.tv_account);
        tvAccount.setText(getAccount());

        Button btCancel = rootView.findViewById(R.id.btn_cancel);
        btCancel.setOnClickListener((v) -> {

            // Cancel resets the send button before dismissing, whatever countdown state it was in.
            codeView.initSendState();

            dismiss();
        });

        Button btConfirm = rootView.findViewById(R.id.btn_confirm);
        builder.setView(rootView);
        builder.setCancelable(false);
        btConfirm.setOnClickListener((v) -> {
            // The listener runs before dismiss, so it can still read getAuthCode while the dialog
            // is up.
            if (onConfirmClickListener != null) {
                onConfirmClickListener.onClick(v);
                dismiss();

                codeView.initSendState();

            }

        });


        return builder.create();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the countdown when the view goes, so its callbacks no longer touch the removed
        // code view.
        if (countdown != null) countdown.dispose();
    }


    /**
     * 发送验证码
     */
    public void sendMobileVerifyCode(Context context) {
        String countryCode = getArguments().getString(COUNTRY_CODE);
        String mobilePhone = getArguments().getString(ACCOUNT);

        // The request is subscribed on an IO thread, and flatMap inspects the HttpResult there.
        // flatMap returns an empty observable in both branches, so the observer gets onComplete
        // with no onNext. Results reach the UI only through the toast, the button and the
        // countdown.
        HttpClient.Companion.getInstance().sendMobileVerifyCode(countryCode, mobilePhone, AppConstant.Companion.getMOBILE_LOGIN()).
                subscribeOn(Schedulers.io())
                .flatMap(new Function<HttpResult<String>, ObservableSource<?>>() {
                    @Override
                    public ObservableSource<?> apply(HttpResult<String> result) throws Exception {
                        if (result.isSuccess()) {
                            Log.d(TAG, "=======apply()====" + result.getData());
                            // On success the countdown starts; its own observeOn moves the button
                            // updates to the main thread.
                            handleGetCodeState(context);
                        } else {
                            Log.d(TAG, "========2222222222222=" + result.getMsg() + ":");
                            // A refusal from the server shows its message and re-enables the send
                            // button so the user can retry.
                            ToastUtils.toastOnUIThread(result.getMsg());
                            codeView.getBtnSendCode().setEnabled(true);

                        }
                        return Observable.empty();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Object o) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any error in the stream shows a generic network warning and resets the
                        // send button.
                        ToastUtils.showToast(ChainUpApp.appContext.getString(R.string.warn_net_exception));
                        initSendState();
                    }

                    @Override
                    public void onComplete() {
                        Log.d(TAG, "=======Complete====");
                    }
                });
    }
    /**
     * 发送邮箱验证码
     */
    public void sendEmailVerifyCode(Context context) {
        String mobilePhone = getArguments().getString(ACCOUNT);

        // Mirrors sendMobileVerifyCode, but uses the email request, sends ACCOUNT as the address
        // and sends no country code.
        HttpClient.Companion.getInstance().sendEmailVerifyCode(mobilePhone, AppConstant.Companion.getEMAIL_LOGIN()).
                subscribeOn(Schedulers.io())
                .flatMap(new Function<HttpResult<String>, ObservableSource<?>>() {
                    @Override
                    public ObservableSource<?> apply(HttpResult<String> result) throws Exception {
                        if (result.isSuccess()) {
                            Log.d(TAG, "=======apply()====" + result.getData());
                            handleGetCodeState(context);
                        } else {
                            ToastUtils.toastOnUIThread(result.getMsg());
                            codeView.getBtnSendCode().setEnabled(true);

                        }
                        return Observable.empty();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Object o) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG,"========"+e.getMessage());
                        ToastUtils.showToast(ChainUpApp.appContext.getString(R.string.warn_net_exception));
                        initSendState();
                    }

                    @Override
                    public void onComplete() {
                        Log.d(TAG, "=======Complete====");
                    }
                });
    }
    private void handleGetCodeState(Context context) {
        // 计时90s
        int count = 90;
        // interval(0, 1s) emits 0, 1, 2… starting at once. take(91) stops after tick 90, and map
        // turns each tick into 90 - tick. So the button shows 90s, 89s … 0s over about 90 seconds,
        // then onComplete runs.
        Observable.interval(0, 1, TimeUnit.SECONDS)
                .take(count + 1) // 从0开始计数，共 count + 1 项
                .map(new Function<Long, Long>() {
                    @Override
                    public Long apply(Long along) throws Exception {
                        int count = 90;
                        Log.d("====apply=====", "====count:" + count + "===along:" + along);
                        return count - along;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        Log.d("=========", "====onSubscribe====");
                        // Disposing the previous countdown keeps two timers from writing to the
                        // same button when a code is requested again mid-count.
                        if (countdown != null) countdown.dispose();
                        countdown = disposable;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        int count = 90;
                        Log.d("====onNext=====", "=====count:" + count + "===along:" + aLong);
                        codeView.getBtnSendCode().setText(aLong + "s");
                        codeView.getBtnSendCode().setTextColor(ContextCompat.getColor(context, R.color.gray));
                        // Disabled on every tick, so the button cannot be pressed until onComplete
                        // calls initSendState.
                        codeView.getBtnSendCode().setEnabled(false);

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Log.d("========", "===onError");
                    }

                    @Override
                    public void onComplete() {
                        Log.d("========", "===onComplete");
                        // Reaching zero restores the clickable default label and color.
                        initSendState();
                    }
                });
    }

    public void initSendState() {
        // getResources needs the fragment attached, so the reset is skipped once it is detached,
        // for example when a late network error arrives after dismissal.
        if (isAdded()) {
            codeView.getBtnSendCode().setEnabled(true);
            codeView.getBtnSendCode().setText(getResources().getString(R.string.click_here));
            codeView.getBtnSendCode().setTextColor(ContextCompat.getColor(ChainUpApp.appContext, R.color.main_color));
        }
    }



}

/*
 * Security-check dialog that shows the code sections the user's account requires, validates them
 * on confirm and passes the login password and the SMS, Google and email codes to
 * ConfirmVerifyListener. onCreateDialog picks a type from the logged-in user's Google and mobile
 * flags and hides sections to match. The Google code and password are tracked by text watchers,
 * while the SMS and email codes are read from their views when confirm is pressed. If
 * neededLoginPwd is set, the server checks the password before the listener runs.
 */
package com.selvolio.chainup.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvolio.chainup.R;
import com.selvolio.chainup.bean.UserInfoData;
import com.selvolio.chainup.manager.LoginManager;
import com.selvolio.chainup.net.HttpClient;
import com.selvolio.chainup.net.retrofit.NetObserver;
import com.selvolio.chainup.ui.newi.ComGetCodeView;
import com.selvolio.chainup.ui.newi.ComItemView;
import com.selvolio.chainup.util.ToastUtils;
import com.selvolio.chainup.util.UIUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class ConfirmVerifyDialog extends DialogFragment {
    /**
     * Bundle key for an int that is passed unchanged to both code views; a missing key reads as 0.
     */
    public static final String OPERATION_TYPE = "operationType";

    private CancelVerifyListener cancelVerifyListener;

    public interface ConfirmVerifyListener {
        void confirmCert(String pass,
                         String smsCode,
                         String googleCode,
                         String emailCode);
    }

    public interface CancelVerifyListener {
        void cancelCert();
    }

    public CancelVerifyListener getCancelVerifyListener() {
        return cancelVerifyListener;
    }

    public void setCancelVerifyListener(CancelVerifyListener cancelVerifyListener) {
        this.cancelVerifyListener = cancelVerifyListener;
    }

    private ConfirmVerifyListener confirmVerifyListener;

    public static final String TAG = "ConfirmVerifyDialog";
    /**
     * Decide which code sections show and which are required; the choice is made in
     * onCreateDialog.
     */
    public static final int TYPE_ALL = 0;
    public static final int TYPE_GOOGLE = 1;
    public static final int TYPE_SMS = 2;
    public static final int TYPE_EMAIL = 3;
    public static final int TYPE_NONE = -1;
    /**
     * Must be set before the dialog is created: it is read there to show the password row, and
     * read again on confirm to require it.
     */
    boolean neededLoginPwd = false;

    public boolean isNeededLoginPwd() {
        return neededLoginPwd;
    }

    public void setNeededLoginPwd(boolean neededLoginPwd) {
        this.neededLoginPwd = neededLoginPwd;
    }

    private int operationType = 0;
    /**
     * Starts as TYPE_NONE and is overwritten each time onCreateDialog runs.
     */
    int type = TYPE_NONE;

    /**
     * googleCode and loginPwd stay empty unless typed, so hidden sections reach the listener as
     * empty strings. smsCode and emailCode are overwritten on each confirm.
     */
    private String smsCode = "";
    private String googleCode = "";
    private String emailCode = "";
    private String loginPwd = "";

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void setConfirmVerifyListener(ConfirmVerifyListener confirmVerifyListener) {
        this.confirmVerifyListener = confirmVerifyListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_safety_verify, null);
        TextView tvTitle = rootView.findViewById(R.id.tv_title);

        ComItemView cvLoginPassword = rootView.findViewById(R.id.cv_login_pwd);
        LinearLayout llLoginPassword = rootView.findViewById(R.id.ll_login_pwd);
        // Visibility is fixed when the dialog is built; changing neededLoginPwd afterwards affects
        // only the confirm check.
        llLoginPassword.setVisibility(neededLoginPwd ? View.VISIBLE : View.GONE);

        ComItemView cvGoogleCode = rootView.findViewById(R.id.cv_google_code);
        LinearLayout llGoogle = rootView.findViewById(R.id.ll_google);
        TextView tvSubTitle = rootView.findViewById(R.id.tv_sub_title);
        TextView tvMobileAccount = rootView.findViewById(R.id.tv_account);
        ComGetCodeView codeView = rootView.findViewById(R.id.v_smsCode);
        LinearLayout llSms = rootView.findViewById(R.id.ll_sms);

        TextView tvEmailSubTitle = rootView.findViewById(R.id.tv_email_title);
        TextView tvEmailAccount = rootView.findViewById(R.id.tv_email_account);
        ComGetCodeView emailCodeView = rootView.findViewById(R.id.v_emailCode);
        LinearLayout llEmail = rootView.findViewById(R.id.ll_email);

        Button btCancel = rootView.findViewById(R.id.btn_cancel);
        Button btConfirm = rootView.findViewById(R.id.btn_confirm);

        builder.setView(rootView);
        // Turns off back-button and outside-tap dismissal, so only the two buttons close the
        // dialog.
        setCancelable(false);

        // Example: Google status 1 with mobile check 0 gives TYPE_GOOGLE. Both 0, or any value
        // other than 0 or 1, gives TYPE_NONE. No logged-in user data falls back to TYPE_SMS.
        UserInfoData userInfoData = LoginManager.getInstance().getUserInfoData();
        if (userInfoData != null) {
            // 1  开启  0 关闭
            int hasOpenGoogle = userInfoData.getGoogleStatus();
            int hasOpenPhone = userInfoData.isOpenMobileCheck();

            Log.d(TAG, "=======google:==" + hasOpenGoogle + ",mobile:" + hasOpenPhone);
            if (hasOpenGoogle == 1 && hasOpenPhone == 1) {   //全都开启
                type = TYPE_ALL;

            } else if (hasOpenGoogle == 0 && hasOpenPhone == 1) {
                type = TYPE_SMS;

            } else if (hasOpenGoogle == 1 && hasOpenPhone == 0) {
                type = TYPE_GOOGLE;

            } else {
                type = TYPE_NONE;
            }
        } else {
            type = TYPE_SMS;
        }


        // TYPE_NONE hides every code section, and the confirm switch has no case for it, so only
        // the password, if needed, is checked.
        switch (type) {
            case TYPE_ALL:
                llGoogle.setVisibility(View.VISIBLE);
                llSms.setVisibility(View.VISIBLE);
                break;
            case TYPE_SMS:
                //只展示短信验证
                llGoogle.setVisibility(View.GONE);
                llSms.setVisibility(View.VISIBLE);
                break;
            case TYPE_GOOGLE:
                llGoogle.setVisibility(View.VISIBLE);
                llSms.setVisibility(View.GONE);
                break;
            case TYPE_EMAIL:
                llGoogle.setVisibility(View.GONE);
                llSms.setVisibility(View.GONE);
                llEmail.setVisibility(View.VISIBLE);
                break;
            case TYPE_NONE:
                llGoogle.setVisibility(View.GONE);
                llSms.setVisibility(View.GONE);
                llEmail.setVisibility(View.GONE);
                break;
        }

        operationType = getArguments().getInt(OPERATION_TYPE);
        codeView.setOtype(operationType);
        codeView.setCountry("");
        codeView.setPhoneNumber("");
        codeView.setNeedAccount(false);//设置showAccount

        emailCodeView.setOtype(operationType);
        emailCodeView.isPhone(false);//phoneNo给空 getCode不走手机号

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller hears of the cancellation before the dialog is dismissed.
                if (cancelVerifyListener != null) {
                    cancelVerifyListener.cancelCert();
                }
                dismiss();
            }
        });


        cvLoginPassword.getEtInput().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed on every edit, so confirm sees the current value without reading the
                // view.
                loginPwd = s.toString().trim();
                Log.d(TAG, "=========loginPwd changed");
            }
        });
        cvGoogleCode.getEtInput().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                googleCode = s.toString().trim();
            }
        });

        btConfirm.setOnClickListener(v -> {
            // The SMS and email codes are pulled from the code views at click time rather than
            // through watchers.
            smsCode = codeView.getCode();
            Log.d(TAG, "=======smsCode:===" + smsCode);
            emailCode = emailCodeView.getCode();

            // Each type requires only its visible codes, checking SMS before Google for TYPE_ALL.
            // The check stops at the first empty code with a toast and leaves the dialog open.
            switch (type) {
                case TYPE_ALL:
                    if (TextUtils.isEmpty(smsCode)) {
                        UIUtils.showToast(getString(R.string.hint_certification_code_mobile));
                        return;
                    }
                    if (TextUtils.isEmpty(googleCode)) {
                        UIUtils.showToast(getString(R.string.hint_google_certification_code));
                        return;
                    }
                    break;
                case TYPE_SMS:
                    if (TextUtils.isEmpty(smsCode)) {
                        UIUtils.showToast(getString(R.string.hint_certification_code_mobile));
                        return;
                    }
                    break;
                case TYPE_GOOGLE:
                    if (TextUtils.isEmpty(googleCode)) {
                        UIUtils.showToast(getString(R.string.hint_google_certification_code));
                        return;
                    }
                    break;
                case TYPE_EMAIL:
                    if (TextUtils.isEmpty(emailCode)) {
                        UIUtils.showToast(getString(R.string.hint_certification_code_email));
                        return;
                    }
                    break;
            }

            // When a password is required, the server decides success: the listener call and
            // dismiss happen only in onHandleSuccess, and the return below keeps the direct path
            // from also firing.
            if (neededLoginPwd) {
                if (TextUtils.isEmpty(loginPwd)) {
                    ToastUtils.showToast(getString(R.string.hint_input_login_pass));
                    return;
                } else {
                    // The server checks the login password; none is kept on the device to compare with.
                    HttpClient.Companion.getInstance().checkLoginPass(loginPwd)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new NetObserver<String>() {
                                @Override
                                protected void onHandleSuccess(String data) {
                                    // The reply can arrive after the dialog is gone; in that case
                                    // nothing is reported or dismissed.
                                    if (!isAdded()) return;
                                    if (confirmVerifyListener != null) {
                                        confirmVerifyListener.confirmCert(loginPwd, smsCode, googleCode, emailCode);
                                    }
                                    dismiss();
                                }

                                @Override
                                protected void onHandleError(String e) {
                                    // A rejected password shows the server's message and keeps the
                                    // dialog open for another try.
                                    ToastUtils.showToast(e);
                                }
                            });
                    return;
                }
            }

            // Reached only when no password is required and the code checks pass; the dialog
            // closes even if no listener is set.
            if (confirmVerifyListener != null) {
                confirmVerifyListener.confirmCert(loginPwd, smsCode, googleCode, emailCode);
            }
            dismiss();

        });
        return builder.create();
    }

}

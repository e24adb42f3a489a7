/*
 * Shows a modal safety-verification dialog whose code rows depend on which second factors the
 * logged-in user has turned on, then hands the entered codes to a listener. Callers get the shared
 * instance through getInstance, register a ConfirmVerifyListener and call showDialog. showDialog
 * picks the type from the user's Google and mobile-check statuses. The bind callback shows the
 * matching rows and gives both code-sending views the operationType. The confirm click reads the
 * codes, checks only those the type requires and then calls confirmCert. Type, activity,
 * operationType and the codes all live on the one shared instance, so each show starts from what
 * the previous one left.
 */
package com.selvolio.chainup.ui.dialog;

import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;

import com.timmy.tdialog.TDialog;
import com.selvolio.chainup.R;
import com.selvolio.chainup.bean.UserInfoData;
import com.selvolio.chainup.manager.LoginManager;
import com.selvolio.chainup.ui.newi.ComGetCodeView;
import com.selvolio.chainup.ui.newi.ComItemView;
import com.selvolio.chainup.util.StringUtils;
import com.selvolio.chainup.util.UIUtils;

public class VerifyDialog {

    /**
     * These constants decide which rows the layout shows and which codes the confirm click insists
     * on.
     */
    public static final int TYPE_ALL = 0;//谷歌验证，短信验证
    public static final int TYPE_GOOGLE = 1;//谷歌验证
    public static final int TYPE_SMS = 2;//短信验证
    public static final int TYPE_EMAIL = 3;//邮箱验证

    /**
     * Shared instance. Each getInstance call hands it the calling activity and operationType.
     */
    public static VerifyDialog instance;

    private AppCompatActivity activity;
    /**
     * Kept across shows. When no user info is available, showDialog reuses the type chosen last
     * time, or TYPE_ALL on first use.
     */
    int type = TYPE_ALL;//默认是全部

    private ConfirmVerifyListener confirmVerifyListener;

    /**
     * Refilled from the views on each confirm click. Until then they hold whatever the previous
     * dialog left, or empty strings on first use.
     */
    private String smsCode = "";
    private String googleCode = "";
    private String emailCode = "";

    /**
     * Passed to both code views as their otype, and carried by each send-code request they make.
     */
    private int operationType  = 0;

    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * The dialog is shown on the activity and requests codes with the operationType of the latest
     * call.
     */
    public static VerifyDialog getInstance(AppCompatActivity _activity, int operationType) {
        // Only the first call constructs. Later calls overwrite activity and operationType, so the
        // dialog attaches to the newest caller's fragment manager.
        if (instance == null) {
            instance = new VerifyDialog(_activity, operationType);
        }
        instance.activity = _activity;
        instance.operationType = operationType;
        return instance;
    }

    private VerifyDialog(AppCompatActivity activity, int operationType) {
        this.activity = activity;
        this.operationType = operationType;
    }

    public void setConfirmVerifyListener(ConfirmVerifyListener _confirmVerifyListener){
        confirmVerifyListener = _confirmVerifyListener;
    }

    //判断谷歌和手机授权
    public void showDialog() {
        UserInfoData userInfoData = LoginManager.getInstance().getUserInfoData();
        if (userInfoData != null) {
            // Mapping: Google 1 with mobile 1 gives TYPE_ALL, Google 0 with mobile 1 gives
            // TYPE_SMS, and Google 1 with mobile 0 gives TYPE_GOOGLE. Any other pair, for example
            // both 0 or a value outside 0 and 1, falls through to TYPE_EMAIL.
            int gStatus = userInfoData.getGoogleStatus();
            int phoneStatus = userInfoData.isOpenMobileCheck();


            if (gStatus == 1 && phoneStatus == 1) {
                type = TYPE_ALL;
            } else if (gStatus == 0 && phoneStatus == 1) {
                type = TYPE_SMS;
            } else if (gStatus == 1 && phoneStatus == 0) {
                type = TYPE_GOOGLE;
            } else {
                type = TYPE_EMAIL;
            }
        }

        // Touching outside does not close the dialog. Only the cancel button or a confirm that
        // passes its checks and reaches a listener closes it.
        new TDialog.Builder(activity.getSupportFragmentManager())
                .setCancelableOutside(false)
                .setLayoutRes(R.layout.dialog_safety_verify)
                .setScreenWidthAspect(activity, 0.8f)
                .setGravity(Gravity.CENTER)
                .setDimAmount(0.8f)
                .setOnBindViewListener(viewHolder -> {
                    viewHolder.setText(R.id.tv_title, "安全验证");
                    switch (type) {
                        case TYPE_ALL:
                            viewHolder.getView(R.id.ll_google).setVisibility(View.VISIBLE);
                            viewHolder.getView(R.id.ll_sms).setVisibility(View.VISIBLE);
                            break;
                        case TYPE_GOOGLE:
                            viewHolder.getView(R.id.ll_google).setVisibility(View.VISIBLE);
                            viewHolder.getView(R.id.ll_sms).setVisibility(View.GONE);
                            break;
                        case TYPE_SMS:
                            viewHolder.getView(R.id.ll_google).setVisibility(View.GONE);
                            viewHolder.getView(R.id.ll_sms).setVisibility(View.VISIBLE);
                            break;
                        // Only this case sets ll_email. In the other cases its visibility is
                        // whatever the layout gives it.
                        case TYPE_EMAIL:
                            viewHolder.getView(R.id.ll_google).setVisibility(View.GONE);
                            viewHolder.getView(R.id.ll_sms).setVisibility(View.GONE);
                            viewHolder.getView(R.id.ll_email).setVisibility(View.VISIBLE);
                            break;
                    }

                    // With an empty country and phone number and needAccount false, the send
                    // button skips its empty-number check, so the SMS request goes out with empty
                    // values.
                    ComGetCodeView smsCodeView = viewHolder.getView(R.id.ll_sms).findViewById(R.id.v_smsCode);
                    smsCodeView.setOtype(operationType);
                    smsCodeView.setCountry("");
                    smsCodeView.setPhoneNumber("");
                    smsCodeView.setNeedAccount(false);

                    // The email view is put in email mode. Its email is never set here and
                    // needAccount keeps its default false, so its request is sent without an
                    // address.
                    ComGetCodeView emailCodeView = viewHolder.getView(R.id.ll_email).findViewById(R.id.v_emailCode);
                    emailCodeView.setOtype(operationType);
                    emailCodeView.isPhone(false);

                })
                .addOnClickListener(R.id.btn_cancel, R.id.btn_confirm)
                .setOnViewClickListener((viewHolder, view, tDialog) -> {
                    int id = view.getId();
                    if (id == R.id.btn_cancel) {
                        tDialog.dismiss();
                    } else if (id == R.id.btn_confirm) {
                        // Each confirm click adds another watcher, which keeps googleCode in step
                        // with later edits. The direct read below picks up text typed before this
                        // click.
                        ComItemView google = viewHolder.getView(R.id.cv_google_code);
                        google.getEtInput().addTextChangedListener(new TextWatcher() {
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
                        // 读取当前已输入的谷歌验证码
                        googleCode = google.getEtInput().getText().toString().trim();

                        ComGetCodeView smsCodeView = viewHolder.getView(R.id.v_smsCode);
                        // getCode returns the text exactly as typed, without the trim applied to
                        // the Google code.
                        smsCode = smsCodeView.getCode();

                        ComGetCodeView emailCodeView = viewHolder.getView(R.id.v_emailCode);
                        emailCode = emailCodeView.getCode();

                        // Only the codes the current type needs are checked. TYPE_ALL checks SMS
                        // first, so if both are empty the SMS hint is shown. Any failed check
                        // returns and leaves the dialog open.
                        switch (type){
                            case TYPE_GOOGLE:
                                if (TextUtils.isEmpty(googleCode)) {
                                    UIUtils.showToast(StringUtils.getString(R.string.hint_google_certification_code));
                                    return;
                                }
                                break;
                            case TYPE_SMS:
                                if (TextUtils.isEmpty(smsCode)) {
                                    UIUtils.showToast(StringUtils.getString(R.string.hint_certification_code_mobile));
                                    return;
                                }
                                break;
                            case TYPE_ALL:
                                if (TextUtils.isEmpty(smsCode)) {
                                    UIUtils.showToast(StringUtils.getString(R.string.hint_certification_code_mobile));
                                    return;
                                } else if (TextUtils.isEmpty(googleCode)) {
                                    UIUtils.showToast(StringUtils.getString(R.string.hint_google_certification_code));
                                    return;
                                }
                                break;
                            case TYPE_EMAIL:
                                if(TextUtils.isEmpty(emailCode)){
                                    UIUtils.showToast(StringUtils.getString(R.string.hint_certification_code_email));
                                    return;
                                }
                                break;
                        }

                        // All three codes are passed whatever the type, so unchecked ones may be
                        // empty. Without a registered listener, confirm validates but the dialog
                        // stays open.
                        if(confirmVerifyListener!=null){
                            confirmVerifyListener.confirmCert(smsCode,googleCode,emailCode);
                            tDialog.dismiss();
                        }
                    }
                }).create().show();
    }

    /**
     * Receives the codes in the order SMS, Google, email.
     */
    public interface ConfirmVerifyListener{
        void confirmCert(String smsCode,String googCode,String emCode);
    }

}

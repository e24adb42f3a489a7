/*
 * A compound code-entry row: an input whose text is mirrored into code, and a send button that
 * requests a verification code by SMS or email, then counts down before it can be used again.
 * Layout attributes set the hint, icon, text size, phone mode and whether the send area shows.
 * Setters supply country, phone number, email, otype and needAccount; these are read when the
 * button is clicked, so they must be set before that. A click disables the button and sends the
 * request on the io scheduler. Success starts a 90-second countdown, while a refusal or error
 * re-enables the button. Detaching the view disposes a running countdown.
 */
package com.selvolio.chainup.ui.newi;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvolio.chainup.R;
import com.selvolio.chainup.app.ChainUpApp;
import com.selvolio.chainup.net.HttpClient;
import com.selvolio.chainup.net.api.HttpResult;
import com.selvolio.chainup.util.NetworkUtils;
import com.selvolio.chainup.util.ToastUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class ComGetCodeView extends LinearLayout {

    public static final String TAG = "ComGetCodeView";
    private String hintText;

    /**
     * True sends the code by SMS and false by email. It defaults to true from the attributes, and
     * isPhone(false) switches it.
     */
    private boolean isPhone;
    private boolean showIcon;
    private TextView btnSendCode;
    private float textSize;
    private LinearLayout llGetCode;

    /**
     * When false, the send area is hidden and no code can be requested from this view.
     */
    private boolean isGetCode;
    /**
     * When true, a click with an empty phone number or email shows a toast and sends nothing. When
     * false, the request goes out with whatever values are held, even empty or null ones.
     */
    private boolean needAccount = false;
    /**
     * Overwritten on every text change, so getCode returns an empty string until something is
     * typed.
     */
    private String code = "";
    private EditText etCode;
    private String country;
    private String phoneNumber;
    private String email;
    private int otype;
    /**
     * Holds the running countdown so onDetachedFromWindow can stop it. A new countdown replaces
     * it.
     */
    private Disposable countDown;


    public TextView getBtnSendCode() {
        return btnSendCode;
    }

    public void setBtnSendCode(TextView btnSendCode) {
        this.btnSendCode = btnSendCode;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isNeedAccount() {
        return needAccount;
    }

    public void setNeedAccount(boolean needAccount) {
        this.needAccount = needAccount;
    }

    public EditText getEtCode() {
        return etCode;
    }

    public void setHintText(String hintText) {
        this.hintText = hintText;
        // etCode exists once the constructor has run initView, so the new hint shows immediately.
        etCode.setHint(hintText);
    }

    public void isPhone(boolean isPhone) {
        this.isPhone = isPhone;
    }

    public void isGetCode(boolean isGetCode){
        this.isGetCode = isGetCode;
        // Updates the send area immediately, as initView does with the attribute value.
        llGetCode.setVisibility(isGetCode?VISIBLE:GONE);
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setOtype(int otype) {
        this.otype = otype;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public ComGetCodeView(Context context) {
        this(context,null);
    }

    public ComGetCodeView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,-1);
    }

    public ComGetCodeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes are read before initView because initView applies them. Missing ones default
        // to isPhone, showIcon and isGetCode true and a text size of sp_13. The array is recycled
        // once read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ComGetCodeView);
        hintText = a.getString(R.styleable.ComGetCodeView_codeHint);
        isPhone = a.getBoolean(R.styleable.ComGetCodeView_isPhone,true);
        showIcon = a.getBoolean(R.styleable.ComGetCodeView_showIcon,true);
        textSize = a.getDimension(R.styleable.ComGetCodeView_codeTextSize,getResources().getDimension(R.dimen.sp_13));
        isGetCode = a.getBoolean(R.styleable.ComGetCodeView_isGetCode,true);
        a.recycle();
        initView(context);
    }

    private void initView(Context context) {

        View view = LayoutInflater.from(context).inflate(R.layout.com_get_code_view, this, true);
        LinearLayout container = (LinearLayout) view.findViewById(R.id.ll_container);
        ImageView iconCode = (ImageView) view.findViewById(R.id.iv_code);
        etCode = (EditText) view.findViewById(R.id.et_code);
        btnSendCode = (TextView) view.findViewById(R.id.tv_send_code);
        llGetCode = (LinearLayout) view.findViewById(R.id.ll_get_code);
        llGetCode.setVisibility(isGetCode?VISIBLE:GONE);
        etCode.setHint(hintText);
        // getDimension yields pixels, which are set on the input's paint directly.
        etCode.getPaint().setTextSize(textSize);

        iconCode.setVisibility(showIcon?VISIBLE:GONE);

        etCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Stores the full text, untrimmed, each time it changes.
                code = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // The container's background follows the input's focus, switching between the focused and
        // unfocused drawables.
        etCode.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus)
                container.setBackgroundResource(R.drawable.new_item_bg_focus);
            else
                container.setBackgroundResource(R.drawable.new_item_bg_unfocus);
        });

        btnSendCode.setOnClickListener((v) -> {
            // The empty check applies only when needAccount is set, and it checks the account
            // value for the current mode: phone number for SMS, email otherwise.
            if (isPhone){
                if (needAccount && TextUtils.isEmpty(phoneNumber)) {
                    ToastUtils.showToast(getContext().getApplicationContext().getString(R.string.toast_no_mobile));
                    return;
                } else {
                    sendMobileVerifyCode(context);
                }
            }else {
                if (needAccount && TextUtils.isEmpty(email)) {
                    ToastUtils.showToast(getContext().getApplicationContext().getString(R.string.toast_no_email));
                    return;
                } else {
                    sendEmailVerifyCode(context);
                }
            }
        });
    }

    public void sendMobileVerifyCode(Context context) {
        Log.d(TAG, "=====c:=" + country + ":ph:" + phoneNumber+"oty:"+otype);
        // Disabled before the request so a second tap cannot send another while one is in flight.
        // It comes back through the countdown's end, the posted re-enable on refusal, or onError.
        btnSendCode.setEnabled(false);
        // The request and the flatMap function run on the io scheduler. That is why the failure
        // path uses toastOnUIThread and posts the button change.
        HttpClient.Companion.getInstance().sendMobileVerifyCode(country, phoneNumber,otype)
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<HttpResult<String>, ObservableSource<?>>() {
                    @Override
                    public ObservableSource<?> apply(HttpResult<String> response) throws Exception {
                        // A successful response starts the countdown. A refusal shows the server's
                        // message.
                        if (response.isSuccess()) {
                            Log.d(TAG, "=======apply()====" + response.getData());
                            handleGetCodeState(context);

                        } else {
                            ToastUtils.toastOnUIThread(response.getMsg());
                            btnSendCode.post(() -> btnSendCode.setEnabled(true));
                        }
                        // Returning an empty source means onNext never runs and the stream
                        // completes straight after this function, so success and refusal are both
                        // handled here.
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

                        // The request failed: the button can be pressed again, and the message
                        // tells an offline phone from any other network error.
                        btnSendCode.setEnabled(true);
                        if (!NetworkUtils.isNetworkAvailable(ChainUpApp.appContext)) {
                            ToastUtils.toastOnUIThread(ChainUpApp.appContext.getString(R.string.warn_net_disconnect));
                            return;
                        }
                        ToastUtils.toastOnUIThread(ChainUpApp.appContext.getString(R.string.warn_net_exception));
                    }

                    @Override
                    public void onComplete() {
                        // The countdown was started in flatMap on success; a refusal re-enabled the
                        // button there.
                        Log.d(TAG, "=======Complete====");

                    }
                });
    }

    public void sendEmailVerifyCode(Context context) {
        Log.d(TAG, "==========email:=" + email+",ot:"+otype);
        // Mirrors the SMS path, with the email address as the only account value sent.
        btnSendCode.setEnabled(false);
        HttpClient.Companion.getInstance().sendEmailVerifyCode(email,otype)
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<HttpResult<String>, ObservableSource<?>>() {
                    @Override
                    public ObservableSource<?> apply(HttpResult<String> response) throws Exception {
                        if (response.isSuccess()) {
                            Log.d(TAG, "=======apply()====" + response.getData());
                            handleGetCodeState(context);
                        } else {
                            ToastUtils.toastOnUIThread(response.getMsg());
                            btnSendCode.post(() -> btnSendCode.setEnabled(true));
                        }
                        // Empty for the same reason as the SMS path, so onComplete follows
                        // directly.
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
                        btnSendCode.setEnabled(true);
                        if (!NetworkUtils.isNetworkAvailable(ChainUpApp.appContext)) {
                            ToastUtils.toastOnUIThread(ChainUpApp.appContext.getString(R.string.warn_net_disconnect));
                            return;
                        }
                        ToastUtils.toastOnUIThread(ChainUpApp.appContext.getString(R.string.warn_net_exception));
                    }

                    @Override
                    public void onComplete() {
                        Log.d(TAG, "=======Complete====");
                    }
                });
    }

    private void handleGetCodeState(Context context) {
        // The first tick comes at once and then one per second. take(91) yields 0 to 90, and the
        // mapping turns these into 90 down to 0, so the button shows "90s" through "0s" over about
        // 90 seconds before onComplete restores it. interval runs on RxJava's computation
        // scheduler, so results are moved to the main thread before touching the button.
        Observable.interval(0, 1, TimeUnit.SECONDS)
                .take(91)//执行次数
                .map(new Function<Long, Long>() {
                    @Override
                    public Long apply(Long aLong) throws Exception {
                        int count = 90;
                        Log.d("====apply=====", "====count:" + count + "===along:" + aLong);
                        return (count - aLong);//从count倒数到0
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())//以什么线程发送  选择主线程
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Log.d("=========", "====onSubscribe====");
                        // Saved so detaching the view can stop the ticks.
                        countDown = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        int count = 90;
                        Log.d("====onNext=====", "=====count:" + count + "===along:" + aLong);
                        btnSendCode.setText(aLong + "s");
                        btnSendCode.setTextColor(ContextCompat.getColor(context, R.color.gray));
                        // Disabling again on each tick keeps the button unusable for the whole
                        // countdown, even if it was enabled in between.
                        btnSendCode.setEnabled(false);

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d("========", "===onError");
                    }

                    @Override
                    public void onComplete() {
                        Log.d("========", "===onComplete");
                        // After the tick showing "0s", the button returns to its clickable state.
                        initSendState();
                    }
                });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The countdown holds this view; it stops when the screen goes.
        if (countDown != null) countDown.dispose();
    }

    /**
     * Puts the button back in its clickable look: enabled, with the click_here text and the main
     * colour. It runs at the end of each countdown and is public so other callers can reset the
     * button too.
     */
    public void initSendState() {
        btnSendCode.setEnabled(true);
        btnSendCode.setText(getResources().getString(R.string.click_here));
        btnSendCode.setTextColor(ContextCompat.getColor(ChainUpApp.appContext, R.color.main_color));
    }

}

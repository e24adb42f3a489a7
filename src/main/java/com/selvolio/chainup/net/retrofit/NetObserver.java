/*
 * Turns each HttpResult from an RxJava stream into success or error callbacks that subclasses
 * override. onNext checks isSuccess: with data, both onHandleSuccess overloads run, the
 * one-argument overload first; without data, only the one-argument overload runs, with null. A
 * failed result, and any throwable reaching onError after it is mapped to a localized warning,
 * runs the string onHandleError first and then the code overload. By default the code overload
 * sends codes 10021 and 10002 to the login screen. onSubscribe and onComplete do nothing.
 */
package com.selvolio.chainup.net.retrofit;

import android.content.Intent;
import android.util.Log;

import com.google.gson.JsonParseException;
import com.selvolio.chainup.R;
import com.selvolio.chainup.app.ChainUpApp;
import com.selvolio.chainup.net.api.HttpResult;
import com.selvolio.chainup.ui.newi.NewLoginActivity;
import com.selvolio.chainup.util.NetworkUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * 请求数据的结果
 */
public abstract class NetObserver<T> implements Observer<HttpResult<T>> {

    @Override
    public void onSubscribe(Disposable d) {

    }
    protected abstract void onHandleSuccess(T data);

    protected void onHandleSuccess(T data,String msg){}

    /**
     * 处理响应成功的数据
     * @param result
     */
    @Override
    public void onNext(HttpResult<T> result) {
        //请求成功
        if (result.isSuccess()) {
            Log.d("====NetObserver====", "data:" + result.toString());
            if (result.hasData()) {
                T data = result.getData();
                onHandleSuccess(data);
                // The message overload is reached only when data is present, so a subclass that
                // needs the message never sees it for empty successful results.
                onHandleSuccess(data,result.getMsg());
            } else {
                //部分没有返回信息
                onHandleSuccess(null);
            }
        }
        //请求失败
        else {
            onHandleError(result.getMsg());
            // The code text must parse as a decimal integer; otherwise parseInt throws
            // NumberFormatException and the code handler is not reached.
            onHandleError(Integer.parseInt(result.getCode()), result.getMsg());
        }

    }

    /**
     * 获取失败的缺省提示
     *
     * @param e 业务错误
     */
    protected void onHandleError(String e) {
    }

    /**
     * 获取失败的提示
     *
     * @param code 返回码
     * @param e    业务错误
     */
    protected void onHandleError(int code, String e) {
        //需要重新登陆的返回码，回到登陆页面
        if (code == 10021 || code == 10002) {
            Intent intent = new Intent(ChainUpApp.appContext, NewLoginActivity.class);
            // NEW_TASK is required because the login screen is started from the application
            // context, not from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ChainUpApp.appContext.startActivity(intent);
        }
    }




    @Override
    public void onError(Throwable e) {
        String msg;
        // Connectivity is checked before the exception type, so a timeout while offline is
        // reported as a disconnect.
        if (!NetworkUtils.isNetworkAvailable(ChainUpApp.appContext)) {
            msg = ChainUpApp.appContext.getString(R.string.warn_net_disconnect);
        } else if (e instanceof SocketException) {
            msg = ChainUpApp.appContext.getString(R.string.warn_net_exception);
        } else if (e instanceof SocketTimeoutException) {
            msg = ChainUpApp.appContext.getString(R.string.warn_request_timeout);
        } else if (e instanceof JsonParseException) {
            //json 解析失败
            msg = ChainUpApp.appContext.getString(R.string.warn_data_parse_failed);
        } else {
            msg = ChainUpApp.appContext.getString(R.string.warn_net_exception);        //其他错误
        }
        onHandleError(msg);
        // Transport failures pass code 0, which never matches the re-login codes.
        onHandleError(0, msg);

    }

    @Override
    public void onComplete() {

    }
}

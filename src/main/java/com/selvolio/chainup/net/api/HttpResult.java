/*
 * Gson fills this envelope for every response. Success needs code to be exactly the string "0", so
 * a missing code counts as a failure. data may be null even on success.
 */
package com.selvolio.chainup.net.api;

public class HttpResult<T> {
    private String code;
    private String msg;
    private T data;

    public boolean isSuccess() {
        return "0".equals(code);
    }

    public boolean hasData() {
        return data != null;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "HttpResult{code='" + code + "', msg='" + msg + "', data=" + data + "}";
    }
}

package com.selvolio.chainup.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selvolio.chainup.app.ChainUpApp;
import com.selvolio.chainup.bean.LoginInfo;
import com.selvolio.chainup.bean.UserInfo;
import com.selvolio.chainup.bean.UserInfoData;
import com.selvolio.chainup.net.HttpClient;
import com.selvolio.chainup.ui.newi.NewLoginActivity;

/**
 * The signed-in state, kept in preferences: the token and its expiry, the account last used (its
 * password stays in memory only), the gesture password, and the user's record in two forms (UserInfoData from the
 * user-info call, and UserInfo, filled from it, for the older screens).
 */
public class LoginManager {

    /** The request code of the sign-in screen that checkLogin opens. */
    public static final int REQUEST_LOGIN = 11;

    private static LoginManager instance;

    private final SharedPreferences sp;
    private final Gson gson = new Gson();
    private UserInfo user;
    private UserInfoData userInfoData;
    private LoginInfo loginInfo;

    private LoginManager(Context context) {
        sp = context.getApplicationContext().getSharedPreferences("login_manager", Context.MODE_PRIVATE);
        user = gson.fromJson(sp.getString("user", null), UserInfo.class);
        userInfoData = gson.fromJson(sp.getString("user_info_data", null), UserInfoData.class);
        loginInfo = gson.fromJson(sp.getString("login_info", null), LoginInfo.class);
        if (loginInfo == null) loginInfo = new LoginInfo();
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager(ChainUpApp.appContext);
        return instance;
    }

    public static LoginManager getInstance(Context context) {
        return getInstance();
    }

    /**
     * Whether someone is signed in. Signed out with goLogin, the sign-in screen opens for
     * request code 11 (its RESULT_OK reaches the hosting activity).
     */
    public static boolean checkLogin(Activity activity, boolean goLogin) {
        boolean logined = getInstance().isLogined();
        if (!logined && goLogin && activity != null) {
            activity.startActivityForResult(new Intent(activity, NewLoginActivity.class), REQUEST_LOGIN);
        }
        return logined;
    }

    public static boolean checkLogin(Fragment fragment, boolean goLogin) {
        return checkLogin(fragment.getActivity(), goLogin);
    }

    public boolean isLogined() {
        long expire = getExpireTime();
        return !TextUtils.isEmpty(getToken()) && (expire == 0 || expire > System.currentTimeMillis());
    }

    public String getToken() {
        return sp.getString("token", "");
    }

    /**
     * Also hands the token to HttpClient, which sends it with every request. A new token's expiry
     * is unknown until setExpireTime.
     */
    public void setToken(String token) {
        sp.edit().putString("token", token == null ? "" : token).remove("expire_time").apply();
        HttpClient.Companion.getInstance().setToken(token);
    }

    /** Milliseconds since 1970 when the token runs out; 0 when unknown. */
    public long getExpireTime() {
        return sp.getLong("expire_time", 0);
    }

    public void setExpireTime(long expireTime) {
        sp.edit().putLong("expire_time", expireTime).apply();
    }

    public LoginInfo getLoginInfo() {
        return loginInfo;
    }

    public void saveLoginInfo(LoginInfo info) {
        loginInfo = info == null ? new LoginInfo() : info;
        sp.edit().putString("login_info", gson.toJson(loginInfo)).apply();
    }

    public void saveLoginPwd(String pwd) {
        loginInfo.setLoginPwd(pwd);
        saveLoginInfo(loginInfo);
    }

    public String getGesturePass() {
        return sp.getString("gesture_pass", "");
    }

    public void saveGesturePass(String gesturePass) {
        sp.edit().putString("gesture_pass", gesturePass).apply();
    }

    public UserInfo getUser() {
        return user;
    }

    public void saveUser(UserInfo userInfo) {
        user = userInfo;
        sp.edit().putString("user", gson.toJson(userInfo)).apply();
        // The 2FA switches and names of the older screens show in the user data too.
        if (userInfo != null && userInfo.getUser() != null && userInfoData != null) {
            userInfoData.setGoogleStatus(userInfo.getUser().getGoogle_authenticator_status());
            userInfoData.setOpenMobileCheck(userInfo.getUser().getMobile_authenticator_status());
            userInfoData.setUser(userInfo.getUser());
            sp.edit().putString("user_info_data", gson.toJson(userInfoData)).apply();
        }
    }

    public UserInfoData getUserInfoData() {
        return userInfoData;
    }

    /** Keeps the user's record, and fills the UserInfo of the older screens from it. */
    public void saveUserData(UserInfoData data) {
        userInfoData = data;
        sp.edit().putString("user_info_data", gson.toJson(data)).apply();
        if (data == null) return;
        JsonObject tree = user == null ? new JsonObject() : gson.toJsonTree(user).getAsJsonObject();
        JsonElement old = tree.get("user");
        JsonObject u = old != null && old.isJsonObject() ? old.getAsJsonObject() : new JsonObject();
        // A record that carries the user's own fields (country code, name, invite code...) fills them too.
        JsonElement sent = gson.toJsonTree(data).getAsJsonObject().get("user");
        if (sent != null && sent.isJsonObject()) {
            for (java.util.Map.Entry<String, JsonElement> e : sent.getAsJsonObject().entrySet()) u.add(e.getKey(), e.getValue());
        }
        u.addProperty("email", data.getEmail());
        u.addProperty("mobile", data.getMobileNumber());
        u.addProperty("google_authenticator_status", data.getGoogleStatus());
        u.addProperty("mobile_authenticator_status", data.isOpenMobileCheck());
        tree.add("user", u);
        JsonObject auth = new JsonObject();
        auth.addProperty("level", data.getAuthLevel() == 1 ? 1 : 0);   // only 1 is verified; -1 none, 0 under review
        tree.add("auth", auth);
        saveUser(gson.fromJson(tree, UserInfo.class));
    }

    /** Signs out: forgets the token, the user's record, the password and the gesture password. */
    public void clearLoginState() {
        sp.edit().remove("token").remove("expire_time").remove("user").remove("user_info_data")
                .remove("gesture_pass").apply();
        HttpClient.Companion.getInstance().setToken("");
        user = null;
        userInfoData = null;
        saveLoginPwd("");
    }
}

package com.selvolio.chainup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.selvolio.chainup.manager.LoginManager;
import com.selvolio.chainup.net.HttpClient;
import com.selvolio.chainup.net.api.HttpResult;
import com.selvolio.chainup.stub.ExchangeServer;
import com.selvolio.chainup.stub.StubServers;

import io.reactivex.schedulers.Schedulers;

import java.time.Duration;
import java.util.concurrent.Callable;

/** What the tests share: the stand-in server, waiting on the main looper, a signed-in account. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the stand-in servers (once per JVM), mutes earlier tests' sockets and forgets any earlier sign-in. */
    public static void startServer() {
        StubServers.start();
        StubServers.muteClients();
        // At a test's end (TestEnd) the Rx timers and work of its screens stop, with their pushes to the main looper.
        System.getProperties().put("chainup.test.quiet", (Runnable) () -> {
            Schedulers.shutdown();
            Schedulers.start();
        });
        LoginManager.getInstance().clearLoginState();
    }

    /** Runs the main looper until done answers true, or fails after 10 s. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.call()) return;
        }
        throw new AssertionError("timed out");
    }

    /** Measures and lays a view out on a 480 x 1600 screen, so that a list binds its rows. */
    public static <T extends View> T laidOut(T v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 1600);
        return v;
    }

    /** Whether the view or one of its descendants is a TextView showing exactly the text. */
    public static boolean shows(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** Registers a new e-mail account in the stand-in, signs it in with its second factor and hands the token on. */
    public static String signIn(String email) {
        HttpClient http = HttpClient.Companion.getInstance();
        http.sendEmailVerifyCode(email, 1).blockingFirst();
        assertTrue(http.regEmail(email, "pass1234", ExchangeServer.lastCode(email)).blockingFirst().isSuccess());
        HttpResult<JsonObject> login = http.loginByEmail(email, "pass1234").blockingFirst();
        LoginManager.getInstance().setToken(login.getData().get("token").getAsString());
        http.sendEmailVerifyCode("", 16).blockingFirst();   // 16: the sign-in code (AppConstant.EMAIL_LOGIN)
        assertTrue(http.confirmLogin(ExchangeServer.lastCode(email)).blockingFirst().isSuccess());
        return email;
    }

    /** Presses a code button and waits until it can be pressed again and the toast says why. */
    public static void comesBack(View button, String toast) throws Exception {
        org.robolectric.shadows.ShadowToast.reset();
        button.performClick();
        waitFor(() -> button.isClickable() && toast.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }

    /** Sends the app's requests to a closed port, as when the network is down, until closed. */
    public static AutoCloseable offline() {
        HttpClient http = HttpClient.Companion.getInstance();
        Object api = org.robolectric.util.ReflectionHelpers.getField(http, "api");
        org.robolectric.util.ReflectionHelpers.setField(http, "api", new retrofit2.Retrofit.Builder().baseUrl("http://127.0.0.1:1/")
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .addCallAdapterFactory(retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory.create())
                .build().create(com.selvolio.chainup.net.api.ApiService.class));
        return () -> org.robolectric.util.ReflectionHelpers.setField(http, "api", api);
    }
}

/*
 * Sends real HttpClient calls to the test server and checks which NetObserver hook each outcome
 * reaches. Recorder stores the data from the one-argument success hook and the message from the
 * two-argument success hook. It also stores the text from the one-argument error hook and the code
 * from the code-and-text error hook. The tests compare these with a signed-in user, an unknown
 * help article and a user-info call made while signed out.
 */
package com.selvolio.chainup.net.retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.selvolio.chainup.TestSupport;
import com.selvolio.chainup.bean.HelpCenterDetail;
import com.selvolio.chainup.bean.UserInfoData;
import com.selvolio.chainup.net.HttpClient;
import com.selvolio.chainup.ui.newi.NewLoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetObserverTest {

    /** Records what NetObserver hands on. */
    static class Recorder<T> extends NetObserver<T> {
        T data;
        String msg;
        String error;
        /**
         * Starts at -1, so a test can tell that the code-and-text error hook never ran.
         */
        int code = -1;

        @Override protected void onHandleSuccess(T data) { this.data = data; }

        @Override protected void onHandleSuccess(T data, String msg) { this.msg = msg; }

        @Override protected void onHandleError(String e) { error = e; }

        @Override protected void onHandleError(int code, String e) {
            // The base implementation runs first, so whatever NetObserver does there still
            // happens. The assertion below requires the one-argument hook to have stored the same
            // text by this point.
            super.onHandleError(code, e);
            this.code = code;
            assertEquals(error, e);
        }
    }

    @Before
    public void server() {
        TestSupport.startServer();
    }

    @Test
    public void successDeliversData() {
        String email = TestSupport.signIn("observer" + System.nanoTime() + "@example.com");
        Recorder<UserInfoData> r = new Recorder<>();
        // The fields are read straight after subscribe, so this test relies on the reply being
        // delivered on the calling thread before subscribe returns.
        HttpClient.Companion.getInstance().getUserInfo().subscribe(r);
        assertEquals(email, r.data.getEmail());
        assertEquals("ok", r.msg);
        assertEquals(-1, r.code);
    }

    @Test
    public void serverErrorReachesOnHandleError() {
        Recorder<HelpCenterDetail> r = new Recorder<>();
        HttpClient.Companion.getInstance().getHelpCenterItemDestail("no-such-article").subscribe(r);
        // An unknown article id comes back as code 1 with the server's message. No data is
        // delivered and no screen is started, unlike code 10002 below.
        assertEquals(1, r.code);
        assertEquals("No such article", r.error);
        assertNull(r.data);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void serverErrorReachesACodeOnlyHandlerOnce() {
        // A list rather than a flag, so a second delivery of the same error would show up as an
        // extra entry.
        List<Integer> codes = new ArrayList<>();
        HttpClient.Companion.getInstance().getHelpCenterItemDestail("no-such-article").subscribe(new NetObserver<HelpCenterDetail>() {
            @Override protected void onHandleSuccess(HelpCenterDetail data) { }

            @Override protected void onHandleError(int code, String e) { codes.add(code); }
        });
        assertEquals(Collections.singletonList(1), codes);
    }

    @Test
    public void code10002OpensSignIn() {
        // There is no signIn here, because startServer cleared the login state. The refused
        // user-info call must carry 10002 and start NewLoginActivity from the application.
        Recorder<UserInfoData> r = new Recorder<>();
        HttpClient.Companion.getInstance().getUserInfo().subscribe(r);
        assertEquals(10002, r.code);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NewLoginActivity.class.getName(), next.getComponent().getClassName());
    }
}

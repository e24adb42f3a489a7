/*
 * Drives the account screens against the test server: the Me tab of NewMainActivity,
 * PersonalCenterActivity, and the screens and dialogs these open. Most tests first make a fresh
 * e-mail account through signedIn. They then click and type into real views, pumping the main
 * looper with waitFor until asynchronous replies have landed. Codes the server sends are read back
 * with ExchangeServer.lastCode, and one-time codes are made with ExchangeServer.totp. assertStatus
 * checks that the two verification switches, both cached user records and a fresh server fetch all
 * agree.
 */
package com.selvolio.chainup.ui.activity;

import static com.selvolio.chainup.TestSupport.comesBack;
import static com.selvolio.chainup.TestSupport.offline;
import static com.selvolio.chainup.TestSupport.signIn;
import static com.selvolio.chainup.TestSupport.startServer;
import static com.selvolio.chainup.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.selvolio.chainup.R;
import com.selvolio.chainup.bean.UserInfo;
import com.selvolio.chainup.manager.LoginManager;
import com.selvolio.chainup.net.HttpClient;
import com.selvolio.chainup.stub.ExchangeServer;
import com.selvolio.chainup.ui.dialog.MobileCertDialogFragment;
import com.selvolio.chainup.ui.dialog.RemindDialogFragment;
import com.selvolio.chainup.ui.newi.AboutActivity;
import com.selvolio.chainup.ui.newi.ChangeMobileOrEmailActivity;
import com.selvolio.chainup.ui.newi.InviteLinkActivity;
import com.selvolio.chainup.ui.newi.NewLoginActivity;
import com.selvolio.chainup.ui.newi.NoticeActivity;
import com.selvolio.chainup.ui.newi.VerifyActivity;
import com.selvolio.chainup.ui.newi.main1.NewMainActivity;
import com.selvolio.chainup.wedegit.gesture.GestureEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PersonalCenterTest {

    /** A new e-mail account signed in, with its record loaded as the sign-in screens load it. */
    public static String signedIn() {
        // Restarting the server also clears any earlier sign-in, so each call produces an
        // independent, newly signed-in user.
        startServer();
        // System.nanoTime in the address keeps registration from meeting an address already used
        // earlier in the same JVM.
        String email = signIn("me" + System.nanoTime() + "@test.io");
        // Caches the server's record through saveUserData; user() and assertStatus read it back
        // from LoginManager.
        LoginManager.getInstance().saveUserData(HttpClient.Companion.getInstance().getUserInfo().blockingFirst().getData());
        return email;
    }

    static UserInfo.User user() {
        return LoginManager.getInstance().getUser().getUser();
    }

    /**
     * Takes the next started intent off the shadow's queue, so each call consumes one launch. With
     * nothing launched it fails on the null intent.
     */
    static String started(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * A dialog fragment is added through a fragment transaction, so the tag is polled on the main
     * looper before the dialog is read.
     */
    static Dialog dialog(FragmentActivity activity, String tag) throws Exception {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Sets the text directly on the field, which runs its text watchers but sends no key events.
     */
    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    @Test
    public void meTabOffersSignInThenOpensEachAccountScreen() throws Exception {
        startServer();
        ActivityController<NewMainActivity> controller = Robolectric.buildActivity(NewMainActivity.class).setup();
        NewMainActivity main = controller.get();
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation_bar_container)).setCurrentItem(3);
        // Bottom item 3 is the account tab; its fragment view exists only once the looper has run
        // the tab switch.
        waitFor(() -> main.getAccountFragment().getView() != null);
        View tab = main.getAccountFragment().getView();
        // Signed out, the account rows are hidden and the login button is the way in.
        assertEquals(View.GONE, tab.findViewById(R.id.ll_account_rows).getVisibility());
        tab.findViewById(R.id.btn_login).performClick();
        assertEquals(NewLoginActivity.class.getName(), started(main));

        // Signing in after the tab exists, then pausing and resuming, checks that the tab rebuilds
        // itself from LoginManager on resume.
        signedIn();
        controller.pause().resume();
        assertEquals(View.GONE, tab.findViewById(R.id.btn_login).getVisibility());
        assertEquals(user().getUsername(), ((TextView) tab.findViewById(R.id.tv_nickname)).getText().toString());
        // rows and screens are parallel arrays, so the row at index i must start the screen at the
        // same index.
        int[] rows = {R.id.tv_personal_center, R.id.tv_verify, R.id.tv_bind, R.id.tv_change, R.id.tv_invite, R.id.tv_notice, R.id.tv_about};
        Class<?>[] screens = {PersonalCenterActivity.class, VerifyActivity.class, com.selvolio.chainup.ui.newi.BindPhoneOrEmailActivity.class,
                ChangeMobileOrEmailActivity.class, InviteLinkActivity.class, NoticeActivity.class, AboutActivity.class};
        for (int i = 0; i < rows.length; i++) {
            tab.findViewById(rows[i]).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            if (rows[i] == R.id.tv_bind) assertEquals(0, next.getIntExtra("bind_type", -1));   // no phone yet: bind one
            if (rows[i] == R.id.tv_change) assertEquals(1, next.getIntExtra("type", -1));      // e-mail account: change it
        }
    }

    @Test
    public void personalCentreShowsUserRenamesAndSignsOut() throws Exception {
        String email = signedIn();
        ActivityController<PersonalCenterActivity> controller = Robolectric.buildActivity(PersonalCenterActivity.class).setup();
        PersonalCenterActivity centre = controller.get();
        // A fresh e-mail account shows no bound phone, is not certified, and shows its own address
        // in the e-mail row.
        assertEquals(user().getUsername(), centre.<TextView>findViewById(R.id.tv_name).getText().toString());
        assertEquals(user().getInvite_code(), centre.<TextView>findViewById(R.id.tv_invite_code).getText().toString());
        assertEquals(centre.getString(R.string.not_bound), centre.<TextView>findViewById(R.id.tv_mobile).getText().toString());
        assertEquals(email, centre.<TextView>findViewById(R.id.tv_email).getText().toString());
        assertEquals(centre.getString(R.string.not_certified), centre.<TextView>findViewById(R.id.tv_certificate_type).getText().toString());
        assertEquals(View.GONE, centre.findViewById(R.id.ll_pass_time).getVisibility());   // no asset password yet

        // All five rows are checked through the same type extra. A -1 in types means the screen is
        // started without that extra, since -1 is the default passed to getIntExtra.
        int[] rows = {R.id.ll_phone, R.id.ll_email, R.id.ll_login_pass, R.id.ll_funding_pass, R.id.ll_pass_time};
        Class<?>[] screens = {BindPhoneOrEmailActivity.class, BindPhoneOrEmailActivity.class, ChangeLoginPassActivity.class,
                ChangeLoginPassActivity.class, AssetsPassSettingActivity.class};
        int[] types = {0, 4, 0, 1, -1};   // bind phone, verify e-mail, login password, set asset password
        for (int i = 0; i < rows.length; i++) {
            centre.findViewById(rows[i]).performClick();
            Intent next = shadowOf(centre).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(types[i], next.getIntExtra("type", -1));
        }
        centre.findViewById(R.id.ll_certificate_type).performClick();
        // Certification shows a RemindDialogFragment under an empty tag instead of starting a
        // screen, so it is polled rather than read from the started queue.
        waitFor(() -> centre.getSupportFragmentManager().findFragmentByTag("") instanceof RemindDialogFragment);

        centre.findViewById(R.id.ll_name).performClick();
        // The started intent is replayed into a real ChangeNameActivity, so the save runs through
        // its menu handler and reaches the server.
        ChangeNameActivity rename = Robolectric.buildActivity(ChangeNameActivity.class, shadowOf(centre).getNextStartedActivity()).setup().get();
        type(rename.getWindow().getDecorView(), R.id.et_name, "Satoshi");
        shadowOf(rename).clickMenuItem(R.id.menu_save);
        // The screen finishes once the save is done. The record is then fetched from the server
        // and cached again, so user() reflects the server's copy.
        waitFor(rename::isFinishing);
        LoginManager.getInstance().saveUserData(HttpClient.Companion.getInstance().getUserInfo().blockingFirst().getData());
        assertEquals("Satoshi", user().getUsername());
        // Pause and resume make the centre redraw the name from the cached record.
        controller.pause().resume();
        assertEquals("Satoshi", centre.<TextView>findViewById(R.id.tv_name).getText().toString());

        // Signing out must clear the login state at once and close the centre.
        centre.findViewById(R.id.btn_sign_out).performClick();
        assertFalse(LoginManager.getInstance().isLogined());
        assertTrue(centre.isFinishing());
    }

    @Test
    public void gestureSwitchChecksLoginPasswordThenSetsGesture() throws Exception {
        signedIn();
        PersonalCenterActivity centre = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
        // Turning the gesture switch on first asks for the login password in a dialog; only after
        // it is accepted is GestureEditActivity started.
        centre.findViewById(R.id.sth_gesture).performClick();
        Dialog login = dialog(centre, "LoginDialogFragment");
        type(login.getWindow().getDecorView(), R.id.et_pass, "pass1234");
        login.findViewById(R.id.btn_login).performClick();
        // peek leaves the intent queued for started() to consume.
        waitFor(() -> shadowOf(centre).peekNextStartedActivity() != null);
        assertEquals(GestureEditActivity.class.getName(), started(centre));
    }

    @Test
    public void googleAndSmsSwitchesChangeServerAndBothUserRecords() throws Exception {
        signedIn();
        HttpClient http = HttpClient.Companion.getInstance();
        // The remainder adds up to seven digits, so each run binds a different number. For
        // example, a remainder of 6789012 gives 13806789012.
        String mobile = "1380" + (System.nanoTime() % 10_000_000);
        // Binding directly through HttpClient, before the screen is built, gives the account a
        // phone. Turning SMS verification off later sends its code there.
        http.sendMobileVerifyCode("86", mobile, 2).blockingFirst();
        assertTrue(http.bindMobile("86", mobile, ExchangeServer.lastCode(mobile), "").blockingFirst().isSuccess());
        LoginManager.getInstance().saveUserData(http.getUserInfo().blockingFirst().getData());
        ActivityController<PersonalCenterActivity> controller = Robolectric.buildActivity(PersonalCenterActivity.class).setup();
        PersonalCenterActivity centre = controller.get();
        centre.findViewById(R.id.sth_mobile_certification).performClick();   // SMS off needs Google on: refused
        // With no dialog under that tag, the refusal came before any dialog was shown;
        // assertStatus confirms nothing changed anywhere.
        assertNull(centre.getSupportFragmentManager().findFragmentByTag("mobileDialogFragment"));
        assertStatus(centre, 0, 1);

        // Google on: the binding screen shows the secret and its QR, and binds with the current code.
        centre.findViewById(R.id.sth_google_certification).performClick();
        // The binding screen loads its secret from the server, so the code text is polled before
        // being read.
        BindGoogleCodeActivity bind = Robolectric.buildActivity(BindGoogleCodeActivity.class, shadowOf(centre).getNextStartedActivity()).setup().get();
        waitFor(() -> bind.<TextView>findViewById(R.id.tv_google_code).length() > 0);
        String secret = bind.<TextView>findViewById(R.id.tv_google_code).getText().toString();
        assertNotNull(bind.<ImageView>findViewById(R.id.iv_google_code).getDrawable());
        type(bind.getWindow().getDecorView(), R.id.et_login_pass, "pass1234");
        // totp turns the shown secret into the current one-time code, as an authenticator app
        // would.
        type(bind.getWindow().getDecorView(), R.id.et_google_code, ExchangeServer.totp(secret));
        bind.findViewById(R.id.btn_confirm).performClick();
        waitFor(bind::isFinishing);
        // The centre picks up the new status only on resume.
        controller.pause().resume();
        assertStatus(centre, 1, 1);

        // SMS off: the dialog sends a code to the bound phone and asks for it with the Google code.
        centre.findViewById(R.id.sth_mobile_certification).performClick();
        Dialog sms = dialog(centre, "mobileDialogFragment");
        // The send link asks the server for an SMS code to the bound phone. lastCode stays null
        // until the server has issued one.
        sms.findViewById(R.id.tv_code_mobile).performClick();
        waitFor(() -> ExchangeServer.lastCode(mobile) != null);
        type(sms.getWindow().getDecorView(), R.id.et_code_mobile, ExchangeServer.lastCode(mobile));
        type(sms.getWindow().getDecorView(), R.id.et_google, ExchangeServer.totp(secret));
        sms.findViewById(R.id.btn_confirm).performClick();
        // The confirm reply is handled asynchronously, so the cached status is polled before the
        // switches are checked.
        waitFor(() -> user().getMobile_authenticator_status() == 0);
        assertStatus(centre, 1, 0);
        centre.findViewById(R.id.sth_google_certification).performClick();   // Google off needs SMS on: refused
        assertNull(centre.getSupportFragmentManager().findFragmentByTag("GoogleDialogFragment"));
        assertStatus(centre, 1, 0);

        // SMS on again: straight to the server.
        centre.findViewById(R.id.sth_mobile_certification).performClick();
        // Turning SMS back on opens no dialog; the status flips once the server has replied.
        waitFor(() -> user().getMobile_authenticator_status() == 1);
        assertStatus(centre, 1, 1);

        // Google off: login password and Google code.
        centre.findViewById(R.id.sth_google_certification).performClick();
        Dialog google = dialog(centre, "GoogleDialogFragment");
        type(google.getWindow().getDecorView(), R.id.et_pass, "pass1234");
        type(google.getWindow().getDecorView(), R.id.et_google, ExchangeServer.totp(secret));
        google.findViewById(R.id.btn_confirm).performClick();
        // Turning the authenticator off needs both the login password and a current one-time code.
        waitFor(() -> user().getGoogle_authenticator_status() == 0);
        assertStatus(centre, 0, 1);
    }

    @Test
    public void smsDialogLetsTheCodeBeRequestedAgainAfterARefusal() throws Exception {
        signedIn();   // an e-mail account: the stand-in has no phone to send to
        PersonalCenterActivity centre = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
        // The dialog is shown directly, so the send link is tried on an account that has no phone.
        new MobileCertDialogFragment().show(centre.getSupportFragmentManager(), "mobileDialogFragment");
        View send = dialog(centre, "mobileDialogFragment").findViewById(R.id.tv_code_mobile);
        send.performClick();
        // The send is refused, and the second wait requires the send link to become clickable
        // again, so a refusal must not leave it locked.
        waitFor(() -> "Enter a phone number or e-mail address".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(send::isClickable);
    }

    /** The switches, the older screens' UserInfo, the verification dialogs' UserInfoData and the server agree. */
    private static void assertStatus(PersonalCenterActivity centre, int google, int sms) {
        // Statuses are 0 or 1. The switches are compared as checked or unchecked, and both cached
        // records and the server's record as numbers.
        assertEquals(google == 1, centre.<android.widget.Switch>findViewById(R.id.sth_google_certification).isChecked());
        assertEquals(sms == 1, centre.<android.widget.Switch>findViewById(R.id.sth_mobile_certification).isChecked());
        assertEquals(google, user().getGoogle_authenticator_status());
        assertEquals(sms, user().getMobile_authenticator_status());
        assertEquals(google, LoginManager.getInstance().getUserInfoData().getGoogleStatus());
        assertEquals(sms, LoginManager.getInstance().getUserInfoData().isOpenMobileCheck());
        // A fresh fetch rather than the cache, so a status changed only on the device fails here.
        com.selvolio.chainup.bean.UserInfoData server = HttpClient.Companion.getInstance().getUserInfo().blockingFirst().getData();
        assertEquals(google, server.getGoogleStatus());
        assertEquals(sms, server.isOpenMobileCheck());
    }

    @Test
    public void olderBindScreenSavesTheAreaCodeOfTheBoundPhone() throws Exception {
        signedIn();
        PersonalCenterActivity centre = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
        centre.findViewById(R.id.ll_phone).performClick();
        // The phone row of a phone-less account starts BindPhoneOrEmailActivity with type 0, as
        // the earlier test showed; that intent is replayed into a real instance.
        BindPhoneOrEmailActivity bind = Robolectric.buildActivity(BindPhoneOrEmailActivity.class, shadowOf(centre).getNextStartedActivity()).setup().get();
        View screen = bind.getWindow().getDecorView();
        String mobile = "1390" + (System.nanoTime() % 10_000_000);
        type(screen, R.id.et_one, mobile);
        // No area is picked on screen, so the saved area code comes from the area row's initial
        // value.
        bind.findViewById(R.id.tv_code_phone).performClick();
        waitFor(() -> ExchangeServer.lastCode(mobile) != null);
        type(screen, R.id.et_code_phone, ExchangeServer.lastCode(mobile));
        bind.findViewById(R.id.btn_confirm).performClick();
        waitFor(bind::isFinishing);
        assertEquals(mobile, user().getMobile());
        assertEquals("86", user().getCountrycode());   // the area row shows "China(+86)"
    }

    @Test
    public void olderCodeButtonsComeBackAfterARefusalOrANetworkError() throws Exception {
        signedIn();   // an e-mail account without a phone, on the new e-mail step (type 5) after verifying its e-mail
        Intent rebindEmail = new Intent(RuntimeEnvironment.getApplication(), BindPhoneOrEmailActivity.class).putExtra("type", 5);
        BindPhoneOrEmailActivity rebind = Robolectric.buildActivity(BindPhoneOrEmailActivity.class, rebindEmail).setup().get();
        // With the address field still empty, the request is refused. comesBack then waits until
        // the button is clickable again and the refusal toast is shown.
        comesBack(rebind.findViewById(R.id.tv_code_phone), "Enter a phone number or e-mail address");

        HttpClient http = HttpClient.Companion.getInstance();
        String mobile = "1391" + (System.nanoTime() % 10_000_000);
        // A phone is bound and the record cached before AssetsPassSettingActivity is built, so
        // that screen starts from an account that has a phone.
        http.sendMobileVerifyCode("86", mobile, 2).blockingFirst();
        assertTrue(http.bindMobile("86", mobile, ExchangeServer.lastCode(mobile), "").blockingFirst().isSuccess());
        LoginManager.getInstance().saveUserData(http.getUserInfo().blockingFirst().getData());
        AssetsPassSettingActivity assets = Robolectric.buildActivity(AssetsPassSettingActivity.class).setup().get();
        // A fresh address fills the field, so the e-mail code request goes out and can fail only
        // on the network.
        type(rebind.getWindow().getDecorView(), R.id.et_one, "new" + System.nanoTime() + "@test.io");
        String error = rebind.getString(R.string.warn_net_exception);
        // offline points HttpClient's api at a closed local port. try-with-resources puts the
        // original back even if an assertion fails, so later tests still reach the server.
        try (AutoCloseable down = offline()) {
            // Each code button must come back clickable, with the app's network-error message as
            // the latest toast.
            comesBack(assets.findViewById(R.id.tv_phone_code), error);
            comesBack(rebind.findViewById(R.id.tv_code_phone), error);
            comesBack(rebind.findViewById(R.id.tv_code_email), error);
        }
    }
}

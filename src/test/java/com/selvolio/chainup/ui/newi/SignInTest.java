/*
 * Drives the login, registration, password-recovery and area-picker screens through Robolectric,
 * reading each verification code back with ExchangeServer.lastCode. Helpers create accounts
 * directly over HttpClient (account) and fill compound or plain fields by id (type). The code
 * helper presses a send button and waits for a code that is new, and answerDialog answers the
 * second-factor dialog tagged "test". Screens are chained as in the app: each next activity is
 * built from the intent the previous one started, and picker results are fed back with
 * receiveResult. Random phones and addresses keep the tests' accounts apart.
 */
package com.selvolio.chainup.ui.newi;

import static com.selvolio.chainup.TestSupport.comesBack;
import static com.selvolio.chainup.TestSupport.laidOut;
import static com.selvolio.chainup.TestSupport.offline;
import static com.selvolio.chainup.TestSupport.shows;
import static com.selvolio.chainup.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selvolio.chainup.R;
import com.selvolio.chainup.TestSupport;
import com.selvolio.chainup.manager.LoginManager;
import com.selvolio.chainup.net.HttpClient;
import com.selvolio.chainup.stub.ExchangeServer;
import com.selvolio.chainup.ui.activity.ChooseAreaActivity;
import com.selvolio.chainup.ui.activity.LoginActivity;
import com.selvolio.chainup.ui.activity.RegisterActivity;
import com.selvolio.chainup.ui.activity.WebViewActivity;
import com.selvolio.chainup.ui.dialog.ComDialog;

import org.junit.Before;
import org.junit.Test;
import org.greenrobot.eventbus.EventBus;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Objects;
import java.util.Random;

/** Sign-in screens against the stand-in: log in, register, recover the password, pick the area. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * One password for every account the helpers create; the tests type it back at login.
     */
    private static final String PWD = "pass1234";
    /**
     * Unseeded, so each run draws new numbers and addresses.
     */
    private static final Random RND = new Random();

    @Before
    public void server() {
        // Runs before every test, so each test starts by calling startServer before any screen is
        // built.
        TestSupport.startServer();
    }

    /**
     * nextInt(899_999_999) gives 0 to 899_999_998, so the suffix always has nine digits
     * (100_000_000 to 999_999_998) and the number has eleven, e.g. "13100000000".
     */
    private static String newPhone() { return "13" + (100_000_000 + RND.nextInt(899_999_999)); }

    private static String newEmail() { return "u" + RND.nextInt(1_000_000_000) + "@mail.test"; }

    /** A phone (country given) or e-mail account made straight through HttpClient. */
    private static String account(String country, boolean phone) {
        // Registers without going through any screen, so tests that start at login already have an
        // account to log in with.
        HttpClient http = HttpClient.Companion.getInstance();
        String a = phone ? newPhone() : newEmail();
        // The country is used only on the phone path, which is why e-mail callers pass "".
        if (phone) http.sendMobileVerifyCode(country, a, 1).blockingFirst();
        else http.sendEmailVerifyCode(a, 1).blockingFirst();
        // Read only after the send has returned, so the code is the one just issued for this
        // account.
        String code = ExchangeServer.lastCode(a);
        // The test stops here if registration is refused.
        assertTrue((phone ? http.regMobile(country, a, PWD, code) : http.regEmail(a, PWD, code)).blockingFirst().isSuccess());
        return a;
    }

    /**
     * The two compound views are filled through their inner EditText; any other view is cast to
     * TextView, and a view of another kind throws ClassCastException.
     */
    private static void type(Activity a, int id, String text) {
        View v = a.findViewById(id);
        if (v instanceof ComItemView) ((ComItemView) v).getEtInput().setText(text);
        else if (v instanceof ComGetCodeView) ((ComGetCodeView) v).getEtCode().setText(text);
        else ((TextView) v).setText(text);
    }

    /** Presses send and waits for a new code to the account; with no button, waits for the code the screen sent itself. */
    private static String code(View send, String account) throws Exception {
        // The previous code is captured before the click so the wait can tell a fresh code from
        // one left by an earlier send; with no button, old is null and any code counts.
        String old = send == null ? null : ExchangeServer.lastCode(account);
        if (send != null) send.performClick();
        // Needs a code that is both present and different from the old one.
        waitFor(() -> ExchangeServer.lastCode(account) != null && !Objects.equals(old, ExchangeServer.lastCode(account)));
        return ExchangeServer.lastCode(account);
    }

    /** The second-factor dialog: optionally presses its send button, types the code (or the one given) and confirms. */
    private static void answerDialog(FragmentActivity a, String account, boolean pressSend, String given) throws Exception {
        // The dialog fragment's Dialog is created after the fragment is added, so both the
        // fragment and its Dialog are polled before use.
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("test") != null
                && ((ComDialog) a.getSupportFragmentManager().findFragmentByTag("test")).getDialog() != null);
        ComDialog d = (ComDialog) a.getSupportFragmentManager().findFragmentByTag("test");
        ComGetCodeView v = d.getDialog().findViewById(R.id.v_smsCode);
        // A given code wins; otherwise pressSend decides whether the button is pressed or the code
        // the screen sent is awaited.
        String c = given != null ? given : pressSend ? code(v.getBtnSendCode(), account) : code(null, account);
        v.getEtCode().setText(c);
        d.getDialog().findViewById(R.id.btn_confirm).performClick();
    }

    /**
     * Login finishes asynchronously, so user info is awaited before the finishing and result
     * checks.
     */
    private static void assertSignedIn(Activity screen, String mobile, String email) throws Exception {
        waitFor(() -> LoginManager.getInstance().getUserInfoData() != null);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(LoginManager.getInstance().isLogined());
        // Callers pass "" for the contact the account lacks, so both fields are checked exactly.
        assertEquals(mobile, LoginManager.getInstance().getUserInfoData().getMobileNumber());
        assertEquals(email, LoginManager.getInstance().getUserInfoData().getEmail());
    }

    /** Taps the screen's area row and picks the row at index in the picker it started. */
    static ChooseAreaActivity pickArea(Activity from, int rowId, int index) {
        from.findViewById(rowId).performClick();
        // The picker is built from the intent the row tap started.
        ChooseAreaActivity picker = Robolectric.buildActivity(ChooseAreaActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        // Laid out first, or findViewHolderForAdapterPosition finds no holder.
        RecyclerView rv = laidOut(picker.findViewById(R.id.rv_area));
        rv.findViewHolderForAdapterPosition(index).itemView.performClick();
        return picker;
    }

    @Test
    public void logInByPhoneAnswersTheSmsSecondFactor() throws Exception {
        // A phone account under area 86 is registered directly, so only the login flow is under
        // test.
        String phone = account("86", true);
        NewLoginActivity login = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
        type(login, R.id.cv_phone, phone);
        type(login, R.id.cv_pwd, PWD);
        login.findViewById(R.id.btn_login).performClick();
        answerDialog(login, phone, false, null);   // type 2: the screen has the SMS sent itself
        // A phone-only account is expected to report an empty e-mail.
        assertSignedIn(login, phone, "");
    }

    @Test
    public void logInByEmailAnswersTheEmailSecondFactor() throws Exception {
        String email = account("", false);
        NewEmailLoginActivity login = Robolectric.buildActivity(NewEmailLoginActivity.class).setup().get();
        type(login, R.id.cv_email, email);
        type(login, R.id.cv_pwd, PWD);
        login.findViewById(R.id.btn_login).performClick();
        // This dialog sends its code only when the button is pressed, so pressSend is true.
        answerDialog(login, email, true, null);
        assertSignedIn(login, "", email);
    }

    @Test
    public void olderLoginEndsOkByPhoneAndByEmail() throws Exception {
        // Both accounts are created before the loop; round 0 logs in by phone, round 1 by e-mail.
        String[] accounts = {account("86", true), account("", false)};
        for (int i = 0; i < 2; i++) {
            TestSupport.startServer();
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            // Switches this older screen to e-mail login in the second round.
            if (i == 1) login.findViewById(R.id.tv_login_type).performClick();
            type(login, R.id.et_account, accounts[i]);
            type(login, R.id.et_pass, PWD);
            login.findViewById(R.id.btn_login).performClick();
            // No second-factor dialog is answered, so this screen is expected to finish on its own
            // after the password.
            waitFor(login::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
            assertTrue(LoginManager.getInstance().isLogined());
        }
    }

    @Test
    public void registerByPhoneAndByEmail() throws Exception {
        NewRegisterActivity byPhone = Robolectric.buildActivity(NewRegisterActivity.class).setup().get();
        // The terms load asynchronously; tapping before they arrive would have no URL to open.
        waitFor(() -> !byPhone.getTermsBeans().isEmpty());
        byPhone.findViewById(R.id.tv_service_term).performClick();
        Intent terms = shadowOf(byPhone).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());
        // The web screen gets the first terms entry's URL under "url".
        assertEquals(byPhone.getTermsBeans().get(0).getUrl(), terms.getStringExtra("url"));
        String phone = newPhone();
        type(byPhone, R.id.cv_phone, phone);
        // The phone is typed first because the send button sends to the number in the field; code
        // then waits for that number's new code.
        type(byPhone, R.id.cv_verification_code, code(((ComGetCodeView) byPhone.findViewById(R.id.cv_verification_code)).getBtnSendCode(), phone));
        type(byPhone, R.id.cv_pwd, PWD);
        type(byPhone, R.id.cv_confirm_pwd, PWD);
        byPhone.findViewById(R.id.btn_register).performClick();
        // Finishing is the only sign on screen; the logins at the end prove both accounts exist.
        waitFor(byPhone::isFinishing);

        EmailRegisterActivity byEmail = Robolectric.buildActivity(EmailRegisterActivity.class).setup().get();
        String email = newEmail();
        type(byEmail, R.id.cv_email, email);
        type(byEmail, R.id.cv_verification_code, code(((ComGetCodeView) byEmail.findViewById(R.id.cv_verification_code)).getBtnSendCode(), email));
        type(byEmail, R.id.cv_pwd, PWD);
        type(byEmail, R.id.cv_confirm_pwd, PWD);
        byEmail.findViewById(R.id.btn_register).performClick();
        waitFor(byEmail::isFinishing);

        HttpClient http = HttpClient.Companion.getInstance();
        // Logging in under area 86 shows the new screen registered the phone under that area
        // without the picker being used.
        assertTrue(http.login("86", phone, PWD).blockingFirst().isSuccess());
        assertTrue(http.loginByEmail(email, PWD).blockingFirst().isSuccess());
    }

    @Test
    public void olderRegisterScreenRegistersAndRecoversThePassword() throws Exception {
        HttpClient http = HttpClient.Companion.getInstance();
        String phone = newPhone(), email = newEmail();
        // Round 0 registers the phone, round 1 the e-mail, on the same older screen.
        for (int i = 0; i < 2; i++) {
            RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
            // Switches the form to e-mail before the account is typed.
            if (i == 1) reg.findViewById(R.id.tv_email_reg).performClick();
            String a = i == 0 ? phone : email;
            type(reg, R.id.et_account, a);
            type(reg, R.id.et_verify_code, code(reg.findViewById(i == 0 ? R.id.tv_send_mobile_code : R.id.tv_send_email_code), a));
            type(reg, R.id.et_pass, PWD);
            type(reg, R.id.et_confirm, PWD);
            ((CheckBox) reg.findViewById(R.id.cb_terms)).setChecked(true);
            reg.findViewById(R.id.btn_confirm).performClick();
            waitFor(reg::isFinishing);
            // A direct login proves the screen created the account.
            assertTrue((i == 0 ? http.login("86", a, PWD) : http.loginByEmail(a, PWD)).blockingFirst().isSuccess());
        }

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_forget_pass).performClick();
        // The forgot link opens RegisterActivity again, built from the intent the login screen
        // started.
        RegisterActivity forgot = Robolectric.buildActivity(RegisterActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        forgot.findViewById(R.id.tv_email_reg).performClick();
        type(forgot, R.id.et_account, email);
        type(forgot, R.id.et_verify_code, code(forgot.findViewById(R.id.tv_send_email_code), email));
        type(forgot, R.id.et_pass, "newpass99");
        type(forgot, R.id.et_confirm, "newpass99");
        forgot.findViewById(R.id.btn_confirm).performClick();
        waitFor(forgot::isFinishing);
        // Logging in with the new password proves the reset took effect.
        assertTrue(http.loginByEmail(email, "newpass99").blockingFirst().isSuccess());
    }

    @Test
    public void recoverThePasswordByPhoneAndByEmail() throws Exception {
        // The phone is registered under 65, so recovery only finds it after Singapore is picked.
        String phone = account("65", true), email = account("", false);
        NewLoginActivity login = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
        login.findViewById(R.id.tv_forget_pass).performClick();
        FindPwdByPhoneActivity phone1 = Robolectric.buildActivity(FindPwdByPhoneActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        pickArea(phone1, R.id.cv_area, 3);   // Singapore, +65
        type(phone1, R.id.cv_phone, phone);
        phone1.findViewById(R.id.btn_next).performClick();
        // Step one finishes and starts step two, whose intent is used next.
        waitFor(phone1::isFinishing);
        FindPwdByPhoneActivity phone2 = Robolectric.buildActivity(FindPwdByPhoneActivity.class, shadowOf(phone1).getNextStartedActivity()).setup().get();
        // Step two must carry the area picked in step one.
        assertEquals("+65", phone2.getAreaCode());
        type(phone2, R.id.cv_verification_code, code(null, phone));   // step two sends the SMS as it opens
        phone2.findViewById(R.id.btn_next).performClick();
        waitFor(phone2::isFinishing);
        // The success toast is the screen's visible result.
        assertEquals(phone2.getString(R.string.toast_find_pwd_suc), ShadowToast.getTextOfLatestToast());

        NewEmailLoginActivity emailLogin = Robolectric.buildActivity(NewEmailLoginActivity.class).setup().get();
        emailLogin.findViewById(R.id.tv_forget_pass).performClick();
        FindPwdByEmailActivity email1 = Robolectric.buildActivity(FindPwdByEmailActivity.class, shadowOf(emailLogin).getNextStartedActivity()).setup().get();
        type(email1, R.id.cv_email, email);
        email1.findViewById(R.id.btn_next).performClick();
        waitFor(email1::isFinishing);
        // Clears the phone round's success toast so the last assertion can only pass on the e-mail
        // round's own toast.
        ShadowToast.reset();
        FindPwdByEmailActivity email2 = Robolectric.buildActivity(FindPwdByEmailActivity.class, shadowOf(email1).getNextStartedActivity()).setup().get();
        type(email2, R.id.cv_verification_code, code(null, email));
        email2.findViewById(R.id.btn_next).performClick();
        waitFor(email2::isFinishing);
        assertEquals(email2.getString(R.string.toast_find_pwd_suc), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void areaPickerPostsTheAreaAndReturnsIt() throws Exception {
        NewRegisterActivity reg = Robolectric.buildActivity(NewRegisterActivity.class).setup().get();
        ChooseAreaActivity picker = pickArea(reg, R.id.cv_area, 3);   // Singapore, +65
        // The picker closes itself as soon as a row is tapped.
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("+65", result.getStringExtra("countryCode"));
        assertEquals("Singapore", result.getStringExtra("area"));
        // the CountryInfo on EventBus reaches the form and the view that sends the SMS
        assertEquals("+65", reg.getAreaCode());
        String phone = newPhone();
        type(reg, R.id.cv_phone, phone);
        ComGetCodeView sms = reg.findViewById(R.id.cv_verification_code);
        code(sms.getBtnSendCode(), phone);
        // Reads the private field named "country" by reflection; renaming that field breaks this
        // check.
        assertEquals("+65", ReflectionHelpers.getField(sms, "country"));

        RegisterActivity old = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        old.findViewById(R.id.et_area).performClick();
        // The older screen opens the picker for a result under CHOOSE_COUNTRY_CODE.
        assertEquals(ChooseAreaActivity.CHOOSE_COUNTRY_CODE, shadowOf(old).getNextStartedActivityForResult().requestCode);
        // Feeds the picker's result intent back as the older screen's result.
        shadowOf(old).receiveResult(new Intent(old, ChooseAreaActivity.class), Activity.RESULT_OK, result);
        // The older screen shows the area as name then code in brackets, e.g. "Singapore(+65)".
        assertEquals("Singapore(+65)", ((TextView) old.findViewById(R.id.et_area)).getText().toString());
    }

    @Test
    public void codeButtonCountsDownAfterASendAndIsFreeAfterARefusal() throws Exception {
        NewRegisterActivity reg = Robolectric.buildActivity(NewRegisterActivity.class).setup().get();
        String phone = newPhone();
        type(reg, R.id.cv_phone, phone);
        TextView send = ((ComGetCodeView) reg.findViewById(R.id.cv_verification_code)).getBtnSendCode();
        code(send, phone);
        // The countdown text ends in "s", which shows the send went through.
        waitFor(() -> send.getText().toString().endsWith("s"));
        // Real time passes and the main looper is drained so pending timer ticks run; the button
        // must still be disabled afterwards.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(send.isEnabled());
        // A network-error toast would mean the send failed rather than counted down.
        assertFalse(reg.getString(R.string.warn_net_exception).equals(ShadowToast.getTextOfLatestToast()));

        EmailRegisterActivity byEmail = Robolectric.buildActivity(EmailRegisterActivity.class).setup().get();
        type(byEmail, R.id.cv_email, "not-an-address");
        TextView sendEmail = ((ComGetCodeView) byEmail.findViewById(R.id.cv_verification_code)).getBtnSendCode();
        sendEmail.performClick();
        // The malformed address is refused with a toast, which is awaited first.
        waitFor(() -> "Invalid e-mail address".equals(ShadowToast.getTextOfLatestToast()));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Invalid e-mail address", ShadowToast.getTextOfLatestToast());
        // After the refusal the button is enabled again and shows its original click_here text.
        assertTrue(sendEmail.isEnabled());
        assertEquals(byEmail.getString(R.string.click_here), sendEmail.getText().toString());
    }

    @Test
    public void screensWithTheAreaPickerLeaveTheEventBusWhenClosed() {
        // Each of these five screens registers with EventBus while open.
        for (Class<? extends Activity> type : Arrays.asList(NewLoginActivity.class, NewRegisterActivity.class,
                FindPwdByPhoneActivity.class, ChangeMobileOrEmailActivity.class, BindPhoneOrEmailActivity.class)) {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
            assertTrue(EventBus.getDefault().isRegistered(screen.get()));
            // Runs the full teardown; after destroy the screen must no longer be registered.
            screen.pause().stop().destroy();
            // The class name in the message tells which screen stayed registered.
            assertFalse(type.getSimpleName(), EventBus.getDefault().isRegistered(screen.get()));
        }
    }

    @Test
    public void wrongPasswordOrCodeIsRefusedAndShown() throws Exception {
        String phone = account("86", true);
        NewLoginActivity login = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
        // The root view is searched so the error text is found wherever the screen shows it.
        View screen = login.findViewById(R.id.v_container).getRootView();
        type(login, R.id.cv_phone, phone);
        type(login, R.id.cv_pwd, "wrong123");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> shows(screen, "Wrong password"));

        type(login, R.id.cv_pwd, PWD);
        login.findViewById(R.id.btn_login).performClick();
        // "0" is a code that no send issued, so the server refuses it.
        answerDialog(login, phone, false, "0");
        waitFor(() -> shows(screen, "Wrong or expired verification code"));
        // After both refusals the screen stays open and no one is logged in.
        assertFalse(login.isFinishing());
        assertFalse(LoginManager.getInstance().isLogined());
    }

    @Test
    public void olderRegisterCodeButtonsComeBackAfterANetworkError() throws Exception {
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        String error = reg.getString(R.string.warn_net_exception);
        // Try-with-resources closes the offline handle whether the loop ends or an assertion
        // throws.
        try (AutoCloseable down = offline()) {
            for (int i = 0; i < 2; i++) {
                if (i == 1) reg.findViewById(R.id.tv_email_reg).performClick();
                type(reg, R.id.et_account, i == 0 ? newPhone() : newEmail());
                // The loop runs once for the phone button and once for the e-mail button, each
                // checked with the network-error text.
                comesBack(reg.findViewById(i == 0 ? R.id.tv_send_mobile_code : R.id.tv_send_email_code), error);
            }
        }
    }
}

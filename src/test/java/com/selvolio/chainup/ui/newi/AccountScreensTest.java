/*
 * Covers account screens for a signed-in user against the server. The first test binds a phone,
 * checks that a changed area follows into the code views, and changes the e-mail with three codes.
 * The second runs identity verification: area choice, a switch of credential type, and photo
 * uploads. The third checks the invite-link and about screens. A plain Activity serves as host:
 * the intent it records is used to build each screen, and the helpers read the server's user
 * record, a TextView's text, and fill a code field.
 */
package com.selvolio.chainup.ui.newi;

import static com.selvolio.chainup.TestSupport.laidOut;
import static com.selvolio.chainup.TestSupport.shows;
import static com.selvolio.chainup.TestSupport.waitFor;
import static com.selvolio.chainup.ui.activity.PersonalCenterTest.signedIn;
import static com.selvolio.chainup.ui.newi.SignInTest.pickArea;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvolio.chainup.R;
import com.selvolio.chainup.bean.CountryInfo;
import com.selvolio.chainup.bean.UserInfoData;
import com.selvolio.chainup.manager.LoginManager;
import com.selvolio.chainup.net.HttpClient;
import com.selvolio.chainup.stub.ExchangeServer;
import com.selvolio.chainup.ui.activity.ChooseAreaActivity;
import com.selvolio.chainup.ui.adapter.AreaAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    private static UserInfoData server() {
        // blockingFirst waits for the first answer, so assertions compare against the server's
        // current record rather than the app's cached one.
        return HttpClient.Companion.getInstance().getUserInfo().blockingFirst().getData();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Asks the code view for its code, as the user does, and types the code the stand-in sent. */
    private static void code(Activity a, int id, String account) throws Exception {
        ComGetCodeView view = a.findViewById(id);
        view.getBtnSendCode().performClick();
        // Polled because a code for the account exists only once the send request has reached the
        // server.
        waitFor(() -> ExchangeServer.lastCode(account) != null);
        view.getEtCode().setText(ExchangeServer.lastCode(account));
    }

    @Test
    public void bindPhoneThenChangeEmailWithTheirCodes() throws Exception {
        String email = signedIn();
        // A bare activity only launches screens; Robolectric records each intent instead of
        // starting it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        BindPhoneOrEmailActivity.Companion.enter2(host, BindPhoneOrEmailActivity.CODE_BIND_MOBILE);
        BindPhoneOrEmailActivity bind = Robolectric.buildActivity(BindPhoneOrEmailActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // The nanoTime remainder adds at most seven digits after 1391, so each run uses a fresh
        // number.
        String mobile = "1391" + System.nanoTime() % 10_000_000;
        ((ComItemView) bind.findViewById(R.id.cv_account)).getEtInput().setText(mobile);
        pickArea(bind, R.id.cv_area, 3);   // Singapore, +65: the SMS goes to that area's number
        // The SMS-code view's country field must follow the picked area before any code is sent.
        assertEquals("+65", ReflectionHelpers.getField(bind.findViewById(R.id.cv_sms_code), "country"));
        code(bind, R.id.cv_sms_code, mobile);
        bind.findViewById(R.id.btn_confirm).performClick();
        // Waits for the screen to close, then checks that the server kept the number.
        waitFor(bind::isFinishing);
        assertEquals(mobile, server().getMobileNumber());

        ChangeMobileOrEmailActivity.Companion.start2change(host, ChangeMobileOrEmailActivity.CHANGE_MOBILE);
        ChangeMobileOrEmailActivity changeMobile = Robolectric.buildActivity(ChangeMobileOrEmailActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        pickArea(changeMobile, R.id.cv_area, 4);   // Japan, +81
        // For a mobile change the test goes only as far as the area: the new-code view's country
        // must follow the pick.
        assertEquals("+81", ReflectionHelpers.getField(changeMobile.findViewById(R.id.cv_new_code), "country"));

        // With a phone bound, changing the e-mail asks for the old address's, the new one's and the phone's codes.
        ChangeMobileOrEmailActivity.Companion.start2change(host, ChangeMobileOrEmailActivity.CHANGE_EMAIL);
        ChangeMobileOrEmailActivity change = Robolectric.buildActivity(ChangeMobileOrEmailActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // The change screen shows the signed-in address as the original account.
        assertEquals(email, text(change, R.id.tv_original_account));
        code(change, R.id.cv_original_code, email);
        // Prefixing keeps the new address unique as long as the signed-in one is.
        String newEmail = "new" + email;
        ((ComItemView) change.findViewById(R.id.cv_new_account)).getEtInput().setText(newEmail);
        code(change, R.id.cv_new_code, newEmail);
        // The phone's code is looked up for the number bound above, which is why the bind comes
        // first.
        code(change, R.id.cv_mobile_verify_code, mobile);
        change.findViewById(R.id.btn_next).performClick();
        waitFor(change::isFinishing);
        assertEquals(newEmail, server().getEmail());
    }

    @Test
    public void identityVerificationUploadsPhotosAndSubmits() throws Exception {
        signedIn();
        // A fresh account starts at auth level -1; after the submission below it must read 0.
        assertEquals(-1, LoginManager.getInstance().getUserInfoData().getAuthLevel());
        // Granted up front for the storage and camera paths that the photo slots use below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        VerifyActivity verify = Robolectric.buildActivity(VerifyActivity.class).setup().get();

        verify.findViewById(R.id.tv_select_area).performClick();
        ChooseAreaActivity choose = Robolectric.buildActivity(ChooseAreaActivity.class, shadowOf(verify).getNextStartedActivity()).setup().get();
        RecyclerView rv = laidOut(choose.findViewById(R.id.rv_area));
        CountryInfo area = ((AreaAdapter) rv.getAdapter()).getData().get(1);
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The screen stores the area as its number code followed by its dialing code.
        assertEquals(area.getNumberCode() + area.getDialingCode(), verify.getAreaInfo());

        ((TextView) verify.findViewById(R.id.et_firstName)).setText("Nakamoto");
        ((TextView) verify.findViewById(R.id.et_lastname)).setText("Satoshi");
        ((TextView) verify.findViewById(R.id.et_input_idCard)).setText("G1234567");
        int[] slots = {R.id.cvv_first, R.id.cvv_second, R.id.cvv_third};
        // Round 0 fills the three slots for the ID card. Round 1 switches to passport and checks
        // that submit is refused with the first-photo warning while the screen stays open. It then
        // fills all three slots again.
        for (int round = 0; round < 2; round++) {
            if (round == 1) {   // ID card photos, then a switch to passport: its photos are asked for
                verify.findViewById(R.id.tv_credentials_type).performClick();
                waitFor(() -> verify.getSupportFragmentManager().findFragmentByTag("dialog") != null);
                ((ViewGroup) ((DialogFragment) verify.getSupportFragmentManager().findFragmentByTag("dialog")).getView()).getChildAt(1).performClick();
                verify.findViewById(R.id.btn_submit).performClick();
                // The warning appears because the switch left the passport's first photo empty.
                waitFor(() -> shows(verify.getWindow().getDecorView(), verify.getString(R.string.warn_first_pic_empty)));
                assertFalse(verify.isFinishing());
            }
            for (int slot : slots) {
                verify.findViewById(slot).performClick();
                waitFor(() -> verify.getSupportFragmentManager().findFragmentByTag("dialog") != null);
                ViewGroup choices = (ViewGroup) ((DialogFragment) verify.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
                choices.getChildAt(2).performClick();   // title, gallery, camera, cancel
                // The camera is simulated: the recorded intent is answered with RESULT_OK and a
                // 40×30 bitmap under "data".
                Intent camera = shadowOf(verify).getNextStartedActivityForResult().intent;
                shadowOf(verify).receiveResult(camera, Activity.RESULT_OK,
                        new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
                if (round == 0 && slot == R.id.cvv_first) {   // the next slot tapped, and let be, while this photo uploads
                    verify.findViewById(R.id.cvv_second).performClick();
                    // Comparing views makes sure this is the new slot's dialog, not the first
                    // slot's dialog still held by the manager.
                    waitFor(() -> verify.getSupportFragmentManager().findFragmentByTag("dialog") != null
                            && ((DialogFragment) verify.getSupportFragmentManager().findFragmentByTag("dialog")).getView() != choices);
                    ((ViewGroup) ((DialogFragment) verify.getSupportFragmentManager().findFragmentByTag("dialog")).getView()).getChildAt(3).performClick();
                }
                // A slot counts as done when its image path is non-empty.
                waitFor(() -> !(slot == R.id.cvv_first ? verify.getFirstImgPath() : slot == R.id.cvv_second ? verify.getSecondImgPath() : verify.getThirdImgPath()).isEmpty());
            }
        }
        verify.findViewById(R.id.btn_submit).performClick();
        // Submitting must close the screen once the server has accepted the data.
        waitFor(verify::isFinishing);
        assertEquals(0, server().getAuthLevel());   // under review
        assertEquals(0, LoginManager.getInstance().getUserInfoData().getAuthLevel());
        // Besides the server, the cached user info and the user's auth record must both read 0.
        assertEquals(0, LoginManager.getInstance().getUser().getAuth().getLevel());
    }

    @Test
    public void inviteLinkShowsUrlAndQrAndCopies_aboutShowsVersionAndContact() throws Exception {
        signedIn();
        // The expected URL is read from the server, so the test does not rely on how the screen
        // builds it.
        String url = server().getInviteUrl();
        InviteLinkActivity invite = Robolectric.buildActivity(InviteLinkActivity.class).setup().get();
        // The address text is the invite_addr label followed by the URL.
        assertEquals(invite.getString(R.string.invite_addr) + url, text(invite, R.id.tv_address));
        assertNotNull(((ImageView) invite.findViewById(R.id.iv_address_qr_code)).getDrawable());
        invite.findViewById(R.id.btn_copy_address).performClick();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the bare URL on the clipboard, without the label.
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("1.0", text(about, R.id.tv_version));
        // The version is shown at once, while the contact number arrives later, hence the wait.
        waitFor(() -> text(about, R.id.tv_contact_phone).equals("+1 555 0100"));
    }
}

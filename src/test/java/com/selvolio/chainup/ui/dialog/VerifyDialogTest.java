/*
 * Checks that VerifyDialog.getInstance, when called for a later screen, shows a dialog carrying
 * the operation type of that later call. The first screen asks for type 13 and is destroyed; the
 * second asks for 14 and shows the dialog. The dialog's SMS-code view must hold 14 in its otype
 * field, which is read by reflection.
 */
package com.selvolio.chainup.ui.dialog;

import static com.selvolio.chainup.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.support.v4.app.DialogFragment;

import com.selvolio.chainup.R;
import com.selvolio.chainup.TestSupport;
import com.selvolio.chainup.ui.newi.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VerifyDialogTest {

    @Test
    public void laterScreenShowsTheDialogWithItsOwnOperationType() throws Exception {
        TestSupport.startServer();
        ActivityController<AboutActivity> first = Robolectric.buildActivity(AboutActivity.class).setup();
        // Built with 13 and never shown, so that a value left over from this call would be caught
        // by the check below.
        VerifyDialog.getInstance(first.get(), 13);
        // The first screen goes through its full teardown before the second is created, which is
        // what makes this a test of a later screen.
        first.pause().stop().destroy();
        AboutActivity second = Robolectric.buildActivity(AboutActivity.class).setup().get();
        VerifyDialog.getInstance(second, 14).showDialog();
        // The dialog fragment appears under the tag "TDialog" only after the fragment manager runs
        // its transaction, so it is polled for.
        waitFor(() -> second.getSupportFragmentManager().findFragmentByTag("TDialog") != null);
        DialogFragment shown = (DialogFragment) second.getSupportFragmentManager().findFragmentByTag("TDialog");
        assertEquals(14, (int) ReflectionHelpers.getField(shown.getView().findViewById(R.id.v_smsCode), "otype"));
    }
}

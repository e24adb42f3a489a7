/*
 * Opens the in-app browser with a page URL and a title, and checks three things in one pass. The
 * page's WebView must forbid mixed content. A download reported by the WebView must start another
 * activity whose data is the file's URL. A Back press with no page history must finish the
 * activity.
 */
package com.selvolio.chainup.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.selvolio.chainup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The in-app browser: page settings, a download link, Back. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    // nothing listens on port 1, so the download thread ends at once
    private static final String PAGE = "https://127.0.0.1:1/terms", FILE = "https://127.0.0.1:1/files/app.apk";

    @Test
    public void pageRefusesMixedContentDownloadsTheLinkAndBackCloses() {
        // The page and its title travel as extras keyed "url" and "titleStr".
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", PAGE).putExtra("titleStr", "Terms");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        WebView view = web.findViewById(R.id.web_view);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());

        // Robolectric's shadow exposes the download listener the activity registered, so a
        // download is simulated by calling it directly with the file URL, an APK MIME type and a
        // length of zero.
        shadowOf(view).getDownloadListener().onDownloadStart(FILE, "", "", "application/vnd.android.package-archive", 0);
        // The activity started for the download carries the file URL unchanged as its data string.
        assertEquals(FILE, shadowOf(web).getNextStartedActivity().getDataString());

        // A full press, DOWN then UP, is sent so the check holds whichever half the activity
        // reacts to.
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));   // no page history
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(web.isFinishing());
    }
}

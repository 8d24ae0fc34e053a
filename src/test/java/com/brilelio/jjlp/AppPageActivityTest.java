/*
 * Robolectric tests that click through the app and check which AppPageActivity page opens: the
 * splash consent dialog's legal links, the profile tab's settings, feedback and about entries, and
 * the about page's items. follow takes the intent an activity last started, checks that it targets
 * AppPageActivity and builds that page. pageOf and legalTitle then identify the page by its
 * fragment class or its title text. The last test drives the legal page's WebViewClient with fake
 * requests from request to check the failure page and its browser link.
 */
package com.brilelio.jjlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppPageActivityTest {

    /**
     * Each call consumes the source's next started intent, so every call must follow exactly one
     * click that started a page, in the same order.
     */
    private static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(AppPageActivity.class.getName(), next.getComponent().getClassName());
        // The new page is built from the very intent that was started, so its extras choose the
        // page; idling lets fragment transactions and the WebView load finish.
        Activity page = Robolectric.buildActivity(AppPageActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    private static Class<?> pageOf(Activity page) {
        // The page's fragment lives in app_page_container; if none is there, getClass throws a
        // NullPointerException.
        Fragment fragment = ((FragmentActivity) page).getSupportFragmentManager()
                .findFragmentById(R.id.app_page_container);
        return fragment.getClass();
    }

    private static String legalTitle(Activity page) {
        return ((TextView) page.findViewById(R.id.tv_legal_title)).getText().toString();
    }

    /** A main-frame request for the url, as the WebView hands its client. */
    private static WebResourceRequest request(String url) {
        // Only getUrl varies: each request is a main-frame GET with a user gesture, no redirect
        // and no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void consentDialogOpensLegalPagesBeforeConsent() throws Exception {
        // No consent is granted in this test, so the splash shows the consent dialog.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog consent = ShadowDialog.getLatestDialog();
        // The agreement link opens a page while the dialog stays up, so the decline button is
        // still clickable afterwards.
        consent.findViewById(R.id.btn_consent_agreement).performClick();
        Activity agreement = follow(splash);
        assertEquals("用户协议", legalTitle(agreement));
        // The WebView reads its file:///android_asset/ URL from the app's packaged assets.
        WebView web = agreement.findViewById(R.id.web_legal_content);
        String path = Uri.parse(shadowOf(web).getLastLoadedUrl()).getPath();
        try (InputStream in = agreement.getAssets().open(path.substring("/android_asset/".length()))) {
            // Reads the whole asset as UTF-8 and checks the agreement heading, so the loaded file
            // is the right document.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h2>用户协议"));
        }
        // Declining finishes the splash and leaves consent unset.
        consent.findViewById(R.id.btn_consent_decline).performClick();
        assertTrue(splash.isFinishing());
        assertFalse(AnalyticsConsentManager.hasConsent(splash));
    }

    @Test
    public void profileSettingsAndAboutOpenTheirPages() {
        // Granting consent first keeps MainActivity from showing the consent dialog.
        AnalyticsConsentManager.grantConsentAndInitialize(RuntimeEnvironment.getApplication());
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_profile);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.item_settings).performClick();
        Activity settings = follow(main);
        assertEquals(SettingsFragment.class, pageOf(settings));
        // The settings page stays open; each row click below is followed by follow(settings).
        settings.findViewById(R.id.row_voice).performClick();
        assertEquals(VoiceSettingsFragment.class, pageOf(follow(settings)));
        settings.findViewById(R.id.row_licenses).performClick();
        Activity licenses = follow(settings);
        assertEquals(LicensesFragment.class, pageOf(licenses));
        LinearLayout cards = licenses.findViewById(R.id.container_licenses);
        // Exactly one card view per license in OpenSourceLicense.all().
        assertEquals(OpenSourceLicense.all().size(), cards.getChildCount());
        // MainActivity is still alive, so its next started intent is the feedback page.
        main.findViewById(R.id.item_feedback).performClick();
        assertEquals(FeedbackFragment.class, pageOf(follow(main)));

        main.findViewById(R.id.item_about).performClick();
        Activity about = follow(main);
        about.findViewById(R.id.item_about_privacy).performClick();
        assertEquals("隐私政策", legalTitle(follow(about)));
        about.findViewById(R.id.item_about_terms).performClick();
        assertEquals("用户协议", legalTitle(follow(about)));
        about.findViewById(R.id.item_about_feedback).performClick();
        assertEquals(FeedbackFragment.class, pageOf(follow(about)));
        about.findViewById(R.id.item_about_error_log).performClick();
        assertEquals(ErrorLogFragment.class, pageOf(follow(about)));

        // Revoking from the about page clears consent and finishes that page.
        about.findViewById(R.id.item_about_revoke).performClick();
        assertFalse(AnalyticsConsentManager.hasConsent(about));
        assertTrue(about.isFinishing());
    }

    @Test
    public void failurePageLinkOpensTheDocumentInTheBrowser() {
        // createLegalIntent opens the privacy page directly, without clicking through the app.
        Intent privacy = AppPageActivity.createLegalIntent(RuntimeEnvironment.getApplication(),
                LegalDocumentFragment.DOCUMENT_PRIVACY);
        Activity page = Robolectric.buildActivity(AppPageActivity.class, privacy).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = page.findViewById(R.id.web_legal_content);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The URL the page last loaded is the policy itself, used both as the request and as the
        // expected link.
        String url = shadowOf(web).getLastLoadedUrl();
        // A link on the policy's own host stays in the page.
        assertFalse(client.shouldOverrideUrlLoading(web, request(url)));

        // The error argument is null; the client handles the failure without it.
        client.onReceivedError(web, request(url), null);
        // After the error the client shows a failure page through loadDataWithBaseURL that links
        // back to the policy URL.
        String failure = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(failure.contains("<a href=\"" + url + "\">"));
        // Once the load has failed, the same URL is no longer loaded in the page; it is handed to
        // the browser as an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(web, request(url)));
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
    }
}

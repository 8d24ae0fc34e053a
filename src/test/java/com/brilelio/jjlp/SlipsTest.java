package com.brilelio.jjlp;

import static com.brilelio.jjlp.TestViews.findByText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

/** The slips of issue 10, each through the code that shows its result. */
@RunWith(RobolectricTestRunner.class)
public class SlipsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void uncaughtCrashIsLoggedUnderTheTagTheLogColours() {
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        ErrorLogManager.ErrorLog log = new ErrorLogManager(app).getAllLogs().get(0);
        assertEquals("CRASH", log.tag);
        assertTrue(log.detail.contains("IllegalStateException: boom"));
    }

    @Test
    public void agreementFailurePageNamesTheAgreement() {
        Activity page = Robolectric.buildActivity(AppPageActivity.class, AppPageActivity
                .createLegalIntent(app, LegalDocumentFragment.DOCUMENT_AGREEMENT)).setup().get();
        WebView web = page.findViewById(R.id.web_legal_content);
        shadowOf(web).getWebViewClient().onReceivedHttpError(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(shadowOf(web).getLastLoadedUrl()); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        }, null);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("暂时无法加载用户协议"));
    }

    @Test
    public void interruptedAuditionsGiveTheirButtonsBack() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity page = Robolectric.buildActivity(AppPageActivity.class,
                AppPageActivity.createIntent(app, "voice")).setup().get();
        TextView preview = page.findViewById(R.id.btn_voice_preview);
        TextView sample = page.findViewById(R.id.btn_voice_sample);
        preview.performClick();
        assertFalse(preview.isEnabled());
        sample.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(preview.isEnabled());
        assertFalse(sample.isEnabled());
        findByText(page.findViewById(R.id.container_voice_presets), "试听").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sample.isEnabled());
    }
}

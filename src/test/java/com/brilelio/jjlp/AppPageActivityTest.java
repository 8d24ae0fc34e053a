package com.brilelio.jjlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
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

@RunWith(RobolectricTestRunner.class)
public class AppPageActivityTest {

    private static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(AppPageActivity.class.getName(), next.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(AppPageActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    private static Class<?> pageOf(Activity page) {
        Fragment fragment = ((FragmentActivity) page).getSupportFragmentManager()
                .findFragmentById(R.id.app_page_container);
        return fragment.getClass();
    }

    private static String legalTitle(Activity page) {
        return ((TextView) page.findViewById(R.id.tv_legal_title)).getText().toString();
    }

    @Test
    public void consentDialogOpensLegalPagesBeforeConsent() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog consent = ShadowDialog.getLatestDialog();
        consent.findViewById(R.id.btn_consent_agreement).performClick();
        assertEquals("用户协议", legalTitle(follow(splash)));
        consent.findViewById(R.id.btn_consent_decline).performClick();
        assertTrue(splash.isFinishing());
        assertFalse(AnalyticsConsentManager.hasConsent(splash));
    }

    @Test
    public void profileSettingsAndAboutOpenTheirPages() {
        AnalyticsConsentManager.grantConsentAndInitialize(RuntimeEnvironment.getApplication());
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_profile);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.item_settings).performClick();
        Activity settings = follow(main);
        assertEquals(SettingsFragment.class, pageOf(settings));
        settings.findViewById(R.id.row_voice).performClick();
        assertEquals(VoiceSettingsFragment.class, pageOf(follow(settings)));
        settings.findViewById(R.id.row_licenses).performClick();
        Activity licenses = follow(settings);
        assertEquals(LicensesFragment.class, pageOf(licenses));
        LinearLayout cards = licenses.findViewById(R.id.container_licenses);
        assertEquals(OpenSourceLicense.all().size(), cards.getChildCount());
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

        about.findViewById(R.id.item_about_revoke).performClick();
        assertFalse(AnalyticsConsentManager.hasConsent(about));
        assertTrue(about.isFinishing());
    }
}

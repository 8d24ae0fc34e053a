/*
 * Hosts the three main tabs in a ViewPager2 that changes only through the bottom navigation, and
 * holds startup work back until privacy consent is given. Selecting a nav item sets the page, and
 * a page change selects the matching nav item, keeping the two in step. Without stored consent, a
 * dialog that cannot be cancelled offers the legal documents, Decline, which closes the task, or
 * Accept. Accepting, or already having consent, runs startAfterPrivacyConsent, which initializes
 * analytics, checks for updates and loads the banner ad. An intent extra can switch to the
 * playback tab both at creation and when a new intent arrives.
 */
package com.brilelio.jjlp;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.brilelio.jjlp.ads.AdBannerFragment;

public class MainActivity extends AppCompatActivity {

    /**
     * Intent extra key read by handleShowTab; only the value TAB_PLAYBACK has any effect.
     */
    public static final String EXTRA_SHOW_TAB = "show_tab";
    public static final String TAB_PLAYBACK = "playback";

    private ViewPager2 viewPager;
    private BottomNavigationView bottomNav;
    private UpdateChecker updateChecker;
    /**
     * Kept so that a second show request while the dialog is up is ignored and so onDestroy can
     * dismiss it.
     */
    private AlertDialog privacyConsentDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        viewPager = findViewById(R.id.view_pager);
        bottomNav = findViewById(R.id.bottom_nav);

        // Positions map to the nav items: 0 is HomeFragment for nav_record, 1 playback, 2 profile;
        // any position other than 1 or 2 also creates HomeFragment.
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                switch (position) {
                    case 1: return new PlaybackFragment();
                    case 2: return new ProfileFragment();
                    default: return new HomeFragment();
                }
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // Swiping is off, so the page changes only through the bottom navigation or showPlayback.
        viewPager.setUserInputEnabled(false);

        // Mirrors a page change into the nav selection; setSelectedItemId runs the item listener,
        // which asks for the page already shown, so the round trip stops there.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0: bottomNav.setSelectedItemId(R.id.nav_record);    break;
                    case 1: bottomNav.setSelectedItemId(R.id.nav_playback);  break;
                    case 2: bottomNav.setSelectedItemId(R.id.nav_profile);   break;
                }
            }
        });

        bottomNav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            // Pages switch without smooth scrolling, and returning true lets the item show as
            // selected.
            if (id == R.id.nav_record)      viewPager.setCurrentItem(0, false);
            else if (id == R.id.nav_playback) viewPager.setCurrentItem(1, false);
            else if (id == R.id.nav_profile) viewPager.setCurrentItem(2, false);
            return true;
        });
        // Both branches end in startAfterPrivacyConsent; without consent it runs only after Accept
        // is tapped.
        if (!AnalyticsConsentManager.hasConsent(this)) {
            showPrivacyConsentDialog();
        } else {
            startAfterPrivacyConsent();
        }
        // Runs whether or not consent is given, so the pager can switch to playback behind the
        // dialog.
        handleShowTab(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleShowTab(intent);
    }

    private void handleShowTab(@Nullable Intent intent) {
        if (intent == null) return;
        String showTab = intent.getStringExtra(EXTRA_SHOW_TAB);
        if (TAB_PLAYBACK.equals(showTab)) {
            showPlayback();
        }
    }

    private void showPrivacyConsentDialog() {
        // Returns early when finishing, already consented or already showing, so repeated calls
        // create at most one dialog.
        if (isFinishing() || AnalyticsConsentManager.hasConsent(this)) {
            return;
        }
        if (privacyConsentDialog != null && privacyConsentDialog.isShowing()) {
            return;
        }
        View content = getLayoutInflater().inflate(R.layout.dialog_privacy_consent, null, false);
        privacyConsentDialog = new AlertDialog.Builder(this, R.style.AppLightMaterialDialog)
                .setView(content)
                .setCancelable(false)
                .create();
        // Together with setCancelable(false), neither Back nor a tap outside closes the dialog; it
        // leaves only through Decline or Accept.
        privacyConsentDialog.setCanceledOnTouchOutside(false);

        // The legal buttons open another activity on top and leave the dialog up for when the user
        // returns.
        content.findViewById(R.id.btn_consent_privacy).setOnClickListener(v ->
                startActivity(AppPageActivity.createLegalIntent(this, LegalDocumentFragment.DOCUMENT_PRIVACY)));
        content.findViewById(R.id.btn_consent_agreement).setOnClickListener(v ->
                startActivity(AppPageActivity.createLegalIntent(this, LegalDocumentFragment.DOCUMENT_AGREEMENT)));
        // Decline finishes this activity and all activities below it in the task.
        content.findViewById(R.id.btn_consent_decline).setOnClickListener(v -> finishAffinity());
        content.findViewById(R.id.btn_consent_accept).setOnClickListener(v -> {
            // Consent is granted before the dialog closes and before startAfterPrivacyConsent
            // runs, so that work starts only once consent is recorded.
            AnalyticsConsentManager.grantConsentAndInitialize(this);
            privacyConsentDialog.dismiss();
            privacyConsentDialog = null;
            startAfterPrivacyConsent();
        });

        privacyConsentDialog.show();
        // Done after show(); a transparent window background leaves only the inflated layout's own
        // drawing visible.
        Window window = privacyConsentDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Public so other code can jump to the playback tab; does nothing before onCreate has set the
     * pager.
     */
    public void showPlayback() {
        if (viewPager != null) viewPager.setCurrentItem(1, false);
    }

    private void checkForUpdates() {
        // Created on first use and reused, and onDestroy releases it.
        if (updateChecker == null) {
            updateChecker = new UpdateChecker(this);
        }
        updateChecker.check();
    }

    private void startAfterPrivacyConsent() {
        AnalyticsConsentManager.initialize(this);
        checkForUpdates();
        // The banner is found by its container id; if it is missing or of another type, no ad load
        // is requested.
        Fragment banner = getSupportFragmentManager()
                .findFragmentById(R.id.ad_banner_fragment);
        if (banner instanceof AdBannerFragment) {
            ((AdBannerFragment) banner).loadIfNeeded();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the dialog's window is not left attached to a destroyed activity.
        if (privacyConsentDialog != null) {
            privacyConsentDialog.dismiss();
            privacyConsentDialog = null;
        }
        if (updateChecker != null) {
            updateChecker.release();
            updateChecker = null;
        }
        super.onDestroy();
    }
}

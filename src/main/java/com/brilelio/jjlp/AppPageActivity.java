package com.brilelio.jjlp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.brilelio.jjlp.analytics.AnalyticsClient;

/**
 * One host for the app's secondary pages: settings, voice, licenses, feedback, the error log, the
 * legal documents and the about page. It opens before consent too, since the splash links to the
 * legal documents.
 */
public class AppPageActivity extends AppCompatActivity {
    private static final String EXTRA_PAGE = "page";
    private static final String EXTRA_DOCUMENT = "document";
    private static final String PAGE_LEGAL = "legal";

    public static Intent createIntent(Context context, String page) {
        return new Intent(context, AppPageActivity.class).putExtra(EXTRA_PAGE, page);
    }

    public static Intent createLegalIntent(Context context, String document) {
        return createIntent(context, PAGE_LEGAL).putExtra(EXTRA_DOCUMENT, document);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String page = getIntent().getStringExtra(EXTRA_PAGE);
        // The about page has no fragment of its own: it is bound here.
        if ("about".equals(page)) {
            setContentView(R.layout.activity_about);
            bindAbout();
            return;
        }
        setContentView(R.layout.activity_app_page);
        // After a recreation the fragment manager restores the page itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.app_page_container, createPage(page))
                    .commit();
        }
    }

    private Fragment createPage(String page) {
        if ("voice".equals(page)) return new VoiceSettingsFragment();
        if ("licenses".equals(page)) return new LicensesFragment();
        if ("feedback".equals(page)) return new FeedbackFragment();
        if ("error_log".equals(page)) return new ErrorLogFragment();
        if (PAGE_LEGAL.equals(page)) {
            return LegalDocumentFragment.newInstance(getIntent().getStringExtra(EXTRA_DOCUMENT));
        }
        // "settings" and any unknown key open the settings.
        return new SettingsFragment();
    }

    private void bindAbout() {
        findViewById(R.id.btn_about_back).setOnClickListener(v -> finish());
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        ((TextView) findViewById(R.id.tv_about_version))
                .setText(getString(R.string.about_version, versionName));
        findViewById(R.id.item_about_privacy).setOnClickListener(v ->
                startActivity(createLegalIntent(this, LegalDocumentFragment.DOCUMENT_PRIVACY)));
        findViewById(R.id.item_about_terms).setOnClickListener(v ->
                startActivity(createLegalIntent(this, LegalDocumentFragment.DOCUMENT_AGREEMENT)));
        findViewById(R.id.item_about_feedback).setOnClickListener(v -> FeedbackHelper.show(this));
        findViewById(R.id.item_about_error_log).setOnClickListener(v ->
                startActivity(createIntent(this, "error_log")));
        // Withdrawing consent stops analytics and clears the stored consent, so the next start asks
        // again.
        findViewById(R.id.item_about_revoke).setOnClickListener(v -> {
            AnalyticsClient.setEnabled(this, false);
            AnalyticsConsentManager.revokeConsent(this);
            Toast.makeText(this, "已撤回隐私同意，下次启动时将重新询问", Toast.LENGTH_SHORT).show();
            finishAffinity();
        });
    }
}

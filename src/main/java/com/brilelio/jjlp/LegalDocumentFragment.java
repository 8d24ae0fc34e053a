/*
 * Shows either the user agreement from a bundled asset page or the privacy policy from a remote
 * page, in a WebView with scripts and storage turned off. The document comes from the argument set
 * by newInstance; any value other than the agreement key, including a missing one, shows the
 * privacy policy. A WebViewClient keeps navigation inside the asset legal folder or the privacy
 * page's host, sends other links to an external viewer, and replaces the page with an inline
 * failure message when the main frame fails to load. onDestroyView stops and destroys the WebView
 * and clears the reference.
 */
package com.brilelio.jjlp;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class LegalDocumentFragment extends Fragment {

    public static final String DOCUMENT_PRIVACY = "privacy";
    public static final String DOCUMENT_AGREEMENT = "agreement";

    private static final String ARG_DOCUMENT = "document";
    /**
     * Read once when the class loads; without the system property the default base is used.
     * isOwnDocument compares links against the host of this URL.
     */
    private static final String PRIVACY_URL = System.getProperty("jjlp.docs.url", "https://docs.example") + "/app/privacy_policy.html";

    private WebView webView;
    /**
     * Set by showLoadFailure; while true, shouldOverrideUrlLoading skips both in-view cases and
     * opens every tapped link externally.
     */
    private boolean loadFailed;

    /**
     * Stores the document key in the arguments bundle, which the framework restores when the
     * fragment is recreated; pass DOCUMENT_PRIVACY or DOCUMENT_AGREEMENT.
     */
    public static LegalDocumentFragment newInstance(String document) {
        LegalDocumentFragment fragment = new LegalDocumentFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DOCUMENT, document);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_legal_document, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        String document = args == null ? null : args.getString(ARG_DOCUMENT);
        // A null bundle, a missing value or an unknown key all give false here and fall through to
        // the privacy policy.
        boolean localAgreement = DOCUMENT_AGREEMENT.equals(document);
        String title = localAgreement ? "用户协议" : "隐私政策";
        String url = localAgreement
                ? "file:///android_asset/legal/user_agreement.html"
                : PRIVACY_URL;

        ((TextView) view.findViewById(R.id.tv_legal_title)).setText(title);
        // Back finishes the hosting activity rather than popping this fragment.
        view.findViewById(R.id.btn_legal_back).setOnClickListener(v -> requireActivity().finish());

        webView = view.findViewById(R.id.web_legal_content);
        webView.setBackgroundColor(Color.WHITE);
        WebSettings settings = webView.getSettings();
        // Scripts, DOM storage and databases are off; file access stays on, but pages loaded from
        // file URLs may not read other file URLs or reach other origins.
        settings.setJavaScriptEnabled(false);
        settings.setDomStorageEnabled(false);
        settings.setDatabaseEnabled(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // HTTP subresources inside an HTTPS page are blocked.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setTextZoom(100);

        // The failure page offers the loaded URL, remote or asset, as a link.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Links inside the bundled legal folder stay in this WebView, except the failure
                // page's link, which opens in the browser as its text says.
                if (!loadFailed && "file".equalsIgnoreCase(uri.getScheme())
                        && uri.toString().startsWith("file:///android_asset/legal/")) {
                    return false;
                }
                // Links on the privacy page's host stay in this WebView only while the privacy
                // policy is shown; for example, on the privacy page a link to another path on the
                // same host returns false and loads here, while the same link on the agreement
                // page goes to openExternal.
                if (!loadFailed && !localAgreement && isOwnDocument(uri)) {
                    return false;
                }
                // Returning true tells the WebView not to load the URL itself once it has been
                // handed to openExternal.
                openExternal(uri);
                return true;
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures replace the page; a failed image or stylesheet leaves
                // the document shown. Both error handlers pass the originally requested url, not
                // the failing request's, so the failure link always points at the initial
                // document.
                if (request != null && request.isForMainFrame()) {
                    showLoadFailure(title, url);
                }
            }

            @Override
            public void onReceivedHttpError(WebView v, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (request != null && request.isForMainFrame()) {
                    showLoadFailure(title, url);
                }
            }
        });
        webView.loadUrl(url);
    }

    private boolean isOwnDocument(@Nullable Uri uri) {
        if (uri == null) {
            return false;
        }
        // Parsed on each call; the match is case-insensitive and on host alone, so scheme, port
        // and path are ignored, and a uri without a host, such as a file uri, never matches.
        String ownHost = Uri.parse(PRIVACY_URL).getHost();
        String host = uri.getHost();
        return host != null && ownHost != null && host.equalsIgnoreCase(ownHost);
    }

    private void showLoadFailure(String title, String url) {
        if (webView == null) {
            return;
        }
        // Set before the failure HTML loads so that its link goes to openExternal instead of
        // loading here.
        loadFailed = true;
        // Inline page with the localized message and the requested url used both as link target
        // and as link text.
        String html = "<html><head><meta name='viewport' content='width=device-width,initial-scale=1'><style>"
                + "body{font:15px/1.8 -apple-system,sans-serif;color:#333;padding:24px}"
                + "a{color:#0a7c6a;word-break:break-all}</style></head><body>"
                + "<p>暂时无法加载" + title + "，请检查网络后重试。</p>"
                + "<p>也可以在浏览器中打开：<br><a href=\"" + url + "\">" + url + "</a></p>"
                + "</body></html>";
        // Replaces the current page with the string's HTML, without a further network request.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    private void openExternal(Uri uri) {
        if (uri == null) {
            return;
        }
        // startActivity throws when no app can handle the uri; the exception is swallowed, so the
        // tap then does nothing.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroyView() {
        // The client is detached before destroy so pending load callbacks no longer reach this
        // fragment, and clearing the field makes any later showLoadFailure call return early.
        if (webView != null) {
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }
}

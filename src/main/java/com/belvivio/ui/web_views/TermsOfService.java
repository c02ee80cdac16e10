package com.belvivio.ui.web_views;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belvivio.key_operations.SessionManager;
import com.belvivio.management.LogManager;
import com.belvivio.utilities.BaseConclaveActivity;
import com.sygnul.sygnul.R;

/**
 * Shows the terms of service the user agrees to when signing up or creating an organization, as the Conclave server
 * publishes them.
 */
public class TermsOfService extends BaseConclaveActivity {
    private static final String TAG = "TermsOfService";

    //Path of the terms page on the Conclave server
    private static final String TERMS_PATH = "/static/terms-of-service.html";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_terms_of_service);
        setupBackToolbar("Terms of Service");

        WebView webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient());
        String termsUrl = serverUrl(TERMS_PATH);
        LogManager.printDebug(TAG, "Loading the terms of service from " + termsUrl);
        webView.loadUrl(termsUrl);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * The page at the path on the server of the current mode (the terms, FeedbackForm's support page). The server
     * address has no scheme in "local" mode; like libcurl, the web view then takes it as http.
     */
    static String serverUrl(String path) {
        String serverAddress = SessionManager.getServerAddress();
        if (!serverAddress.contains("://")) {
            serverAddress = "http://" + serverAddress;
        }
        return serverAddress + path;
    }
}

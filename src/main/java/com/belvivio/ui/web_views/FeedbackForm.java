package com.belvivio.ui.web_views;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belvivio.utilities.BaseConclaveActivity;
import com.sygnul.sygnul.R;

/**
 * The support site of the Conclave server, where the user submits feedback, with the user's email address (extra "email").
 */
public class FeedbackForm extends BaseConclaveActivity {

    //Path of the support page on the Conclave server
    private static final String SUPPORT_PATH = "/static/support.html";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_feedback_form);
        setupBackToolbar("Feedback and Support");

        String email = getIntent().getStringExtra("email");
        if (email == null) {
            email = "";
        }

        WebView webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(TermsOfService.serverUrl(SUPPORT_PATH) + "?email=" + Uri.encode(email));
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}

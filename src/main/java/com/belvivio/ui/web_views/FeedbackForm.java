package com.belvivio.ui.web_views;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belvivio.utilities.BaseConclaveActivity;
import com.sygnul.sygnul.R;

/**
 * The feedback and support form, with the user's email address filled in (extra "email").
 * The form is the app's asset feedback_form.html: no support desk is connected to this build, so the form sends
 * nothing and says so when submitted.
 */
public class FeedbackForm extends BaseConclaveActivity {

    private static final String FORM_URL = "file:///android_asset/feedback_form.html";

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
        //The page fills its email field from the fragment
        webView.loadUrl(FORM_URL + "#email=" + Uri.encode(email));
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}

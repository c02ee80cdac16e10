package com.belvivio.ui.primary;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.sygnul.sygnul.BuildConfig;

public class ConclaveMainActivity extends AppCompatActivity {

    //Server mode ("local", "dev" or "prod"): picks the server in SessionManager
    public static String mode = BuildConfig.SERVER_MODE;

    //Application wide context (null until the app has been started through this activity)
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }
}

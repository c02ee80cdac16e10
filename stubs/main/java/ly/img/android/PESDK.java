// Stand-in for ly.img.android.PESDK (PhotoEditor SDK, not served by any registry).
// init keeps the application context and authorizes the licence through the first commit's AuthorizationManager,
// which throws when the licence asset is missing or the licence does not pass the check.
package ly.img.android;

import android.app.Application;
import android.content.Context;

import ly.img.android.authorization.AuthorizationManager;

public final class PESDK {

    private static Context appContext;

    private PESDK() {
    }

    public static void init(Application application, String licenseAssetName) {
        appContext = application.getApplicationContext();
        AuthorizationManager.getInstance().authorize(licenseAssetName);
    }

    public static Context getAppContext() {
        return appContext;
    }
}

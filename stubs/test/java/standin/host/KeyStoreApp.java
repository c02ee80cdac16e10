/*
 * The app as Robolectric starts it for each test (robolectric.properties: application): ConclaveMainApp on a device
 * whose Android key store is the stand-in, new with each test's app.
 */
package standin.host;

import com.belvivio.ConclaveMainApp;

public class KeyStoreApp extends ConclaveMainApp {

    @Override
    public void onCreate() {
        AndroidKeyStore.install();
        super.onCreate();
    }
}

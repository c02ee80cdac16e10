package com.belvivio.http_client;

import android.support.v7.app.AppCompatActivity;

import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.HttpAsyncTask;
import com.belvivio.http_methods.PausableThreadPoolExecutor;
import com.belvivio.management.LogManager;
import com.belvivio.ui.primary.ConclaveMainActivity;
import com.belvivio.utilities.MiscUtils;
import com.torvanix.library.NativeLibraryManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ConclaveHTTPClient extends AppCompatActivity {

    //VARIABLES
    private final String DEBUG_TAG = "CortexHTTPClient";

    //Blocking work queue for thread pooling (capacity of 10)
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(10);
    //Executor running the HTTP tasks from the work queue
    private static final PausableThreadPoolExecutor executor = new PausableThreadPoolExecutor(workQueue);

    //Singleton instance
    private static ConclaveHTTPClient httpClient;
    //Share handle for CURL
    public static long shareCurl = 0;


    private ConclaveHTTPClient() {
        //Print creation
        LogManager.printDebug(DEBUG_TAG, "Creating new CortexHTTPClient");
        //Set singleton instance
        httpClient = this;
    }

    public void executeHTTPTask(CurlHTTPRequestObject currRequest) {
        //Validate the application context
        if(ConclaveMainActivity.getAppContext()!=null) {
            //Validate ca-bundle (set it to default if its invalid)
            if (MiscUtils.isEmpty(NativeLibraryManager.ca_bundle_path))
                NativeLibraryManager.ca_bundle_path = ConclaveMainActivity.getAppContext().getFilesDir().getPath() + "/ca-bundle.crt";

            //Create new asynctask
            HttpAsyncTask newTask = new HttpAsyncTask(currRequest);
            //Execute asynctask
            newTask.executeOnExecutor(executor);
        }
    }


    public synchronized static ConclaveHTTPClient getInstance() {
        //If the instance exists- return it
        if (httpClient != null)
            return httpClient;

        //If the instance does NOT exist- return a new instance
        return (new ConclaveHTTPClient());
    }

}

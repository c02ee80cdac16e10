package com.belvivio.ui.layout_management;

import com.journeyapps.barcodescanner.CaptureActivity;

public class AnyOrientationCaptureActivity extends CaptureActivity {
    // Used to allow the QR scanner to operate in any orientation, as
    // opposed to only horizontal.
}

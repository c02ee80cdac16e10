package com.belvivio.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvivio.key_operations.SessionManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sygnul.sygnul.R;

/**
 * Creates the add device dialog, which shows a QR code and a manual entry fallback.
 *
 * It is an abstract class because the cancel event is passed on to the parent activity
 */
public abstract class AddDeviceDialog {

    private AlertDialog addDeviceDialog;
    private Activity activity;

    private ImageView qrLayout;
    private TextView addDeviceProgress;
    private LinearLayout manual_entry;
    private TextView pleaseScan;
    private Button manual_entry_button;
    private boolean qrConsumed;
    /**
     * Used to create the add new device dialog
     *
     * @param activity The activity we wish to present the dialog in
     */
    public AddDeviceDialog(final Activity activity, final String pin) {
        inflateAddDeviceDialog(activity, pin);
    }


    /**
     * Inflates the Add Device dialog
     */
    public void inflateAddDeviceDialog(final Activity activity, final String pin) {

        LayoutInflater inflater = activity.getLayoutInflater();
        this.activity = activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View addnew = inflater.inflate(R.layout.dialog_add_device_progress, null);
        View customTitle = inflater.inflate(R.layout.dialog_custom_title, null);

        qrLayout = (ImageView) addnew.findViewById(R.id.qr_code_layout);
        addDeviceProgress = (TextView) addnew.findViewById(R.id.progress_status);
        manual_entry = (LinearLayout) addnew.findViewById(R.id.backup_scan);
        pleaseScan = (TextView) addnew.findViewById(R.id.please_scan);
        manual_entry_button = (Button) customTitle.findViewById(R.id.manual_entry_button);

        manual_entry_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(manual_entry.isShown()){
                    manual_entry_button.setText("Can't Scan?");
                    manual_entry.setVisibility(View.GONE);
                    if(!qrConsumed) {
                        qrLayout.setVisibility(View.VISIBLE);
                        pleaseScan.setVisibility(View.VISIBLE);
                    }
                }
                else{
                    manual_entry_button.setText("Show QR");
                    manual_entry.setVisibility(View.VISIBLE);
                    qrLayout.setVisibility(View.GONE);
                    pleaseScan.setVisibility(View.GONE);
                }
            }
        });

        builder.setView(addnew);
        builder.setCustomTitle(customTitle);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelAddListener();
            }
        });

        builder.setCancelable(false);

        addDeviceDialog = builder.create();

        addDeviceDialog.show();

        addCryptoHash(pin);
    }


    public void cancelAddDeviceDialog() {
        if (addDeviceDialog != null) {
            addDeviceDialog.cancel();
        }
    }

    /**
     * Sets the progress status message; once the QR has been consumed, the QR and manual entry views are hidden.
     *
     * @param progress The progress string of how far the add device procedure has gone
     */
    public void updateProgress(String progress, boolean qrConsumed) {

        addDeviceProgress.setText(progress);

        if (qrConsumed) {
            this.qrConsumed = true;
            qrLayout.setVisibility(View.GONE);
            pleaseScan.setVisibility(View.GONE);
            manual_entry.setVisibility(View.GONE);
            manual_entry_button.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the crypto hash into the add device QR and fills in the manual entry fields
     */
    private void addCryptoHash(final String pin) {

        //generate backup scan layout

        if (qrLayout != null) {
            final String hash = SessionManager.getUsername() + "&" + pin + "&" + SessionManager.getServerDomain();
            try {
                qrLayout.setImageBitmap(generateQRBitmap(hash, 1000, 1000));
            } catch (WriterException e) {
                e.printStackTrace();
            }
        }

        if (manual_entry != null) {

            final Typeface font = Typeface.createFromAsset(activity.getAssets(), "code-font.ttf");
            ((TextView) manual_entry.findViewById(R.id.manual_entry_pin)).setTypeface(font);
            ((TextView) manual_entry.findViewById(R.id.manual_entry_username)).setTypeface(font);

            ((TextView) manual_entry.findViewById(R.id.manual_entry_pin)).setText("Verification Code:" + '\n' + pin);
            ((TextView) manual_entry.findViewById(R.id.manual_entry_username)).setText("Username:" + '\n' + SessionManager.getUsername() + '\n');
        }

        manual_entry_button.setVisibility(View.VISIBLE);
    }

    /**
     * Generates QR bitmap
     *
     * @param hash   Text to be encoded in the qr
     * @param width  Width of the QR picture in pixels
     * @param height Height of the QR picture in pixels
     */
    private Bitmap generateQRBitmap(String hash, int width, int height) throws WriterException {
        QRCodeWriter writer = new QRCodeWriter();

        BitMatrix matrix = writer.encode(hash, BarcodeFormat.QR_CODE, width, width);

        int[] pixels = new int[width * height];

        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = matrix.get(x, y) ? /*BLACK*/0xFF000000 : /*WHITE*/0xFFFFFFFF;
            }
        }

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);

        return bmp;
    }

    /**
     * Called when the cancel button is clicked in the AddDeviceDialog
     */
    public abstract void cancelAddListener();
}

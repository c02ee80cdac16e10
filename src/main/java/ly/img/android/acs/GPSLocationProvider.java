package ly.img.android.acs;

import android.location.Location;

/**
 * This class should be overwritten to apply a custom Location provider
 */
public abstract class GPSLocationProvider {
    /**
     * This method provides a location.
     *
     * @return the provided Location
     */
    public abstract Location provideLocation();

    /**
     * Called when the location provider is started.
     */
    public abstract void onStart();

    /**
     * Called when the location provider is stopped.
     */
    public abstract void onStop();
}

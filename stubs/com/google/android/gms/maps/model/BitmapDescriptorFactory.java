/* Stand-in for Google Maps, which draws through Google Play services and can't run here: only what TransitActivity calls. */
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {

    public static final float HUE_RED = 0f;
    public static final float HUE_GREEN = 120f;

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}

/* Stand-in for Google Maps, which draws through Google Play services and can't run here: a marker's colour. */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {

    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}

/* Stand-in for Google Maps, which draws through Google Play services and can't run here: a marker's position, title and colour. */
package com.google.android.gms.maps.model;

public class MarkerOptions {

    public LatLng position;
    public String title;
    public float hue = BitmapDescriptorFactory.HUE_RED;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        hue = icon.hue;
        return this;
    }
}

/* Stand-in for Google Maps, which draws through Google Play services and can't run here: only what TransitActivity calls. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

// Stand-in for Google Maps' OnMapReadyCallback, used under Robolectric here: receives the
// GoogleMap stand-in from SupportMapFragment.getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}

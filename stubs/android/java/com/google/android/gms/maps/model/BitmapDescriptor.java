// Stand-in for Google Maps' BitmapDescriptor, used under Robolectric here: a marker's image, either
// a bitmap or the default pin in a hue (degrees).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final Bitmap bitmap;
    final float hue;

    BitmapDescriptor(Bitmap bitmap, float hue) {
        this.bitmap = bitmap;
        this.hue = hue;
    }
}

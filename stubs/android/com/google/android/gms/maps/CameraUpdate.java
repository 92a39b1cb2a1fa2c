// Stand-in for Google Maps' camera move (com.google.android.gms.maps.CameraUpdate): where the camera
// goes and how close.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}

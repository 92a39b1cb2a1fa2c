// Stand-in for Google Maps' marker (com.google.android.gms.maps.model.Marker) on the stand-in GoogleMap.
package com.google.android.gms.maps.model;

/**
 * Drops the options' icon and has no setPosition or setTitle, unlike Google's Marker.
 */
public class Marker {

    private final LatLng position;
    private final String title;
    private float zIndex;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        zIndex = options.zIndex;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }
}

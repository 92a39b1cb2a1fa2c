// Stand-in for Google Play services' tasks API (com.google.android.gms.tasks.OnFailureListener):
// called with the exception of a failed Task.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}

// Stand-in for Google Play services' tasks API (com.google.android.gms.tasks.OnSuccessListener):
// called with the result of a successful Task.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}

// Stand-in for Google Play services' tasks API (com.google.android.gms.tasks.OnCompleteListener):
// called with the Task once it has finished, successfully or not.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}

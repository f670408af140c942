// A plain stand-in for Firebase Cloud Messaging, which needs Google Play services on the device
// and Google's servers; neither runs here.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
  void onComplete(Task<T> task);
}

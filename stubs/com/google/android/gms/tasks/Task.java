// A plain stand-in for Firebase Cloud Messaging, which needs Google Play services on the device
// and Google's servers; neither runs here.
package com.google.android.gms.tasks;

// A task that has already finished.
public class Task<T> {
  private final boolean successful;
  private final T result;

  public Task(boolean successful, T result) {
    this.successful = successful;
    this.result = result;
  }

  public boolean isSuccessful() {
    return successful;
  }

  public T getResult() {
    return result;
  }

  public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
    // Calls the listener at once on the caller's thread, unlike Play services, which runs it later
    // on the main thread.
    listener.onComplete(this);
    return this;
  }
}

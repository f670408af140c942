// A plain stand-in for Firebase Cloud Messaging, which needs Google Play services on the device
// and Google's servers; neither runs here.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
  private static final FirebaseMessaging instance = new FirebaseMessaging();

  private String token;

  public static FirebaseMessaging getInstance() {
    return instance;
  }

  public Task<String> getToken() {
    // A token lasts until it is deleted; then the next call makes a new one.
    if (token == null) token = UUID.randomUUID().toString();
    // Already finished here; in Firebase the task completes later, after reaching its servers.
    return new Task<>(true, token);
  }

  public Task<Void> deleteToken() {
    token = null;
    return new Task<>(true, null);
  }
}

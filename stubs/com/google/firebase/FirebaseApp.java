// A plain stand-in for Firebase Cloud Messaging, which needs Google Play services on the device
// and Google's servers; neither runs here.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
  private static final List<FirebaseApp> apps = new ArrayList<>();

  public static List<FirebaseApp> getApps(Context context) {
    return apps;
  }

  public static FirebaseApp initializeApp(Context context) {
    // The app's settings are its google_app_id string; without it there is no app.
    int id = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
    if (id == 0 || context.getString(id).isEmpty()) return null;
    // Each call adds another app; Firebase instead throws when the default app already exists.
    FirebaseApp app = new FirebaseApp();
    apps.add(app);
    return app;
  }
}

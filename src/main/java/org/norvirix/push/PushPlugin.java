/*
 * Bridges the web page to Android notification permission, Firebase push tokens and the data
 * carried by a tapped notification. The intent that started or resumed the activity is kept in
 * `launch`; `getLaunchData` reads its extras once and then clears it, and `onNewIntent` swaps in
 * the newer intent and tells the page to ask again. A permission request parks its callback in
 * `permissionCallback` until `onRequestPermissionResult` resolves it. Token calls start Firebase
 * on demand before using it.
 */
package org.norvirix.push;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushPlugin extends CordovaPlugin {
  /**
   * Tags the permission request so only its own result is handled in `onRequestPermissionResult`.
   */
  private static final int NOTIFICATION_PERMISSION_REQUEST = 7401;

  /**
   * Intent whose extras `getLaunchData` reports; null once read, so the same tap data is given out
   * only once.
   */
  private Intent launch;
  /**
   * Callback of the request in flight; while non-null, a second `requestPermission` call is
   * refused.
   */
  private CallbackContext permissionCallback;

  @Override
  protected void pluginInitialize() {
    launch = cordova.getActivity().getIntent();
    PushService.channel(cordova.getContext());
  }

  @Override
  public void onNewIntent(Intent intent) {
    // Replace the intent so the next `getLaunchData` reads this tap's extras; the event prompts
    // the page to call it.
    launch = intent;
    webView.sendJavascript("document.dispatchEvent(new Event('digifarm:push-open'));");
  }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callback) {
    if (action.equals("getLaunchData")) {
      JSONObject result = new JSONObject();
      Bundle extras = launch == null ? null : launch.getExtras();
      if (extras != null) {
        // Only these keys are copied, each turned into a string, so an int extra of 5 comes back
        // as "5".
        String[] fields = new String[] {
          "route", "target_user_id", "group_id", "thread_id", "event_id", "project_id", "user_id"
        };
        for (String field : fields) {
          try {
            if (extras.containsKey(field)) result.put(field, String.valueOf(extras.get(field)));
          } catch (JSONException ignored) {
          }
        }
      }
      // Cleared even without extras, so a repeat call returns an empty object.
      launch = null;
      callback.success(result);
      return true;
    }
    if (action.equals("permissionStatus")) {
      callback.success(notificationPermissionGranted() ? "granted" : "denied");
      return true;
    }
    if (action.equals("requestPermission")) {
      if (notificationPermissionGranted()) {
        callback.success("granted");
        return true;
      }
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        callback.success("granted");
        return true;
      }
      if (permissionCallback != null) {
        callback.error("Notification permission request is already in progress");
        return true;
      }
      permissionCallback = callback;
      cordova.requestPermission(this, NOTIFICATION_PERMISSION_REQUEST, Manifest.permission.POST_NOTIFICATIONS);
      return true;
    }
    if (!action.equals("getToken") && !action.equals("deleteToken")) return false;
    // Firebase is set up only if no app exists yet; a null from `initializeApp` means no
    // configuration was found.
    if (FirebaseApp.getApps(cordova.getContext()).isEmpty() && FirebaseApp.initializeApp(cordova.getContext()) == null) {
      callback.error("Firebase configuration is not installed");
      return true;
    }

    if (action.equals("getToken")) {
      FirebaseMessaging.getInstance()
        .getToken()
        .addOnCompleteListener(task -> {
          if (task.isSuccessful()) callback.success(task.getResult());
          else callback.error("Push registration unavailable");
        });
    } else {
      // Shown notifications are removed before the token is deleted.
      NotificationManager manager = (NotificationManager) cordova.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
      manager.cancelAll();
      FirebaseMessaging.getInstance()
        .deleteToken()
        .addOnCompleteListener(task -> {
          if (task.isSuccessful()) callback.success();
          else callback.error("Push token could not be removed");
        });
    }
    return true;
  }

  /**
   * Below Android 13 there is no runtime notification permission, so it counts as granted.
   */
  private boolean notificationPermissionGranted() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
      || cordova.getActivity().checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
  }

  @Override
  public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
    // Results for other request codes, or with no pending callback, are ignored.
    if (requestCode != NOTIFICATION_PERMISSION_REQUEST || permissionCallback == null) return;
    CallbackContext callback = permissionCallback;
    // Cleared before resolving so a later request can start.
    permissionCallback = null;
    // An empty result array, as when the dialog is dismissed, counts as a denial.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) callback.success("granted");
    else callback.error("Notification permission was not granted");
  }
}

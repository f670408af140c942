/*
 * Tests the Push plug-in from the page's side. Most tests start MainActivity with an intent, fetch
 * the plug-in instance Cordova made, and call execute with an action name and no arguments,
 * reading each answer as status name plus JSON message. Notification tests give a RemoteMessage
 * straight to a fresh PushService and read what the NotificationManager shows. Permission grants
 * go through Robolectric's application shadow, so a later permissionStatus or requestPermission
 * call sees them.
 */
package org.norvirix.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.telrono.digifarmpro.MainActivity;
import org.telrono.digifarmpro.R;

import java.util.Map;

// Starts the app as Android does: MainActivity starts Cordova, which creates the plug-in from
// config.xml; the page's calls go to the plug-in Cordova made.
@RunWith(RobolectricTestRunner.class)
public class PushTest {
  /**
   * Shared by the push tests and by the checks on what is shown, so each test sees every
   * notification posted in it.
   */
  private final NotificationManager notifications =
    RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
  private ActivityController<MainActivity> app;
  private PushPlugin plugin;

  /**
   * Keeps the controller so tests can send later intents and permission results. The plug-in is
   * taken from the web view's plugin manager, so calls reach the instance Cordova built at start
   * and not a new copy.
   */
  private void start(Intent intent) {
    app = Robolectric.buildActivity(MainActivity.class, intent).setup();
    CordovaWebViewEngine.EngineView web = app.get().findViewById(100);
    plugin = (PushPlugin) web.getCordovaWebView().getPluginManager().getPlugin("Push");
  }

  /**
   * Holds only the last result sent, e.g. status OK with a string message gives OK "granted" and
   * an object gives OK {"route":"chat"}; text stays null until a result arrives.
   */
  private static class Answer extends CallbackContext {
    String text;

    Answer() {
      super("test", null);
    }

    @Override
    public void sendPluginResult(PluginResult result) {
      text = PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage();
    }
  }

  /**
   * The assert means execute must claim the action; the answer may still be empty when the plug-in
   * replies later.
   */
  private Answer call(String action) throws Exception {
    Answer answer = new Answer();
    assertTrue(plugin.execute(action, new JSONArray(), answer));
    return answer;
  }

  private void grant() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  /**
   * The service is built and created by Robolectric but bound to nothing. It returns the first
   * active notification, or null when nothing is shown.
   */
  private Notification push(String id, Map<String, String> data, RemoteMessage.Notification payload) {
    PushService service = Robolectric.buildService(PushService.class).create().get();
    service.onMessageReceived(new RemoteMessage(id, data, payload));
    return notifications.getActiveNotifications().length == 0 ? null : notifications.getActiveNotifications()[0].getNotification();
  }

  @Test
  public void startCreatesPluginAndChannel() {
    // The channel is made only if Cordova created the plug-in at start, before any call.
    Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
    assertNotNull(notifications.getNotificationChannel("digifarm_messages"));
  }

  @Test
  public void launchDataIsListedKeysAsStringsOnce() throws Exception {
    // thread_id is an int extra and other is not a listed key, so the answer holds 42 as a string
    // and leaves other out.
    start(new Intent().putExtra("route", "chat").putExtra("thread_id", 42).putExtra("other", "x"));
    assertEquals("OK {\"route\":\"chat\",\"thread_id\":\"42\"}", call("getLaunchData").text);
    // A second read gives an empty object, so launch data is handed over once.
    assertEquals("OK {}", call("getLaunchData").text);
  }

  @Test
  public void tapWhileRunningTellsPageAndReplacesLaunchData() throws Exception {
    start(new Intent().putExtra("route", "old"));
    WebView web = app.get().findViewById(100);
    // The page opens the bridge as cordova.js does, so Cordova evaluates what the plug-in sends.
    shadowOf(web).getWebChromeClient()
      .onJsPrompt(web, "file:///android_asset/www/index.html", "", "gap_init:3", new JsPromptResult(r -> { }));
    // A new intent to the running activity stands for a tap while the app is open.
    app.newIntent(new Intent().putExtra("route", "group"));
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("digifarm:push-open"));
    // The new intent's data replaces the route the app was started with.
    assertEquals("OK {\"route\":\"group\"}", call("getLaunchData").text);
  }

  @Test
  public void permissionStatusFollowsGrant() throws Exception {
    start(new Intent());
    // Robolectric does not grant the permission until grant() is called, so the first answer is
    // denied.
    assertEquals("OK \"denied\"", call("permissionStatus").text);
    grant();
    assertEquals("OK \"granted\"", call("permissionStatus").text);
  }

  @Test
  public void requestPermissionAsksAndroidOnce() throws Exception {
    start(new Intent());
    // This answer stays empty until Android replies to the permission request.
    Answer first = call("requestPermission");
    // A second request while the first waits is refused at once, so Android is asked only once.
    assertEquals("ERROR \"Notification permission request is already in progress\"", call("requestPermission").text);
    ShadowActivity.PermissionsRequest asked = shadowOf(app.get()).getLastRequestedPermission();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
    // The result goes through the activity, which Cordova passes on to the plug-in that asked.
    app.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals("OK \"granted\"", first.text);
  }

  @Test
  public void requestPermissionDeniedOrHeld() throws Exception {
    start(new Intent());
    Answer first = call("requestPermission");
    ShadowActivity.PermissionsRequest asked = shadowOf(app.get()).getLastRequestedPermission();
    app.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("ERROR \"Notification permission was not granted\"", first.text);
    grant();
    // Once the permission is held, a request answers granted.
    assertEquals("OK \"granted\"", call("requestPermission").text);
  }

  @Test
  public void getTokenAnswersTheToken() throws Exception {
    start(new Intent());
    // The stub token is a random UUID, so only the OK status and the opening quote are checked.
    assertTrue(call("getToken").text.startsWith("OK \""));
  }

  @Test
  public void deleteTokenClearsNotificationsAndToken() throws Exception {
    start(new Intent());
    String token = call("getToken").text;
    // Gives deleteToken a shown notification to clear.
    push("m1", Map.of(), new RemoteMessage.Notification("Title", "Body"));
    assertEquals("OK \"OK\"", call("deleteToken").text);
    assertEquals(0, notifications.getActiveNotifications().length);
    // The stub makes a new UUID after a delete, so the token must differ from the one read before.
    assertNotEquals(token, call("getToken").text);
  }

  @Test
  public void unknownActionAnswersFalse() throws Exception {
    start(new Intent());
    // Returning false leaves Cordova to report the action as unknown.
    assertFalse(plugin.execute("nope", new JSONArray(), new Answer()));
  }

  @Test
  public void pushIsShownAndItsTapOpensTheApp() throws Exception {
    // No activity is started here; the service alone posts the notification.
    Notification shown = push("m1", Map.of("route", "chat"), new RemoteMessage.Notification("Title", "Body"));
    assertEquals("digifarm_messages", shown.getChannelId());
    assertEquals("Title", shown.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Body", shown.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(R.drawable.push_icon, shown.getSmallIcon().getResId());
    // With auto cancel set, tapping removes the notification.
    assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    // Starting the app with the intent saved in the tap action does what a tap does, so the
    // message data must reach getLaunchData.
    start(shadowOf(shown.contentIntent).getSavedIntent());
    assertEquals("OK {\"route\":\"chat\"}", call("getLaunchData").text);
  }

  @Test
  public void dataOnlyShowsNothingAndRepeatedIdReplaces() {
    // A message with data and no notification part shows nothing.
    assertNull(push("m1", Map.of("route", "chat"), null));
    push("m1", Map.of(), new RemoteMessage.Notification("A", "a"));
    // The same message id replaces the shown notification rather than adding one.
    push("m1", Map.of(), new RemoteMessage.Notification("B", "b"));
    assertEquals(1, notifications.getActiveNotifications().length);
    push("m2", Map.of(), new RemoteMessage.Notification("C", "c"));
    // A new id adds a second notification.
    assertEquals(2, notifications.getActiveNotifications().length);
  }
}

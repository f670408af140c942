/*
 * Turns incoming Firebase messages that carry a notification part into system notifications.
 * Tapping one reopens the app's launcher activity with the message's data pairs as string extras,
 * which `PushPlugin` reads back. `channel` creates the high-importance channel on Android 8 and
 * later; both plugin start-up and every received message call it, so it exists before anything is
 * posted.
 */
package org.norvirix.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class PushService extends FirebaseMessagingService {
  /**
   * Creating a channel with an existing ID does not add a second one, so repeated calls are
   * harmless.
   */
  public static void channel(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
        "digifarm_messages",
        "DigiFarm Pro messages",
        NotificationManager.IMPORTANCE_HIGH
      );
      channel.enableVibration(true);
      channel.setDescription("Messages and expert project submissions");
      NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      manager.createNotificationChannel(channel);
    }
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    channel(this);
    RemoteMessage.Notification payload = message.getNotification();
    // Data-only messages show nothing.
    if (payload == null) return;
    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (launch == null) return;
    // These flags bring the running activity to the front, so the tap reaches it through
    // `onNewIntent` rather than a new instance.
    launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    for (Map.Entry<String, String> entry : message.getData().entrySet()) {
      launch.putExtra(entry.getKey(), entry.getValue());
    }
    // Also used as the notification ID. Each message gets its own code, so `FLAG_UPDATE_CURRENT`
    // does not overwrite another notification's extras. Without an ID, the clock value is cut to
    // an int.
    int requestCode = message.getMessageId() == null
      ? (int) System.currentTimeMillis()
      : message.getMessageId().hashCode();
    PendingIntent pending = PendingIntent.getActivity(
      this,
      requestCode,
      launch,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    // Looked up by name at run time; this gives 0 if no such drawable exists.
    int icon = getResources().getIdentifier("push_icon", "drawable", getPackageName());
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      ? new Notification.Builder(this, "digifarm_messages")
      : new Notification.Builder(this);
    builder
      .setSmallIcon(icon)
      .setContentTitle(payload.getTitle())
      .setContentText(payload.getBody())
      .setStyle(new Notification.BigTextStyle().bigText(payload.getBody()))
      .setAutoCancel(true)
      .setContentIntent(pending)
      .setCategory(Notification.CATEGORY_MESSAGE);
    // Before channels existed, sound, vibration and priority were set on each notification.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      builder.setDefaults(Notification.DEFAULT_ALL).setPriority(Notification.PRIORITY_HIGH);
    }
    // A `SecurityException` from posting is dropped, so the service does not crash.
    try {
      NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      manager.notify(requestCode, builder.build());
    } catch (SecurityException ignored) {
    }
  }
}

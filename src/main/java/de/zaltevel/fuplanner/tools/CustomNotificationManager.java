/*
 * Posts notifications that reopen MainActivity with extras naming the page to navigate to, and
 * registers the single channel those notifications use. On Android 8.0 and later,
 * createNotificationChannel has to have run before sendNotification, because the system does not
 * show notifications posted to a channel that does not exist. The string constants are the extra
 * keys and the value that the receiving side reads back from the intent.
 */
package de.zaltevel.fuplanner.tools;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import de.zaltevel.fuplanner.MainActivity;
import de.zaltevel.fuplanner.R;

import java.util.concurrent.atomic.AtomicInteger;

public class CustomNotificationManager {
    /**
     * Extra keys and values; the code that handles the intent must use these same strings.
     */
    public static final String NOTIFICATION_DATA = "notification-data";
    public static final String NOTIFICATION_TYPE_NAVIGATE = "navigate";
    public static final String NOTIFICATION_INTENT = "notification-intent";
    public static final String NOTIFICATION_PAGE = "notification-page";

    /**
     * The same id is used both when creating the channel and in the builder, so the two have to
     * stay equal.
     */
    private static final String CHANNEL_ID = "fuplanner-default";
    /** The last notification id; the first follows the time, so ids of an earlier run are not reused at once. */
    private static final AtomicInteger sLastId = new AtomicInteger((int) (System.currentTimeMillis() % Integer.MAX_VALUE));

    public static void sendNotification(Context context, String title, String text, int page, String data) {
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP delivers the intent to an existing MainActivity
        // instance at the top of its task, closing any activities above it, instead of starting a
        // new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(NOTIFICATION_INTENT, NOTIFICATION_TYPE_NAVIGATE);
        intent.putExtra(NOTIFICATION_PAGE, page);
        intent.putExtra(NOTIFICATION_DATA, data);
        // Each call posts a separate notification under its own id, which is also the request code,
        // so that every notification keeps a PendingIntent with its own extras.
        int notificationId = sLastId.incrementAndGet();
        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent that already exists,
        // instead of keeping the stale ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Auto-cancel removes the notification once the user taps it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(notificationId, builder.build());
    }

    public static void createNotificationChannel(Context context) {
        // Channels exist only from API 26 (O) onward, and earlier versions ignore the channel id,
        // so there is nothing to create there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        CharSequence name = context.getString(R.string.channel_name);
        String description = context.getString(R.string.channel_description);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                name,
                importance
        );
        channel.setDescription(description);

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if(notificationManager != null) {
            // Creating a channel that already exists only updates its name and description, so
            // this can run on every start.
            notificationManager.createNotificationChannel(channel);
        }
    }

}

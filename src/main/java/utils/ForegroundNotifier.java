/*
 * Builds the ongoing ride notification. Tapping it opens JordanTaxometerUI, and its STOP action
 * sends TaxometerService a start command carrying the started_from_notification extra.
 */
package utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.telvatec.taxometer.JordanTaxometerUI;
import com.telvatec.taxometer.gpsutils.TaxometerService;

/**
 * The notification TaxometerService shows while it runs in the foreground during a ride.
 */
public class ForegroundNotifier {
    private static final int NOTIFICATION_ID = 12345678;
    private static final String CHANNEL_ID = "taxometer_ride";

    public static int getNotificationId() {
        return NOTIFICATION_ID;
    }

    public static Notification getNotification(Context context) {
        // Channels exist from Android 8 on. Creating one again with an existing id leaves it as it
        // is, so calling this for every notification is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Kurs", NotificationManager.IMPORTANCE_LOW));

        // The stop action reaches onStartCommand, which ends tracking and stops the service.
        Intent stopIntent = new Intent(context, TaxometerService.class)
                .putExtra("com.telvatec.taxometer.locationupdatesforegroundservice.started_from_notification", true);
        // FLAG_UPDATE_CURRENT keeps the stored intent's extras current, and newer Android versions
        // require FLAG_IMMUTABLE or its mutable counterpart. Both PendingIntents use request code
        // 0 but differ in type and component, so they stay separate.
        PendingIntent stop = PendingIntent.getService(context, 0, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, JordanTaxometerUI.class),
                PendingIntent.FLAG_IMMUTABLE);

        // setOngoing keeps the user from swiping it away during the ride, and the channel's
        // IMPORTANCE_LOW keeps it silent.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle("Taksometr")
                .setContentText("Trwa kurs")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentIntent(open)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "STOP", stop)
                .setOngoing(true)
                .build();
    }
}

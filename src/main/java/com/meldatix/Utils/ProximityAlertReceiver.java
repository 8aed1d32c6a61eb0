/*
 * Turns a proximity alert into a notification. Alerts without the entering flag are dropped, the
 * channel is registered on Android O and later, and the notification text names the place from the
 * intent's bundle. The bundle's id is used as the notification id, so a repeat alert for the same
 * place replaces its notification.
 */
package com.meldatix.Utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.meldatix.R;

/**
 * Receives the proximity alert of a reminder (Constants.PROX_ALERT_INTENT): on entering the
 * place's radius it shows a notification naming the place from the intent's bundle.
 */
public class ProximityAlertReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "reminders";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The extra is false when the device leaves the radius, and it defaults to false, so an
        // intent that lacks it is ignored too.
        if (!intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)) {
            return;
        }
        Bundle bundle = intent.getBundleExtra(Constants.PROX_ALERT_INTENT);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does nothing, so registering it on every
            // alert is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.reminders_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.app_icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.you_are_near, bundle.getString("name")))
                .setAutoCancel(true);
        // notify with an id already showing replaces that notification.
        manager.notify(bundle.getInt("id"), builder.build());
    }
}

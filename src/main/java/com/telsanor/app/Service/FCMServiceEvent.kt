/*
 * Receives Firebase Cloud Messaging pushes and, for messages that carry a notification section,
 * posts a local notification that opens MainActivity when tapped. onMessageReceived logs the
 * sender, takes the title and body from the notification section and passes them to
 * showNotification. showNotification builds the launch intent, creates the channel on Android O
 * and later, and posts the notification under a fixed id.
 */
package com.telsanor.app.Service

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.telsanor.app.MainActivity
import com.pandora88.app.R

class FCMServiceEvent: FirebaseMessagingService() {
    val tag = "FirebaseMessagingService"

    @SuppressLint("LongLogTag")
    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        if (remoteMessage.from != null) {
            Log.d(tag, "FCM Received from: ${remoteMessage.from}")
        }
        // Notifikasi menggunakan format notification
        if (remoteMessage.notification != null) {
            // Data-only messages without a notification section are logged but never shown; a null
            // title or body is passed on unchanged.
            Log.d(tag, "Notification Received: ${remoteMessage.notification?.title}")
            val title = remoteMessage.notification?.title
            val message = remoteMessage.notification?.body
            showNotification(title, message)
        }
    }

    private fun showNotification(title: String?, body: String?) {
        val intent      = Intent(this, MainActivity::class.java)
        // The MAIN action and LAUNCHER category make this intent match the app's launcher entry
        // for MainActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        intent.action = Intent.ACTION_MAIN

        // With request code 0, every notification reuses one PendingIntent; FLAG_IMMUTABLE is
        // mandatory for apps targeting Android 12 and later.
        val pendingIntent   = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_IMMUTABLE
        )

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // The channel id must match the channel created below, because on Android O and later the
        // channel's importance replaces setPriority.
        val notificationBuilder = NotificationCompat.Builder(this, "notification")
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setContentIntent(pendingIntent)

        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Creating a channel that already exists does not reset the user's settings, so running
        // this on every message only guarantees the channel exists before notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("notification", "Notification", NotificationManager.IMPORTANCE_HIGH)
            channel.setShowBadge(true)
            notificationManager.createNotificationChannel(channel)
        }
        // Because the id is fixed, each new push replaces the previous notification instead of
        // stacking.
        notificationManager.notify(234, notificationBuilder.build())
    }
}

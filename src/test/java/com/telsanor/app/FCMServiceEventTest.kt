/*
 * Robolectric tests that start FCMServiceEvent with a push message carried in intent extras, then
 * inspect what NotificationManager holds. A notification payload must be posted with its title,
 * body, small icon, auto-cancel flag, a high-importance channel and a tap intent that opens
 * MainActivity. A data-only message must post nothing.
 */
package com.telsanor.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.pandora88.app.R
import com.telsanor.app.Service.FCMServiceEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FCMServiceEventTest {
    private val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Every pair becomes an intent extra, which the base service turns into the RemoteMessage, and
     * "from" is always sender-1.
     */
    private fun deliver(vararg extras: Pair<String, String>) {
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "sender-1")
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        // startCommand calls onStartCommand directly, so the message is handled before deliver
        // returns.
        Robolectric.buildService(FCMServiceEvent::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun notificationPayloadIsShown() {
        deliver("gcm.notification.title" to "Hello", "gcm.notification.body" to "World")

        val notification = shadowOf(manager).getNotification(234)
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("World", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.ic_stat_notification, notification.smallIcon.resId)
        assertTrue(notification.flags and Notification.FLAG_AUTO_CANCEL != 0)
        // The channel is looked up by the notification's own channel id, so this checks the
        // channel it was actually posted to.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(notification.channelId).importance)
        assertEquals("notification", notification.channelId)
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
    }

    @Test
    fun dataOnlyMessageShowsNothing() {
        // There is neither a title key nor a body key, so the message carries no notification
        // part.
        deliver("key" to "value")

        assertTrue(shadowOf(manager).allNotifications.isEmpty())
    }
}

// Stand-in for Firebase Cloud Messaging's RemoteMessage: the members the app calls, read from the delivering intent's extras.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val extras: Bundle) {
    val from: String? get() = extras.getString("from")

    val notification: Notification?
        get() = if (extras.containsKey(TITLE) || extras.containsKey(BODY))
            Notification(extras.getString(TITLE), extras.getString(BODY)) else null

    class Notification(val title: String?, val body: String?)

    companion object {
        const val TITLE = "gcm.notification.title"
        const val BODY = "gcm.notification.body"
    }
}

/*
 * The notification-access channel's target (CallDispatcher kind 5) and its policy. While a
 * playback session is active and the app has notification-policy access, the policy holds
 * notifications back by switching NotificationManager's interruption filter to priority only, and
 * puts back the filter it found when the last session ends.
 */
package notifications

import android.app.NotificationManager
import android.content.Context
import android.os.Build

class NotificationAccessHandler(val context: Context) {
    val policy = NotificationAccessPolicy(context)
}

class NotificationAccessPolicy(context: Context) {
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
    val activeSessions = LinkedHashSet<Int>()
    private var foundFilter: Int? = null

    fun isSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && manager != null

    fun isAccessGranted(): Boolean = isSupported() && manager!!.isNotificationPolicyAccessGranted

    fun refresh() {
        val granted = isAccessGranted()
        val found = foundFilter
        if (activeSessions.isNotEmpty() && granted) {
            if (found == null) {
                foundFilter = manager!!.currentInterruptionFilter
                manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
            }
        } else if (found != null) {
            // Without access the filter can't be put back; it stays as the user left it.
            if (granted) manager!!.setInterruptionFilter(found)
            foundFilter = null
        }
    }
}

/*
 * Forwards broadcast receiver registration with flags, and per-class cached lookups, to the
 * platform APIs.
 */
package compat

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import sk.meldelor.qrpay_lib.QrDisplayActivity

object GarmeTia {

    fun registerReceiverCompat(
        activity: QrDisplayActivity, receiver: BroadcastReceiver,
        filter: IntentFilter,
        flags: Int
    ): Intent? {
        // Returns a matching sticky broadcast Intent, or null if there is none.
        return activity.registerReceiver(receiver, filter, flags)
    }

    fun getCachedConstructor(
        cache: ClassValue<*>,
        clz: Class<*>?
    ): Any? {
        // ClassValue computes the value once per class, then returns the stored result.
        return cache[clz]
    }

}

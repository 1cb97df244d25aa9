/*
 * Suspend callback that reads the activity's Wi-Fi local IP address, stores it in the shared
 * GlobalData.address and logs it.
 */
package com.mivavel.pdj.photodj.activities

import com.mivavel.pdj.photodj.GlobalData
import kotlinx.coroutines.CoroutineScope
import timber.log.Timber

class AddressUpdater(private val activity:MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Stored globally, so later readers see the latest lookup.
        GlobalData.address = activity.getWifiLocalIpAddress()
        Timber.d("address=>${GlobalData.address}")
    }
}

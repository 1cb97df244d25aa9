/*
 * Reports a billing outcome to onSuccess: true only when result is true and a purchase is present,
 * false otherwise. After that it hides the progress HUD on the UI thread.
 */
package com.mivavel.pdj.photodj.activities

import kotlinx.coroutines.CoroutineScope
import timber.log.Timber

class PurchaseResultHandler(private val purchase: MainActivity.InAppPurchase?,private val result:Boolean,private val onSuccess:(Boolean)->Unit,private val activity:MainActivity) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {

        Timber.d("lunchBilling (purchase)=>$purchase")
        if (result) {
            if (purchase != null) {
                try {
                    Timber.d("lunchBilling (_purchase)=>$purchase")
                    // If onSuccess throws here, the catch calls it again with false, so it can run
                    // twice.
                    onSuccess.invoke(true)
                } catch (e: java.lang.Exception) {

                    e.printStackTrace()
                    Timber.d("lunchBilling (Exception)=>")
                    onSuccess.invoke(false)
                }
            } else {
                Timber.d("lunchBilling (purchase is null)=>")
                onSuccess.invoke(false)
            }

        } else {
            Timber.d("lunchBilling (error in result)=>")
            onSuccess.invoke(false)

        }
        // Posted to the UI thread because the HUD is a view; this runs after every branch.
        activity.runOnUiThread {
            activity.progressHUD.dismiss()

        }
    }
}

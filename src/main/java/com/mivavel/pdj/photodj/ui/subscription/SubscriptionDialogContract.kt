/*
 * Callbacks fired by the subscription dialog's monthly, yearly and cancel buttons.
 */
package com.mivavel.pdj.photodj.ui.subscription

interface SubscriptionDialogContract {
    fun monthly()
    fun yearly()
    fun cancel()
}

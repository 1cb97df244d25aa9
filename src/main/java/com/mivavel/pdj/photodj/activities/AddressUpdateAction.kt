/*
 * Zero-argument callback that passes a new AddressUpdater for this activity to its doAsync.
 */
package com.mivavel.pdj.photodj.activities

class AddressUpdateAction(private val activity:MainActivity):()->Unit {
    override fun invoke() {
        activity.doAsync(AddressUpdater(activity))
    }
}

/*
 * Zero-argument callback that finishes the given MainActivity when invoked.
 */
package com.mivavel.pdj.photodj.activities

class FinishAction(private val activity:MainActivity):()->Unit {
    override fun invoke() {
        activity.finish()
    }
}

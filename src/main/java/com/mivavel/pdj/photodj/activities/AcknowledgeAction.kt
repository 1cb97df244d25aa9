/*
 * Singleton zero-argument callback that does nothing when invoked.
 */
package com.mivavel.pdj.photodj.activities

object AcknowledgeAction:()->Unit {
    override fun invoke() {
        // noop
    }
}

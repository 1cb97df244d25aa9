/*
 * Purchase-completion callback that ignores both the success flag and the purchase.
 */
package com.mivavel.pdj.photodj.activities

object EmptyPurchaseCompletion:(Boolean, MainActivity.InAppPurchase?)->Unit {
    override fun invoke(ok: Boolean, purchase: MainActivity.InAppPurchase?) {
        // noop
    }
}

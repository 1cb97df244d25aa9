/*
 * A base activity with a spinner HUD that is built on first use, plus helpers to run a block on
 * the IO dispatcher and to switch to the main thread inside it.
 */
package com.mivavel.pdj.photodj.activities

import androidx.appcompat.app.AppCompatActivity
import com.kaopiz.kprogresshud.KProgressHUD
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class BaseActivity : AppCompatActivity() {

    internal val progressHUD: KProgressHUD by lazy {
        KProgressHUD.create(this)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setLabel("Please wait")
            .setCancellable(true)
            .setAnimationSpeed(2)
            .setDimAmount(0.5f)
    }

    /**
     * Each call launches in a fresh scope of its own, which is not tied to this activity.
     */
    fun doAsync(block: suspend CoroutineScope.() -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            block()
        }
    }

    suspend fun uiThread(block: suspend CoroutineScope.() -> Unit) {
        withContext(Dispatchers.Main) {
            block()
        }
    }
}

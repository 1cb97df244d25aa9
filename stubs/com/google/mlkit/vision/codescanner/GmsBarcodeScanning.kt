// Stand-in for ML Kit's code scanner (a camera device through Play services, not served here):
// startScan yields the next code that a caller queued with GmsBarcodeScanning.queue, and is
// cancelled when none is queued, as when the user closes the scanner.
package com.google.mlkit.vision.codescanner

import android.content.Context
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.barcode.common.Barcode
import java.util.concurrent.ConcurrentLinkedQueue

interface GmsBarcodeScanner {
    fun startScan(): Task<Barcode>
}

class GmsBarcodeScannerOptions private constructor() {
    class Builder {
        fun enableAutoZoom() = this
        fun build() = GmsBarcodeScannerOptions()
    }
}

object GmsBarcodeScanning {
    /** Codes that the stand-in camera will see, first in first out. */
    val queue = ConcurrentLinkedQueue<String>()

    fun getClient(context: Context, options: GmsBarcodeScannerOptions): GmsBarcodeScanner = object : GmsBarcodeScanner {
        override fun startScan(): Task<Barcode> {
            val code = queue.poll()
            if (code != null) return TaskCompletionSource<Barcode>().apply { setResult(Barcode(code)) }.task
            val cancel = CancellationTokenSource()
            val task = TaskCompletionSource<Barcode>(cancel.token).task
            cancel.cancel()
            return task
        }
    }
}

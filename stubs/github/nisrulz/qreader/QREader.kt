// Stand-in for the QREader camera library (a device, not served here): instead of reading the
// camera, a started reader detects the next code that a caller queued with QREader.queue.
package github.nisrulz.qreader

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import java.util.concurrent.ConcurrentLinkedQueue

interface QRDataListener {
    fun onDetected(data: String)
}

class QREader private constructor(private val listener: QRDataListener) {
    var isCameraRunning = false
        private set

    /** Starts the camera; the next queued code, if any, is detected on the main thread. */
    fun initAndStart(surfaceView: SurfaceView) {
        isCameraRunning = true
        Handler(Looper.getMainLooper()).post {
            val code = queue.poll()
            if (isCameraRunning && code != null) listener.onDetected(code)
        }
    }

    fun releaseAndCleanup() {
        isCameraRunning = false
    }

    class Builder(context: Context, surfaceView: SurfaceView, private val listener: QRDataListener) {
        fun facing(facing: Int) = this
        fun enableAutofocus(enable: Boolean) = this
        fun height(height: Int) = this
        fun width(width: Int) = this
        fun build() = QREader(listener)
    }

    companion object {
        const val BACK_CAM = 0

        /** Codes that the stand-in camera will see, first in first out. */
        val queue = ConcurrentLinkedQueue<String>()
    }
}

/*
 * Scans QR codes with the back camera and returns once a code yields a session id. onCreate builds
 * the reader on the camera surface with a detection listener. onResume starts the camera and
 * onPause releases it, so scanning runs only while the activity is in the foreground. A usable
 * code is stored in GlobalData.sessionId. Both that path and the back key end in finishForResult,
 * which sets result code 1001 with an intent naming MainActivity.
 */
package com.mivavel.pdj.photodj.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.SurfaceView
import androidx.appcompat.app.AppCompatActivity
import com.mivavel.pdj.photodj.GlobalData
import com.mivavel.pdj.photodj.R
import github.nisrulz.qreader.QRDataListener
import github.nisrulz.qreader.QREader

class QRScannerActivity : AppCompatActivity() {

    private lateinit var qrReader: QREader

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_scan)
        qrReader = QREader.Builder(this, findViewById(R.id.camera_view), object : QRDataListener {
            override fun onDetected(data: String) {
                Log.d("QREader", "Value : $data")
                // For example, the text "x:y:abc" splits into three parts, so sessionId becomes
                // "abc"; "x:y" has only two parts and scanning continues.
                val dataArray = data.split(":")
                // the session id is the third ':'-separated field; a code without one is skipped
                GlobalData.sessionId= dataArray.getOrNull(2) ?: return
                finishForResult()
            }
        }).facing(QREader.BACK_CAM)
            .enableAutofocus(true)
            .height(findViewById<SurfaceView>(R.id.camera_view).height)
            .width(findViewById<SurfaceView>(R.id.camera_view).width).build()
    }

    override fun onResume() {
        super.onResume()
        qrReader.initAndStart(findViewById(R.id.camera_view))
    }

    // Stop the camera on pause
    override fun onPause() {
        super.onPause()
        qrReader.releaseAndCleanup()
    }

    private fun finishForResult() {
        val intent = Intent()
        intent.setClass(this@QRScannerActivity, MainActivity::class.java)
        setResult(1001, intent)
        finish()
    }

    /**
     * The back key reports the same result code as a scan, so the caller cannot tell the two apart
     * by code alone.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishForResult()
        }
        return super.onKeyDown(keyCode, event)
    }
}

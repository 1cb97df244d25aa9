package com.mivavel.pdj.photodj.activities

import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.mivavel.pdj.photodj.GlobalData
import com.mivavel.pdj.photodj.widgets.pickphotoview.util.PickConfig
import timber.log.Timber

class BarcodeResultHandler(private val activity:MainActivity,private val scanner:GmsBarcodeScanner):(Barcode)->Unit {
    override fun invoke(barcode: Barcode) {
        val rawVal = barcode.rawValue
        if (rawVal != null) {
            Timber.d("rawValue ()=>$rawVal")
            // third colon-separated part is the session id, an optional fourth one the version code
            val argsTokens = rawVal.split(":")
            if (rawVal.startsWith("photodj://") && argsTokens.size >= 3) {

                GlobalData.sessionId = argsTokens[2];
                if(argsTokens.size > 3) {
                    GlobalData.versionCode = argsTokens[3];
                }
                SelectedPhotosActivity.startActivity(activity, PickConfig.PREVIEW_PHOTO_DATA);
            }
            else {
                // A wrong prefix or too few parts re-invokes the scanner with the same instance.
                MainActivity.scanBarcode(scanner, activity)
            }

        }
        else {
            MainActivity.scanBarcode(scanner, activity)
        }
    }

}

package com.mivavel.pdj.photodj

import android.Manifest
import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until cond holds, while background threads work; fails after 10 s. */
fun waitFor(what: String = "condition", cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}

fun grantPhotoPermissions() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED, Manifest.permission.WRITE_EXTERNAL_STORAGE)
}

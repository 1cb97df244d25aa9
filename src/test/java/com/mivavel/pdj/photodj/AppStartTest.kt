/*
 * Finds the launcher activity by querying the package manager with an ACTION_MAIN /
 * CATEGORY_LAUNCHER intent for this package. It starts that activity with both hosts pointed at a
 * local SlidesServer, prints the toolbar and tabs, then asserts them.
 */
package com.mivavel.pdj.photodj

import android.app.Activity
import android.content.Intent
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mivavel.pdj.photodj.activities.MainActivity
import com.mivavel.pdj.photodj.stubs.SlidesServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The README's start command: the launcher activity of the manifest, with the server
 * stand-in on 127.0.0.1; prints what its first screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val server = SlidesServer().start()

    @After
    fun stop() = server.stop()

    @Test
    fun launcherShowsToolbarAndNavigation() {
        // Both hosts must be set before the activity is built.
        GlobalData.eventHost = server.url
        GlobalData.slidesHost = server.url
        grantPhotoPermissions()
        val context = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // single() fails unless exactly one activity in the package answers the launcher intent.
        val launcher = context.packageManager.queryIntentActivities(launch, 0).single().activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launcher) as Class<Activity>).setup().get() as MainActivity

        val title = activity.findViewById<AppCompatTextView>(R.id.midTitle)
        // The title is filled in after setup, so this polls until it is non-empty.
        waitFor("the toolbar") { title.text.isNotEmpty() }
        val done = activity.findViewById<AppCompatTextView>(R.id.sureTextView).text.toString()
        val menu = activity.findViewById<BottomNavigationView>(R.id.navigation).menu
        val tabs = (0 until menu.size()).map { menu.getItem(it).title.toString() }
        println("PhotoDj started: $launcher (server stand-in at ${server.url})")
        println("  toolbar: '${title.text}'  [$done]")
        println("  bottom navigation: ${tabs.joinToString(" | ")}")

        assertEquals(activity.getString(R.string.pick_all_photo), title.text.toString())
        // Nothing is selected at launch, so the done label is the pick_photo_sure format with a
        // count of 0.
        assertEquals(String.format(activity.getString(R.string.pick_photo_sure), 0), done)
        assertEquals(listOf("Home", "Albums", "About"), tabs)
        // At launch the purchase state is -1 and no subscription is active.
        assertTrue(activity.purchaseState == -1 && !activity.isSubscriptionActive)
    }
}

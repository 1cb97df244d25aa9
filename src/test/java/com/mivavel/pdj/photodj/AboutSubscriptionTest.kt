/*
 * Robolectric tests of MainActivity covering the about tab and its email, the subscription offer
 * with prices and purchases taken from PlayStore's billing state, the subscribed dialog, the web
 * viewer and the help row. setUp empties PlayStore's products and purchases and clears
 * purchaseOnLaunch before each test, and each test then builds the activity through start.
 * tearDown stops PickPhotoHelper so that no photo load or selection carries over to the next test.
 * The subscription callback's answers collect in results, in the order they arrive.
 */
package com.mivavel.pdj.photodj

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import android.text.Html
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.PricingPhase
import com.android.billingclient.api.PricingPhases
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SubscriptionOfferDetails
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mivavel.pdj.photodj.activities.MainActivity
import com.mivavel.pdj.photodj.ui.AboutFragment
import com.mivavel.pdj.photodj.ui.SeeFragment
import com.mivavel.pdj.photodj.ui.subscription.SubscribedDialogFragment
import com.mivavel.pdj.photodj.widgets.HelpRow
import com.mivavel.pdj.photodj.widgets.pickphotoview.util.PickPhotoHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AboutSubscriptionTest {
    private lateinit var activity: MainActivity
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Product ids that the activity files as the monthly and yearly subscriptions.
     */
    private val monthly = "com_mivavel_subscription_monthly_premium"
    private val yearly = "com_mivavel_subscription_yearly_premium"

    @Before
    fun setUp() {
        PlayStore.products.clear()
        PlayStore.purchases.clear()
        PlayStore.purchaseOnLaunch = null
        grantPhotoPermissions()
    }

    @After
    fun tearDown() = PickPhotoHelper.stop()

    private fun start() {
        // setup drives the activity through create, start and resume; a non-empty midTitle then
        // marks the start as done.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        waitFor("the start") { activity.findViewById<TextView>(R.id.midTitle).text.isNotEmpty() }
    }

    /**
     * Builds one product with one offer of a single pricing phase. Micros are millionths, so
     * 4_990_000 is 4.99.
     */
    private fun product(id: String, period: String, micros: Long, price: String) = ProductDetails(id, "Premium", "Premium (PhotoDj)",
        listOf(SubscriptionOfferDetails("base", "offer-$id", PricingPhases(listOf(PricingPhase(period, price, "USD", micros))))))

    /**
     * A purchased yearly subscription, where acknowledged sets whether the store already counts it
     * as acknowledged.
     */
    private fun purchase(acknowledged: Boolean) = Purchase(listOf(yearly), "token-1", Purchase.PurchaseState.PURCHASED, acknowledged, true, 1_700_000_000_000)

    private fun openSubscription(): View {
        // Each answer from the dialog is appended to results.
        activity.showSubscriptionDialog { results += it }
        waitFor("the subscription dialog") { activity.subscriptionDialogFragment.view != null }
        return activity.subscriptionDialogFragment.requireView()
    }

    private val results = mutableListOf<Boolean>()

    @Test
    fun aboutTabShowsTheTextEmailsAndOffersTheSubscription() {
        start()
        // Selecting the notifications item opens the about tab, which is tagged "about".
        activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_notifications
        waitFor("the about tab") { activity.supportFragmentManager.findFragmentByTag("about")?.view != null }
        val about = activity.supportFragmentManager.findFragmentByTag("about")!!.requireView()
        assertEquals(Html.fromHtml(activity.getString(R.string.about_line1)).toString(), about.findViewById<TextView>(R.id.aboutTextView).text.toString())

        about.findViewById<Button>(R.id.buttonEmail).performClick()
        // The email button starts a chooser, and the send intent sits in the chooser's
        // EXTRA_INTENT.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_SEND, "message/rfc822"), listOf(send.action, send.type))
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT)!!.endsWith("v1.0 (1)"))
        // The body names the platform and its API level.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("sent from android,\n") && send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(" API-35"))

        // The subscription button opens the activity's subscription dialog.
        about.findViewById<Button>(R.id.buttonSubscription).performClick()
        waitFor("the subscription dialog") { activity.subscriptionDialogFragment.view != null }
    }

    @Test
    fun pricesComeFromBillingAndAPurchaseSucceedsOnlyWhenMade() {
        start()
        var dialog = openSubscription()
        // With no products loaded, the price shows as zero.
        assertEquals("Monthly ($0.00)", dialog.findViewById<Button>(R.id.monthlyButton).text.toString())
        dialog.findViewById<Button>(R.id.cancelButton).performClick()
        // Cancel answers false, once.
        assertEquals(listOf(false), results)

        PlayStore.products += listOf(product(monthly, "P1M", 4_990_000, "$4.99"), product(yearly, "P1Y", 39_990_000, "$39.99"))
        // Starts a new activity, so the products are queried again.
        start()
        assertEquals(MainActivity.TransactionType.MonthlySubscription, activity.products[monthly]!!.type)
        // 39_990_000 micros give 39.99, and the P1Y period gives the yearly type.
        assertEquals(listOf(39.99, "USD", "P1Y"), activity.products[yearly]!!.let { listOf(it.unitPrice, it.currencySymbol, it.units) })
        assertEquals(MainActivity.TransactionType.YearlySubscription, activity.products[yearly]!!.type)
        dialog = openSubscription()
        assertEquals("Yearly ($39.99)", dialog.findViewById<Button>(R.id.yearlyButton).text.toString())
        // Twelve months at 4.99 cost 59.88; subtracting the yearly 39.99 leaves 19.89.
        assertEquals("You save USD 19.89 a year with yearly subscription!", dialog.findViewById<TextView>(R.id.hintTextView).text.toString())
        dialog.findViewById<TextView>(R.id.termsTextView).performClick()
        // The terms text opens a link with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)

        // cancelled in the store
        dialog.findViewById<Button>(R.id.monthlyButton).performClick()
        // With purchaseOnLaunch null, the store flow ends without a purchase: the answer is false,
        // the dialog closes and the HUD is hidden.
        waitFor("the answer") { results.size == 2 }
        assertEquals(listOf(false, false), results)
        assertFalse(activity.subscriptionDialogFragment.isAdded)
        assertFalse(activity.progressHUD.isShowing())

        // bought and acknowledged
        PlayStore.purchaseOnLaunch = purchase(acknowledged = false)
        // The store now returns an unacknowledged purchase. The answer is true, and the activity
        // acknowledges it as the single recorded purchase.
        openSubscription().findViewById<Button>(R.id.yearlyButton).performClick()
        waitFor("the answer") { results.size == 3 }
        assertEquals(true, results.last())
        assertTrue(PlayStore.purchases.single().isAcknowledged)
    }

    @Test
    fun anActiveSubscriptionShowsTheSubscribedDialog() {
        // An acknowledged purchase exists before the start, so the subscribed dialog shows instead
        // of the offer.
        PlayStore.purchases += purchase(acknowledged = true)
        start()
        activity.showSubscriptionDialog { results += it }
        waitFor("the subscribed dialog") { activity.supportFragmentManager.findFragmentByTag("SubscribedDialog")?.view != null }
        val subscribed = activity.supportFragmentManager.findFragmentByTag("SubscribedDialog") as SubscribedDialogFragment
        subscribed.requireView().findViewById<Button>(R.id.cancelButton).performClick()
        waitFor("it to close") { !subscribed.isAdded }
        // Closing the subscribed dialog sends no answer to the callback.
        assertTrue(results.isEmpty())
    }

    @Test
    fun olderScreensWebViewerAboutAndHelpRow() {
        start()
        val navigation = activity.findViewById<BottomNavigationView>(R.id.navigation)
        val see = SeeFragment()
        // commitNow attaches the fragment at once, so its view and WebView exist on the next line.
        activity.supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, see, "see").commitNow()
        val web = see.requireView().findViewById<WebView>(R.id.seeWebView)
        assertTrue(web.settings.javaScriptEnabled)
        assertEquals("https://app.example/#mobile", shadowOf(web).lastLoadedUrl)
        // Opening the screen logs a content view under the Answers tag.
        assertTrue(ShadowLog.getLogsForTag("Answers").single().msg.contains("contentName=See"))

        shadowOf(web).webViewClient.onPageFinished(web, "https://app.example/#mobile")
        // Two seconds after the page finishes loading, the navigation bar hides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(View.GONE, navigation.visibility)
        val touch = shadowOf(web).onTouchListener
        // the taps reach the page as well
        assertFalse(touch.onTouch(web, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0)))
        assertFalse(touch.onTouch(web, MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10f, 10f, 0)))
        // A tap brings the navigation bar back, which shows once the looper has run for two more
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(View.VISIBLE, navigation.visibility)
        // Links are not loaded in the viewer: returning true marks the link as handled, and the
        // URL goes to another activity.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "http://example.com/help"))
        assertEquals("http://example.com/help", shadowOf(activity).nextStartedActivity.dataString)

        // turned, the kept viewer shows its spinner on the new screen
        controller.recreate()
        activity = controller.get()
        // The latest dialog is the spinner. Its context chain, unwrapped through ContextWrapper,
        // must reach the recreated activity and not the destroyed one.
        val spinner = ShadowDialog.getLatestDialog()
        assertTrue(spinner.isShowing)
        assertSame(activity, generateSequence(spinner.context) { (it as? ContextWrapper)?.baseContext }.first { it is Activity })

        val about = AboutFragment()
        activity.supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, about).commitNow()
        assertTrue(about.requireView().findViewById<TextView>(R.id.aboutTextView).text.startsWith("PhotoDj"))
        about.requireView().findViewById<Button>(R.id.buttonEmail).performClick()
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // This time the whole subject is checked, where the first test checked only its end.
        assertEquals("PhotoDj v1.0 (1)", send.getStringExtra(Intent.EXTRA_SUBJECT))

        val row = HelpRow(activity)
        // HelpRow takes either styled text or a plain string, and the tags are dropped from the
        // text it shows.
        row.setText(Html.fromHtml("<b>Scan</b> the code"))
        row.setTextGravity(Gravity.CENTER)
        assertEquals("Scan the code", row.findViewById<TextView>(R.id.helpRowText).text.toString())
        assertEquals(Gravity.CENTER, row.findViewById<TextView>(R.id.helpRowText).gravity)
        // A plain string replaces the styled text.
        row.setText("Plain")
        assertEquals("Plain", row.findViewById<TextView>(R.id.helpRowText).text.toString())
    }
}

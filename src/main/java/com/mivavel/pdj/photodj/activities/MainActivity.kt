/*
 * Runs the app's main screen: a bottom navigation switching between a photo picker (grid and list
 * fragments), an albums tab and an about tab, plus the flows that turn picked photos into a
 * presentation and sell a subscription. onCreate sets up the shared PickModel in GlobalData, binds
 * the views, registers with EventBus, schedules CameraStartupAction and connects the
 * BillingClient; a successful connection runs loadAllSKUs, which fills productDetailsSource,
 * updates products and sets the subscription flags that showSubscriptionDialog reads. The
 * selection lives in the list shared with PickPhotoHelper, EventBus events refresh the confirm
 * button through sure(), and pressShow opens the dialog that either saves an album or starts a QR
 * scan. A purchase passes through lunchBilling, purchasesUpdatedListener and acknowledgePurchase
 * before the stored purchaseCompletion is called, and finish() undoes the EventBus registration
 * and stops PickPhotoHelper.
 */
package com.mivavel.pdj.photodj.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.fragment.app.FragmentTransaction
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.mivavel.pdj.photodj.GlobalData
import com.mivavel.pdj.photodj.R
import com.mivavel.pdj.photodj.api.FileAPI
import com.mivavel.pdj.photodj.ui.NewPresentationDialogContract
import com.mivavel.pdj.photodj.ui.NewPresentationDialogFragment
import com.mivavel.pdj.photodj.ui.about.AboutFragment
import com.mivavel.pdj.photodj.ui.albums.Album
import com.mivavel.pdj.photodj.ui.albums.AlbumsFragment
import com.mivavel.pdj.photodj.ui.albums.Slide
import com.mivavel.pdj.photodj.ui.show.GridFragment
import com.mivavel.pdj.photodj.ui.show.ListFragment
import com.mivavel.pdj.photodj.ui.subscription.SubscribedDialogFragment
import com.mivavel.pdj.photodj.ui.subscription.SubscriptionDialogContract
import com.mivavel.pdj.photodj.ui.subscription.SubscriptionDialogFragment
import com.mivavel.pdj.photodj.widgets.pickphotoview.event.PickFinishEvent
import com.mivavel.pdj.photodj.widgets.pickphotoview.event.PickImageEvent
import com.mivavel.pdj.photodj.widgets.pickphotoview.extensions.alphaColor
import com.mivavel.pdj.photodj.widgets.pickphotoview.extensions.color
import com.mivavel.pdj.photodj.widgets.pickphotoview.extensions.drawable
import com.mivavel.pdj.photodj.widgets.pickphotoview.extensions.string
import com.mivavel.pdj.photodj.widgets.pickphotoview.model.PickModel
import com.mivavel.pdj.photodj.widgets.pickphotoview.util.PickConfig
import com.mivavel.pdj.photodj.widgets.pickphotoview.util.PickPhotoHelper
import com.mivavel.tools.alert
import com.mellarix.eventbus.EventBus
import com.mellarix.eventbus.Subscriber
import timber.log.Timber
import java.io.Serializable
import java.net.NetworkInterface
import java.net.SocketException
import java.text.SimpleDateFormat
import java.util.Date

class MainActivity : BaseActivity() {

    //region Fields
    // ============================================================================================
    private val pickModel = PickModel()
    /**
     * Either PICK_GIRD or PICK_LIST; switch_ flips it, and showFragment uses it to choose which of
     * gridFragment and listFragment is visible.
     */
    private var mode = PickConfig.PICK_GIRD
    /**
     * Request code compared in onActivityResult; it holds 0.
     */
    private var REQUEST_CAMERA_PERMISSION = 0

    /**
     * Holds the list reference taken from PickPhotoHelper when the activity is built, so picks
     * made inside the grid and list fragments appear here without copying.
     */
    internal val selectImages: MutableList<String> = PickPhotoHelper.selectImages

    /**
     * Created once per activity and reused, so showFragment can show and hide the same instance
     * instead of building a new one on each switch.
     */
    internal val gridFragment = GridFragment()
    private val listFragment = ListFragment()

    lateinit var navigation: BottomNavigationView
    lateinit var appbar: AppBarLayout
    private lateinit var toolbar: Toolbar
    private lateinit var midTitle: AppCompatTextView
    private lateinit var sureTextView: AppCompatTextView
    private lateinit var addTextView: AppCompatTextView
    private lateinit var selectArrow: AppCompatImageView
    private lateinit var switchLayout: RelativeLayout

    /**
     * 0 for home, 1 for albums and 3 for about; no tab sets 2. onActivityResult offers to clear
     * the selection only while this is 0.
     */
    var selectedTab = 0
    //endregion

    //region Navigation
    // ============================================================================================
    fun showNavigationBar(show: Boolean) {
        // GONE rather than INVISIBLE, so the fragment container can take the space the bar used.
        navigation.visibility = if (show) BottomNavigationView.VISIBLE else BottomNavigationView.GONE
    }

    /**
     * Each handled item returns true so the bar marks it as selected; an unknown id falls through
     * to false and the selection does not change.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item: MenuItem ->
        when (item.itemId) {
            R.id.navigation_home -> {
                initToolbar()
                hideOrShowToolbar(true)
                // Checking the permission may also trigger the system request; when it is missing,
                // getData runs later from onRequestPermissionsResult.
                if (isCameraPermissionGranted(this)) {
                    getData()
                }
                selectedTab = 0
                // With no album selected, a scanned QR code presents the photos picked here.
                GlobalData.selectedAlbum = null
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_albums -> {
                selectedTab = 1
                hideOrShowToolbar(false)
                // replace removes gridFragment and listFragment from the container as well;
                // showFragment adds them back when home is chosen again.
                showTabFragment(AlbumsFragment(), "Albums")
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_notifications -> {
                selectedTab = 3
                hideOrShowToolbar(false)
                showTabFragment(AboutFragment(), "about")
                return@OnNavigationItemSelectedListener true
            }
        }
        false
    }
    //endregion

    //region Life cycle
    // ============================================================================================
    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, as the splash screen library expects, so the splash theme
        // is swapped before any view is inflated.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        window.statusBarColor = Color.WHITE
        // The model must be filled in and stored in GlobalData before initToolbar or getData run,
        // because both do nothing when GlobalData.model is null. Here up to 50 photos can be
        // picked and the grid uses 4 columns.
        pickModel.pickPhotoSize = 50
        pickModel.spanCount = 4
        pickModel.isShowCamera = false
        pickModel.toolbarColor = R.color.colorPrimary
        pickModel.statusBarColor = R.color.colorPrimaryDark
        pickModel.toolbarTextColor = R.color.black
        pickModel.selectIconColor = R.color.colorAccent
        pickModel.lightStatusBar = false
        pickModel.isShowGif = true
        pickModel.showVideo = false
        GlobalData.model = pickModel
        setContentView(R.layout.activity_main)

        navigation = findViewById(R.id.navigation)
        appbar = findViewById(R.id.appbar)
        toolbar = findViewById(R.id.toolbar)
        midTitle = findViewById(R.id.midTitle)
        sureTextView = findViewById(R.id.sureTextView)
        addTextView = findViewById(R.id.addTextView)
        selectArrow = findViewById(R.id.selectArrow)
        switchLayout = findViewById(R.id.switchLayout)

        // Only after this do tab taps reach mOnNavigationItemSelectedListener; the views above
        // must already be bound because the handlers use them.
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        // Registration enables the @Subscriber methods textChange and pick; finish() unregisters
        // again.
        EventBus.register(this)

        // Waits one second inside doAsync and then hands CameraStartupAction to uiThread; an
        // interruption only prints its stack trace and the action still runs.
        doAsync {
            try {
                Thread.sleep(1000)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            uiThread(CameraStartupAction(this@MainActivity))
        }

        Timber.d("billingClient before->")
        // purchasesUpdatedListener is given to the client here, so every result of a later
        // launchBillingFlow comes back through that listener.
        billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Timber.d("billingClient ok1->")
                // Products and purchases are queried only after a successful setup; on any other
                // code, or on disconnect, productDetailsSource stays empty and lunchBilling cannot
                // start a flow.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Timber.d("billingClient ok2->")
                    loadAllSKUs()
                }
            }

            override fun onBillingServiceDisconnected() {
                Timber.d("billingClient failed->")
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // The address is read again on each resume because the network can change while the app is
        // in the background; null means no matching interface was found.
        doAsync {
            GlobalData.address = getWifiLocalIpAddress()
            Timber.d("address=>${GlobalData.address}")
        }
    }

    internal fun hideOrShowToolbar(show: Boolean) {
        try {
            // Slides the app bar up by its own height to hide it, or back to 0 to show it; with a
            // height of 168 px, hiding animates translationY to -168f. ToolbarAnimatorListener
            // receives the same flag.
            appbar.animate().translationY((if (show) 0 else -appbar.height).toFloat()).setInterpolator(DecelerateInterpolator()).setListener(ToolbarAnimatorListener(show, this)).start()
        } catch (e: Exception) {
            e.printStackTrace()
            // On an exception the animation is cancelled, leaving the bar wherever it stopped.
            appbar.animate().cancel()
        }
    }

    private fun showTabFragment(f: androidx.fragment.app.Fragment, tag: String) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragmentContainer, f, tag)
        // commitAllowingStateLoss does not throw when the state was already saved, but the change
        // can then be lost if the activity is recreated.
        transaction.commitAllowingStateLoss()
    }

    /**
     * The about and see fragments are removed first; gridFragment and listFragment are added only
     * when their tags are not found, so calling this again does not stack duplicates, and then
     * exactly one of the two is shown according to mode.
     */
    private fun showFragment() {
        val transaction = supportFragmentManager.beginTransaction()

        supportFragmentManager.findFragmentByTag("about")?.apply {
            transaction.remove(this)
        }

        supportFragmentManager.findFragmentByTag("see")?.apply {
            transaction.remove(this)
        }
        if (supportFragmentManager.findFragmentByTag("GridFragment") == null) {
            transaction.add(R.id.fragmentContainer, gridFragment, "GridFragment")
        }
        if (supportFragmentManager.findFragmentByTag("ListFragment") == null) {
            transaction.add(R.id.fragmentContainer, listFragment, "ListFragment")
        }
        if (mode == PickConfig.PICK_GIRD) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).show(gridFragment).hide(listFragment).commitAllowingStateLoss()
        } else if (mode == PickConfig.PICK_LIST) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).show(listFragment).hide(gridFragment).commitAllowingStateLoss()
        }
    }

    /**
     * The order of the cases matters: on API 34 a user who allowed only selected photos fails the
     * first test and reaches partialAccess, while a full READ_MEDIA_IMAGES grant wins first. Below
     * API 33 only READ_EXTERNAL_STORAGE is checked.
     */
    private fun checkPhotosAccess(fullAccess: () -> Unit, partialAccess: () -> Unit, deniedAccess: () -> Unit) {
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED -> {
                fullAccess()
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE  &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED -> {
                partialAccess()
            }
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED -> {
                fullAccess()
            }

            else -> {
                deniedAccess()
            }
        }
    }

    /**
     * Returns true only when the camera and the storage or media permission are both granted;
     * otherwise it starts a system request with code 1 and returns false, and the answer arrives
     * in onRequestPermissionsResult.
     */
    internal fun isCameraPermissionGranted(activity: Activity): Boolean {
        var res = false
        // Below API 33 storage access is checked through WRITE_EXTERNAL_STORAGE; from API 33 on,
        // either media permission is enough next to CAMERA.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Timber.d("Permission is granted 1")
                res = true
            } else {
                Timber.d("Permission is revoked 1")
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
                res = false
            }
        } else {
            if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                (activity.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED ||
                        activity.checkSelfPermission(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED)) {
                Timber.d("Permission is granted 2")
                res = true
            } else {
                Timber.d("Permission is revoked 2")
                // READ_MEDIA_VISUAL_USER_SELECTED is requested only above API 33, since it exists
                // only from API 34.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                    ActivityCompat.requestPermissions(activity, arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED), 1)
                } else {
                    ActivityCompat.requestPermissions(activity, arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_MEDIA_IMAGES), 1)
                }
                res = false
            }
        }
        return res
    }

    /**
     * Same checks as isCameraPermissionGranted but without requesting anything, so calling it from
     * onRequestPermissionsResult cannot reopen the prompt in a loop.
     */
    private fun isPermissionGranted(activity: Activity): Boolean {
        var res = false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Timber.d("Permission is granted 11")
                res = true
            } else {
                Timber.d("Permission is revoked 11")
                res = false
            }
        } else {
            if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                (activity.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED ||
                        activity.checkSelfPermission(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED)) {
                Timber.d("Permission is granted 12")
                res = true
            } else {
                Timber.d("Permission is revoked 12")
                res = false
            }
        }
        return res
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The decision comes from checking the permissions again, not from grantResults or
        // requestCode, so a result from the addTextView request also lands here and reloads the
        // photos when access is now sufficient.
        if (isPermissionGranted(this)) {
            initToolbar()
            hideOrShowToolbar(true)
            getData()
            //resume tasks needing this permission
            Timber.d("Permission: ${permissions.firstOrNull()}was ${grantResults.firstOrNull()}")
        } else {
            alert(this@MainActivity, "The App will not work without permission!", PermissionAlertBuilder).build().show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Timber.d("*** onActivityResult${resultCode}")
        // A result for request 1001 opens SelectedPhotosActivity only when a scan has stored a
        // session id; showQRCodeScanner clears it first.
        if (requestCode == 1001 && GlobalData.sessionId.isNotEmpty()) {
            SelectedPhotosActivity.startActivity(this, PickConfig.PREVIEW_PHOTO_DATA)
        } else if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (resultCode == Activity.RESULT_OK) {
                Timber.d("*** camera *** RESULT_OK")
            } else {
                Timber.d("*** camera *** .")
            }
        } else if (requestCode == PickConfig.PREVIEW_PHOTO_DATA) {
            // After returning from the preview on the home tab with photos still selected, the
            // user is asked whether to clear them; ImageSelectionResetAction does the clearing.
            if (selectImages.isNotEmpty() && selectedTab == 0) {
                alert(this@MainActivity, "Would you like to deselect all selected photos?") {
                    title = "PhotoDj"
                    positiveButton("Yes, deselect", ImageSelectionResetAction(this@MainActivity))
                    negativeButton("No", CancelNoOpAction)
                }.build().show()
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
    //endregion

    internal fun getData() {
        // Starts loading the device photos through PickPhotoHelper, passing the GIF flag and the
        // content resolver; without a model nothing is loaded.
        GlobalData.model?.let {
            PickPhotoHelper.start(it.isShowGif, applicationContext.contentResolver)
        }
    }

    //region Photos logic
    // ============================================================================================
    internal fun initToolbar() {
        // The select arrow icon; it is tinted below according to the model before being set as the
        // arrow's background.
        val d: Drawable = drawable(this, R.drawable.pick_svg_select)
        GlobalData.model?.let { model ->
            toolbar.setBackgroundColor(color(this, model.toolbarColor))
            midTitle.setTextColor(color(this, model.toolbarTextColor))
            sureTextView.setTextColor(alphaColor(this, color(this, R.color.pick_gray)))
            midTitle.text = string(this, R.string.pick_all_photo)
            // Shows the count in the confirm label; with 3 photos selected, the string resource is
            // formatted with 3. sure() later refreshes it after each pick.
            sureTextView.text = String.format(string(this, R.string.pick_photo_sure), selectImages.size)
            sureTextView.setOnClickListener {
                pressShow()
            }
            // Tapping the add text asks for READ_MEDIA_IMAGES again on API 33 and above; on older
            // versions the tap does nothing.
            addTextView.setOnClickListener {
                // Request the READ_MEDIA_IMAGES permission
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_MEDIA_IMAGES), 1)
                }
            }
            // With full access the add text is hidden; with only selected photos or no access it
            // is shown so the user can widen the grant.
            checkPhotosAccess(
                { addTextView.visibility = View.INVISIBLE },
                {
                    addTextView.visibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) View.VISIBLE else View.INVISIBLE
                },
                { addTextView.visibility = View.VISIBLE }
            )
            // onCreate sets lightStatusBar to false, so the blue_accent tint is the one used here.
            if (!model.lightStatusBar) {
                d.setColorFilter(color(this, R.color.blue_accent), PorterDuff.Mode.SRC_IN)
            } else {
                d.setColorFilter(color(this, R.color.pick_gray), PorterDuff.Mode.SRC_IN)
            }
            selectArrow.setBackgroundDrawable(d)
            switchLayout.setOnClickListener {
                switch_()
            }
            // Called last so the grid and list fragments are attached after the toolbar reflects
            // the current model.
            showFragment()
        }
    }

    /**
     * Rotates the arrow to 180 degrees in list mode and back to 0 in grid mode, so it shows which
     * view is active; any other mode value leaves everything unchanged apart from the showFragment
     * call.
     */
    private fun switch_() {
        if (mode == PickConfig.PICK_GIRD) {
            mode = PickConfig.PICK_LIST
            selectArrow.rotation = 180.0f
        } else if (mode == PickConfig.PICK_LIST) {
            mode = PickConfig.PICK_GIRD
            selectArrow.rotation = 0.0f
        }
        showFragment()
    }

    fun showQRCodeScanner() {
        // Clearing the id first means the sessionId.isNotEmpty() check in onActivityResult only
        // sees a value stored after this scan began.
        GlobalData.sessionId = ""
        val optionsBuilder = GmsBarcodeScannerOptions.Builder()
        optionsBuilder.enableAutoZoom()
        val scanner = GmsBarcodeScanning.getClient(this, optionsBuilder.build())
        scanBarcode(scanner, this)
    }
    //endregion

    //region Presentation handling
    // ============================================================================================
    val subscriptionDialogFragment = SubscriptionDialogFragment()
    private val subscribedDialogFragment = SubscribedDialogFragment()

    fun showSubscriptionDialog(success: (Boolean) -> Unit) {
        // Both flags come from the queryPurchasesAsync callback in loadAllSKUs; until it returns
        // they are false, so the plan choice is offered.
        if (isAcknowledged && isSubscriptionActive) {
            subscribedDialogFragment.show(supportFragmentManager, "SubscribedDialog")
        } else {
            subscriptionDialogFragment.delegate = object : SubscriptionDialogContract {
                override fun monthly() {
                    subscriptionDialogFragment.dismiss()
                    // skuList index 0 is the monthly product and index 1 the yearly one.
                    processSubscription(skuList[0], success)
                }

                override fun yearly() {
                    subscriptionDialogFragment.dismiss()
                    processSubscription(skuList[1], success)
                }

                override fun cancel() {
                    // Cancelling reports false to the caller so it can undo whatever was waiting
                    // for the subscription.
                    success(false)
                    subscriptionDialogFragment.dismiss()
                }
            }
            subscriptionDialogFragment.show(supportFragmentManager, "SubscriptionDialog")
        }
    }

    private fun processSubscription(productId: String, success: (Boolean) -> Unit) {
        Timber.d("lunchBilling (productId)=>")
        progressHUD.show()
        subscriptionDialogFragment.dismiss()
        // The billing callback is wrapped in PurchaseResultHandler and posted with uiThread, which
        // receives the purchase, the outcome and the caller's success callback.
        lunchBilling(productId) { isSuccess, purchase ->
            doAsync {
                uiThread(PurchaseResultHandler(purchase, isSuccess, success, this@MainActivity))
            }
        }
    }

    private fun pressShow() {
        // Nothing happens with an empty selection; sure() also keeps the button disabled in that
        // case.
        if (selectImages.isNotEmpty()) {
            val intent = Intent()
            intent.putExtra(PickConfig.INTENT_IMG_LIST_SELECT, selectImages as Serializable)
            // The selected paths go into the activity result under INTENT_IMG_LIST_SELECT, with
            // PICK_PHOTO_DATA as the result code.
            setResult(PickConfig.PICK_PHOTO_DATA, intent)

            val newPresentationDialog = NewPresentationDialogFragment()
            newPresentationDialog.delegate = object : NewPresentationDialogContract {
                override fun createNewAlbumWithName(name: String) {
                    val album = Album(name = name)
                    // Each selected path becomes one Slide in selection order; the album is not
                    // stored here but handed with the dialog to AlbumCountCheck, which gets the
                    // result of FileAPI.getCustomFiles.
                    if (selectImages.isNotEmpty()) {
                        selectImages.forEach {
                            val slide = Slide(localId = it)
                            album.slides.add(slide)
                        }
                        FileAPI.getCustomFiles(this@MainActivity, AlbumCountCheck(this@MainActivity, album, newPresentationDialog))
                    }
                }

                override fun presentPhotos() {
                    // The scanner starts before the dialog is dismissed; BarcodeResultHandler then
                    // handles the code that is read.
                    showQRCodeScanner()
                    newPresentationDialog.dismiss()
                }

                override fun presentRemote(name: String) {
                }
            }
            newPresentationDialog.show(supportFragmentManager, "NewPresentationDialog")
        }
    }

    internal fun sure() {
        if (GlobalData.model != null) {
            // The confirm button is enabled only when photos are selected and a local IPv4 address
            // is known; otherwise it is disabled and shown in a faded gray.
            if (selectImages.isEmpty() || GlobalData.address == null) {
                sureTextView.isEnabled = false
                sureTextView.setTextColor(alphaColor(this, color(this, R.color.pick_gray)))
            } else {
                sureTextView.isEnabled = true
                sureTextView.setTextColor(color(this, R.color.blue_accent))
            }
            sureTextView.text = String.format(string(this, R.string.pick_photo_sure), selectImages.size)
            // A missing address also raises a dialog whose Ok button runs AddressUpdateAction.
            if (GlobalData.address == null) {
                alert(this, "PhotoDj app will not work without WiFi enabled. Please make sure that both of your devices on the same network.") {
                    title = "PhotoDj"
                    positiveButton("Ok", AddressUpdateAction(this@MainActivity))
                }.build().show()
            }
        }
    }
    //endregion

    // region Finish
    // ============================================================================================
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // In list mode the back key returns to the grid instead of leaving; in grid mode the user
        // is asked before closing. false is returned for the back key without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mode != PickConfig.PICK_GIRD) {
                switch_()
            } else {
                alert(this@MainActivity, "Would you like to close the app?") {
                    title = "PhotoDj"
                    positiveButton("Yes", FinishAction(this@MainActivity))
                    negativeButton("No", NoOpAction)
                }.build().show()
            }
            return false
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Runs on each PickImageEvent posted to EventBus, so the confirm button and count follow every
     * pick and unpick.
     */
    @Subscriber
    private fun textChange(event: PickImageEvent?) {
        sure()
    }

    /**
     * Only events posted with the tag "switch" reach this method; it flips the grid or list mode
     * and titles the screen with the folder's dirName.
     */
    @Subscriber(tag = "switch")
    private fun pick(event: PickFinishEvent) {
        if (GlobalData.model != null) {
            switch_()
            midTitle.text = event.dirName
        }
    }

    override fun finish() {
        super.finish()
        // The transition is set right after finish so the closing animation replaces the default
        // one.
        overridePendingTransition(R.anim.activity_anim_not_change, R.anim.activity_anim_top_to_bottom)
        EventBus.unRegister(this)
        PickPhotoHelper.stop()
        // Swapping to pick_null_layout drops the main view tree once the activity is closing.
        setContentView(R.layout.pick_null_layout)
    }
    // endregion

    //region Utilities
    // ============================================================================================
    internal fun getWifiLocalIpAddress(): String? {
        // Goes through the interfaces whose names contain wlan or ncm0 and returns the first
        // non-loopback address of 4 bytes, meaning IPv4; an IPv6 address has 16 bytes and is
        // skipped. A SocketException or no match gives null, which sure() treats as no WiFi.
        try {
            val networkInterfaces = NetworkInterface.getNetworkInterfaces()
            while (networkInterfaces.hasMoreElements()) {
                val networkInterface = networkInterfaces.nextElement()
                if (networkInterface.name.contains("wlan") || networkInterface.name.contains("ncm0")) {
                    val interfaceAddresses = networkInterface.inetAddresses
                    while (interfaceAddresses.hasMoreElements()) {
                        val inetAddress = interfaceAddresses.nextElement()
                        // That fixed address is returned as soon as it is seen, before the general
                        // IPv4 check is applied.
                        if (inetAddress.hostAddress.equals("192.168.43.1", true)) {
                            return "192.168.43.1"
                        }
                        if (!inetAddress.isLoopbackAddress && inetAddress.address.size == 4) {
                            System.out.print(inetAddress.hostAddress)
                            return inetAddress.hostAddress
                        }
                    }
                }
            }
        } catch (ex: SocketException) {
            Timber.d(ex.toString())
        }
        return null
    }
    //endregion



    //region Billing
    // ============================================================================================

    private lateinit var billingClient: BillingClient
    private var billingFlowParams: BillingFlowParams? = null
    private var selectedProduct: ProductDetails? = null
    /**
     * Filled in when an unacknowledged purchase arrives and passed to purchaseCompletion once
     * acknowledgePurchase succeeds.
     */
    private var currentPurchase: InAppPurchase? = null
    /**
     * Gets the outcome of every launchBillingFlow call. Only an OK code with a purchase list can
     * lead to success; already owned, user cancelled and every other code all report false.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        Timber.d("MainActivity", "billingClient responseCode=>${billingResult.responseCode}")
        when {
            billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null -> {
                // purchaseCompletion runs once for each purchase in the list, and currentPurchase
                // holds the last one built.
                for (purchase in purchases) {
                    Timber.d("billingClient purchase=>$purchase")
                    when (purchase.purchaseState) {
                        Purchase.PurchaseState.PURCHASED -> {
                            if (!purchase.isAcknowledged) {
                                val purchaseToken = purchase.purchaseToken
                                // Handed to purchaseCompletion once the purchase is acknowledged.
                                val product = products[purchase.products.first()]
                                // The price and currency come from products when the id is known
                                // and fall back to empty strings otherwise; the amount is always
                                // "1" and the purchase token serves as transactionId, next to the
                                // purchase time as Date text and as milliseconds.
                                currentPurchase = InAppPurchase(purchase.products.first(), product?.totalPrice ?: "", product?.currencySymbol ?: "", "1",
                                    purchaseToken, Date(purchase.purchaseTime).toString(), purchase.purchaseTime.toString(), "", "", "")
                                acknowledgePurchase(purchaseToken)
                            } else {
                                // A purchase that is already acknowledged reports false, like a
                                // pending or unspecified state.
                                purchaseCompletion(false, null)
                            }
                        }
                        else -> {
                            purchaseCompletion(false, null)
                        }
                    }
                }
            }
            billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                purchaseCompletion(false, null)
            }
            billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED -> {
                purchaseCompletion(false, null)
            }
            else -> {
                purchaseCompletion(false, null)
            }
        }
    }
    /**
     * Placeholder until lunchBilling stores the caller's callback; purchases that arrive before
     * that call go to EmptyPurchaseCompletion.
     */
    private var purchaseCompletion: (Boolean, InAppPurchase?) -> Unit = EmptyPurchaseCompletion

    /**
     * Starts the Play purchase screen for a subscription already loaded into productDetailsSource,
     * using the first offer's token. When the id has no loaded details or no offer token, no flow
     * starts and completion is not called.
     */
    fun lunchBilling(productId: String, completion: (Boolean, InAppPurchase?) -> Unit) {
        // Saved first so that purchasesUpdatedListener and acknowledgePurchase, which run later,
        // call back this caller.
        purchaseCompletion = completion
        selectedProduct = productDetailsSource[productId]
        selectedProduct?.apply {
            val offerToken = subscriptionOfferDetails?.first()?.offerToken
            if (offerToken != null) {
                val productDetailsParamsList = listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(this)
                        .setOfferToken(offerToken)
                        .build()
                )
                billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build()
                val billingResult = billingClient.launchBillingFlow(this@MainActivity, billingFlowParams!!)
                if (billingResult == null) {
                    completion(false, null)
                }
            }
        }
    }

    private var price: String = "5.99"
    private var priceCurrencyCode: String = "$"
    private val productDetailsSource = mutableMapOf<String, ProductDetails>()
    /**
     * Does nothing but log unless the client is ready. Otherwise it starts three independent
     * queries whose callbacks may finish in any order: product details, purchase history and
     * current purchases.
     */
    private fun loadAllSKUs() = if (billingClient.isReady) {
        val productList = skuList.map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it)
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        }
        productList.forEach {
            Timber.d("billingClient productList=>$it")
        }
        val params = QueryProductDetailsParams.newBuilder().setProductList(productList).build()
        billingClient.queryProductDetailsAsync(params) { billingResult, productDetailsList ->
            Timber.d("billingClient querySkuDetailsAsync=>${billingResult.responseCode}")
            Timber.d("billingClient querySkuDetailsAsync=>${billingResult.debugMessage}")
            // An OK result with an empty list leaves productDetailsSource and products unchanged.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && productDetailsList.isNotEmpty()) {
                productDetailsList.forEach { productDetail ->
                    productDetailsSource[productDetail.productId] = productDetail
                    // Only the ids already present in products are updated; details for any other
                    // id are only stored in productDetailsSource.
                    products[productDetail.productId]?.also { product ->
                        product.description = productDetail.name
                        Timber.d("billingClient productDetail.title=>${productDetail.title}")
                        productDetail.subscriptionOfferDetails?.first()?.also { offerDetails ->
                            val price = offerDetails.pricingPhases.pricingPhaseList.first()
                            Timber.d("billingClient productDetail.basePlanId=>${offerDetails.basePlanId}")
                            Timber.d("billingClient productDetail.billingPeriod=>${price.billingPeriod}")
                            Timber.d("billingClient productDetail.formattedPrice=>${price.formattedPrice}")
                            Timber.d("billingClient productDetail.priceCurrencyCode=>${price.priceCurrencyCode}")
                            Timber.d("billingClient productDetail.priceAmountMicros=>${price.priceAmountMicros}")
                            purchaseEnabled = true
                            // The first pricing phase of the first offer is used. Micros are
                            // divided by one million: priceAmountMicros 5990000 becomes a
                            // unitPrice of 5.99.
                            product.unitPrice = offerDetails.pricingPhases.pricingPhaseList.first().priceAmountMicros / 1000000.0
                            product.currencySymbol = offerDetails.pricingPhases.pricingPhaseList.first().priceCurrencyCode
                            product.totalPrice = offerDetails.pricingPhases.pricingPhaseList.first().formattedPrice
                            product.units = offerDetails.pricingPhases.pricingPhaseList.first().billingPeriod
                            // The ISO 8601 period picks the type: "P1Y" means yearly and any other
                            // value, such as "P1M", means monthly.
                            product.type = when (price.billingPeriod) {
                                "P1Y" -> TransactionType.YearlySubscription
                                else -> TransactionType.MonthlySubscription
                            }
                        }
                    }
                }
                Timber.d("billingClient *******************")
                products.values.forEach { product ->
                    Timber.d("billingClient productDetail=>${product.description}")
                    Timber.d("billingClient productDetail=>${product.amount}")
                    Timber.d("billingClient productDetail=>${product.currencySymbol}")
                    Timber.d("billingClient productDetail=>${product.totalPrice}")
                    Timber.d("billingClient *******************")
                }
            }
        }
        // History entries are only logged with their purchase time formatted; nothing here is
        // stored.
        billingClient.queryPurchaseHistoryAsync(QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()) { billingResult, purchasesList ->
            Timber.d("queryPurchaseHistoryAsync(responseCode)->${billingResult.responseCode}")
            Timber.d("queryPurchaseHistoryAsync->$purchasesList")
            if (purchasesList != null) {
                for (purchase in purchasesList) {
                    val expirationDate = Date(purchase.purchaseTime)
                    val formattedExpirationDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(expirationDate)
                    Timber.d("formattedExpirationDate->$formattedExpirationDate")
                }
            }
        }
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()) { billingResult, purchasesList ->
            Timber.d("queryPurchasesAsync->$purchasesList")
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // Each purchased subscription overwrites the shared fields, so with several
                // matches the last one in the list sets isAcknowledged, isSubscriptionActive and
                // the dates. isSubscriptionActive is taken from isAutoRenewing.
                for (purchase in purchasesList) {
                    Timber.d("billingClient purchase->$purchase")
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        purchasedProduct = purchase.products.first()
                        Timber.d("purchasedProduct->$purchasedProduct")
                        isAcknowledged = purchase.isAcknowledged
                        isSubscriptionActive = purchase.isAutoRenewing
                        purchaseState = purchase.purchaseState
                        purchaseTimeMillis = purchase.purchaseTime
                        purchaseDate = Date(purchaseTimeMillis)
                        formattedPurchaseDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(purchaseDate)
                        Timber.d("formattedExpirationDate->$formattedPurchaseDate")
                    }
                }
            }
        }
    } else {
        Timber.d("Billing Client not ready")
    }

    private fun acknowledgePurchase(purchaseToken: String) {
        // Acknowledging is the last step of a purchase: only an OK answer hands currentPurchase to
        // purchaseCompletion with true, any other code reports false without a purchase.
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build()
        billingClient.acknowledgePurchase(params) { billingResult ->
            val responseCode = billingResult.responseCode
            val debugMessage = billingResult.debugMessage
            Timber.d("billingClient acknowledgePurchase. responseCode=>$responseCode")
            Timber.d("billingClient acknowledgePurchase. debugMessage=>$debugMessage")
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                purchaseCompletion(true, currentPurchase)
            } else {
                purchaseCompletion(false, null)
            }
        }
    }

    /**
     * Index 0 is the monthly product and index 1 the yearly one; showSubscriptionDialog, products
     * and the purchasedProduct default all rely on that order.
     */
    val skuList = listOf("com_mivavel_subscription_monthly_premium", "com_mivavel_subscription_yearly_premium")

    private var purchaseEnabled = false
    /**
     * Stays -1 until queryPurchasesAsync finds a purchased subscription, then holds that
     * purchase's state.
     */
    var purchaseState: Int = -1
    var purchaseTimeMillis: Long = 0
    var purchaseDate: Date = Date(0)
    var formattedPurchaseDate: String = "Unknown"
    var isAcknowledged: Boolean = false
    var isSubscriptionActive: Boolean = false
    /**
     * Defaults to the monthly id until queryPurchasesAsync reports a purchased product.
     */
    var purchasedProduct: String = skuList[0]

    // Product list
    // ============================================================================================
    var products: MutableMap<String, InAppProduct> = mutableMapOf(
        skuList[0] to InAppProduct(
            dbId = 1,
            productId = skuList[0],
            type = TransactionType.MonthlySubscription,
            description = "Unlock Premium",
            units = "month",
            totalPrice = "$0.00",
            unitPrice = 0.08,
            localPrice = "0.00",
            currencySymbol = "USD"
        ),
        skuList[1] to InAppProduct(
            dbId = 1,
            productId = skuList[1],
            type = TransactionType.YearlySubscription,
            description = "Unlock Premium",
            units = "month",
            totalPrice = "$0.00",
            unitPrice = 0.2,
            localPrice = "0.00",
            currencySymbol = "USD"
        )
    )

    //region IDs
    // ============================================================================================
    data class InAppProduct(
        // database id
        var dbId: Int,
        // product id
        var productId: String,
        // transaction type
        var type: TransactionType,
        var description: String,

        var amount: Int = 0,

        // billing period
        var units: String,
        // formatted total price
        var totalPrice: String = "$0.0",

        // price converted to double
        var unitPrice: Double = 0.0,
        // local price
        var localPrice: String = "0.00",

        var currencySymbol: String = "USD"
    )
    //endregion

    //region Transaction types
    // ============================================================================================
    enum class TransactionType(val str: String, val raw: Int, val title: String) {

        // Each entry carries a short string, a numeric raw code and a display title; loadAllSKUs
        // assigns only MonthlySubscription or YearlySubscription.
        Gratitude("Gratitude", 1, "Gratitude"),
        AddCredit("credit", 2, "Purchase Credit"),

        MonthlySubscription("monthly", 3, "Monthly Subscription"),
        YearlySubscription("yarly", 4, "Yearly Subscription"),
        Error("error", -1, "Error")
    }
    //endregion

    //endregion

    companion object {
        /**
         * BarcodeResultHandler takes each scanned code; it scans again after a code that is not
         * a PhotoDj one.
         */
        fun scanBarcode(scanner: GmsBarcodeScanner, activity: MainActivity) {
            // The success listener takes each scanned code and may start another scan with the
            // same scanner; failure and cancellation end the scan without further action.
            scanner.startScan()
                .addOnSuccessListener(BarcodeResultHandler(activity, scanner))
                .addOnFailureListener {
                    // Task failed with an exception
                }
                .addOnCanceledListener {
                    // Task canceled
                }
        }
    }

    /**
     * Built in purchasesUpdatedListener for an unacknowledged purchase: transactionId holds the
     * purchase token, amount is always "1", and the last three fields are set to empty strings.
     */
    data class InAppPurchase(
        var productId: String,
        var totalPrice: String,
        var currency: String,
        var amount: String,
        var transactionId: String,
        var purchaseDate: String,
        var purchaseDateMs: String,
        var applicationVersion: String,
        var originalApplicationVersion: String,
        var encryptedReceipt: String
    )

}

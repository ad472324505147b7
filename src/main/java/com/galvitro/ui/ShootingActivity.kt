/*
 * Runs the camera shooting screen by swapping fragments in one container in answer to one-shot
 * events from ShootingViewModel. ShootingFragment drives live shooting, SynthesizingFragment shows
 * a capture being processed, DownloadFragment saves the file, and FullscreenActivity opens when
 * the download completes. Before a download it checks storage permission and, when
 * StorageRepository asks for it, walks the user through picking SD card folders:
 * StorageGuidanceDialog fragment results and the activityResultLauncher callback hand the steps
 * back and forth, and guidanceType carries the current step between them. In the animation photo
 * method it creates a temporary JPEG URI, asks for camera and then storage permission, starts the
 * system camera app, and passes the outcome to the view model. Launchers are registered in
 * onCreate and observers are added once in onStart, while onResume and onPause start and stop the
 * web socket, location updates and BLE listener.
 */
package com.galvitro.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.skydoves.bundler.intentOf
import com.galvitro.common.event.EventObserver
import com.galvitro.common.results.PrepareTransitionResult
import com.galvitro.common.utils.DateTimeUtil
import com.galvitro.common.utils.PermissionUtil
import com.galvitro.databinding.ActivityShootingBinding
import com.galvitro.di.repository.BleRepository
import com.galvitro.di.repository.FirebaseRepository
import com.galvitro.di.repository.SharedRepository
import com.galvitro.di.repository.StorageRepository
import com.galvitro.di.repository.ToastRepository
import com.galvitro.thetalibrary.ThetaObject
import com.galvitro.thetalibrary.values.CameraControlSource
import com.galvitro.thetalibrary.values.CaptureMode
import com.galvitro.thetalibrary.values.CaptureStatus
import com.galvitro.thetalibrary.values.DownloadErrors
import com.galvitro.thetalibrary.values.FunctionNewNotification
import com.galvitro.thetalibrary.values.Preset
import com.galvitro.thetalibrary.values.ShootingMethod
import com.galvitro.ui.dialog.AnimationMessageDialog
import com.galvitro.ui.dialog.ConvertDialog
import com.galvitro.ui.dialog.LockDialog
import com.galvitro.ui.dialog.StorageGuidanceDialog
import com.galvitro.ui.settings.values.SettingsType
import com.galvitro.ui.shooting.DownloadFragment
import com.galvitro.ui.shooting.ShootingControlFragment
import com.galvitro.ui.shooting.ShootingFragment
import com.galvitro.ui.shooting.ShootingViewModel
import com.galvitro.ui.shooting.SynthesizingFragment
import com.galvitro.ui.shooting.bracket.BracketListFragment
import com.galvitro.ui.view.prompt.TapTargetPrompt
import com.galvitro.values.ConnectionType
import com.galvitro.values.StorageGuidanceType

import dagger.hilt.android.AndroidEntryPoint

import java.io.File

import javax.inject.Inject

import timber.log.Timber

/**
 * Implements the listener interfaces of ShootingControlFragment, ShootingFragment and
 * BracketListFragment, so those fragments can report capture mode, capture status, clickability
 * and bracket events back to this activity's toolbar and mode buttons.
 */
@AndroidEntryPoint
class ShootingActivity :
    ShootingControlFragment.OnListener,
    ShootingFragment.OnListener,
    BracketListFragment.OnListener,
    AppCompatActivity() {
    companion object {
        /**
         * Appended to a fixed prefix in launchCameraApp to form the FileProvider authority.
         */
        private const val FILE_PROVIDER = ".authorities.fileprovider"
        /**
         * Prefix for the animation photo temp files. launchCameraApp appends a date-time string,
         * and File.createTempFile then adds its own unique characters before the ".jpg" suffix, so
         * repeated launches never overwrite one another.
         */
        private const val ANIMATION_PHOTO_TEMP = "ANIMATION_PHOTO_TEMP_"
    }

    /**
     * Scoped to this activity by viewModels(), so the view model and its LiveData survive
     * configuration changes, while the observers below are tied to this activity's lifecycle.
     */
    private val viewModel: ShootingViewModel by viewModels()

    /**
     * Assigned at the start of onCreate; every view access in this class depends on that having
     * happened.
     */
    private lateinit var binding: ActivityShootingBinding

    /**
     * Hilt fills these injected fields during super.onCreate, so none of them may be read before
     * that call. sharedRepository is read fresh on each check, so settings changed in
     * SettingsActivity apply when this screen resumes.
     */
    @Inject
    lateinit var sharedRepository: SharedRepository

    @Inject
    lateinit var firebaseRepository: FirebaseRepository

    @Inject
    lateinit var bleRepository: BleRepository

    @Inject
    lateinit var storageRepository: StorageRepository

    @Inject
    lateinit var toastRepository: ToastRepository

    /**
     * Read by onCreateOptionsMenu to enable the first menu item. onChangeClickable updates it and
     * calls invalidateOptionsMenu so the menu is rebuilt with the new value.
     */
    private var isSettingButtonEnabled = true
    /**
     * The last non-empty download URL from downLoadLiveData, passed to DownloadFragment once the
     * permission and SD card steps finish. The V1 download path leaves it unchanged and reuses the
     * value already stored.
     */
    private var fileUrl = ""
    /**
     * Passed to ShootingFragment.sendCaptureMode. A successful SHOOTING prepare transition sets it
     * false, and it goes back to true when the camera takes control (CameraControlSource.CAMERA),
     * so the next mode change prepares again.
     */
    private var isNeedPrepareTransition = true
    /**
     * Given to stopWebSocket in onPause. It is set false just before opening settings,
     * non-animation fullscreen or bracket settings, so the socket stays open across those screens.
     * onResume sets it back to true on cameras that support locking.
     */
    private var isNeedCloseWebSocket = true
    /**
     * Set once the LiveData observers are registered, so later onStart calls do not add them again.
     */
    private var isObserversAdded = false

    // SDCard Processing Start
    private lateinit var imageExternalUri: Uri
    /**
     * The guidance step last confirmed in a StorageGuidanceDialog. On versions above Q, the
     * activityResultLauncher callback reads it to decide whether the picked folder must be
     * Pictures or Movies.
     */
    private var guidanceType: StorageGuidanceType = StorageGuidanceType.ROOT
    // SDCard Processing End

    private var animationDialog: AnimationMessageDialog? = null
    /**
     * Progress dialog for animation conversion. It is created only while no result dialog
     * (animationDialog) is held, and it is dismissed and cleared when the result arrives.
     */
    private var animationPhotoDialog: ConvertDialog? = null
    /**
     * Content URI that the camera app writes into. Null means no capture is pending: onResume then
     * starts the camera flow in animation mode, and the settings return callback sets it to null
     * to make that happen again.
     */
    private var animationTempUri: Uri? = null

    // SDCardRequest Processing
    private lateinit var settingShootResultLauncher: ActivityResultLauncher<Intent>
    /**
     * Opens the storage access intent built by StorageRepository; the result callback in onCreate
     * branches on the API level.
     */
    private lateinit var activityResultLauncher: ActivityResultLauncher<Intent>
    /**
     * Requests the storage permissions needed before a download, as chosen by PermissionUtil.
     */
    private lateinit var storagePermissionResultLauncher: ActivityResultLauncher<Array<String>>

    /**
     * TakePicture writes the photo into the URI it is launched with and reports only a success
     * boolean.
     */
    private lateinit var animationPhotoResultLauncher: ActivityResultLauncher<Uri>
    private lateinit var cameraPermissionResultLauncher: ActivityResultLauncher<String>
    /**
     * Same storage permission request as before a download, but a grant here continues to the
     * camera launch instead of the download.
     */
    private lateinit var animationPermissionResultLauncher: ActivityResultLauncher<Array<String>>

    /**
     * All launchers are registered here because registerForActivityResult must be called before
     * the activity reaches STARTED. Launching one that was registered later would throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityShootingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.let {
            it.setDisplayShowTitleEnabled(false)
            it.setDisplayHomeAsUpEnabled(true)
        }

        // finish() does not stop this method, so the launchers and listeners below are still
        // registered before the activity closes.
        if (ThetaObject.canUseForceFWUpdate()) {
            intentOf<MainActivity> {
                putExtra("isForceFWUpdate" to true)
                startActivity(this@ShootingActivity)
            }
            finish()
        }

        // All three mode buttons forward to ShootingFragment through sendCaptureMode. A tap does
        // nothing while another fragment fills the container.
        binding.imageButton.setOnClickListener {
            sendCaptureMode(CaptureMode.IMAGE)
        }

        binding.videoButton.setOnClickListener {
            sendCaptureMode(CaptureMode.VIDEO)
        }

        binding.presetButton.setOnClickListener {
            sendCaptureMode(CaptureMode.PRESET)
        }

        // Counts as granted only if every requested permission is true. `all` on an empty map is
        // true, so a request that returns no entries goes down the granted path.
        storagePermissionResultLauncher = registerForActivityResult(
            ActivityResultContracts
                .RequestMultiplePermissions()
        ) { permissions ->
            if (permissions.values.all { it }) {
                // All request permissions have been granted.
                storagePermissionGranted()
            } else {
                // Permission was denied
                permissionDenied()
            }
        }

        // A camera grant moves on to the storage check, so the camera app never starts without
        // both permissions.
        cameraPermissionResultLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            if (isGranted) {
                cameraPermissionGranted()
            } else {
                // Permission was denied
                permissionDenied()
            }
        }

        // On grant this launches TakePicture with animationTempUri, which launchCameraApp set
        // before asking.
        animationPermissionResultLauncher = registerForActivityResult(
            ActivityResultContracts
                .RequestMultiplePermissions()
        ) { permissions ->
            if (permissions.values.all { it }) {
                // All request permissions have been granted.
                animationPermissionGranted()
            } else {
                // Permission was denied
                permissionDenied()
            }
        }

        // A taken picture continues the animation flow. A cancelled or failed capture opens the
        // shooting settings instead, and their result callback clears the temp URI.
        animationPhotoResultLauncher = registerForActivityResult(
            ActivityResultContracts
                .TakePicture()
        ) { isSuccess ->
            if (isSuccess) {
                // V1 cameras start shooting straight away. Other models first confirm the
                // animation settings, and the answer arrives on confirmAnimationLiveData.
                if (ThetaObject.isV1()) {
                    viewModel.startShooting()
                } else {
                    viewModel.confirmAnimation()
                }
            } else {
                // settingShootResultLauncher is assigned further down in onCreate; this lambda
                // runs only after a picture attempt, when it is already set.
                Intent(this, SettingsActivity::class.java).apply {
                    putExtra("type", SettingsType.SHOOTING)
                    settingShootResultLauncher.launch(this)
                }
            }
        }

        // The result code is ignored. Clearing the URI in animation mode makes the onResume that
        // follows start the camera again with a new temp file.
        settingShootResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (sharedRepository.loadShootingMethod() == ShootingMethod.ANIMATION_PHOTO) {
                animationTempUri = null
            }
        }

        // SDCard Processing Start
        activityResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            when {
                // Below Q, any tree the user picks is accepted as the SD card: it is registered,
                // the preference is saved, and the download starts. Cancelling falls back to
                // ShootingFragment, restarts the camera in animation mode and shows a transfer
                // failure.
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q -> {
                    if (result?.resultCode == RESULT_OK && result.data != null) {
                        // A result without a URI does nothing here, so the screen stays as it was.
                        result.data?.data?.let { externalSdcardUri ->
                            storageRepository.registerUri(externalSdcardUri)
                            updateSdcardPreference(true)
                            supportFragmentManager.beginTransaction()
                                .replace(
                                    com.galvitro.R.id.container,
                                    DownloadFragment.newInstance(fileUrl)
                                )
                                .commitNow()
                        }
                    } else {
                        supportFragmentManager.beginTransaction()
                            .replace(
                                com.galvitro.R.id.container,
                                ShootingFragment.newInstance()
                            )
                            .commitNow()
                        if (sharedRepository.loadShootingMethod() == ShootingMethod.ANIMATION_PHOTO) {
                            launchCameraApp()
                        }
                        toastRepository.showTransferFailed()
                    }
                }
                // On Q the picked tree must be the SD card root. Any other folder, or cancelling,
                // shows ROOT_ERROR, and confirming that dialog reaches requestSdcardAccess through
                // the storageRequestKey listener, so the picker opens again.
                Build.VERSION.SDK_INT == Build.VERSION_CODES.Q -> {
                    if (result?.resultCode == RESULT_OK && result.data != null) {
                        result.data?.data?.let { externalSdcardUri ->
                            if (storageRepository.isSdRoot(externalSdcardUri).not()) {
                                StorageGuidanceDialog.newInstance(StorageGuidanceType.ROOT_ERROR)
                                    .show(supportFragmentManager)
                            } else {
                                storageRepository.registerUri(externalSdcardUri)
                                updateSdcardPreference(true)
                                supportFragmentManager.beginTransaction()
                                    .replace(
                                        com.galvitro.R.id.container,
                                        DownloadFragment.newInstance(fileUrl)
                                    )
                                    .commitNow()
                            }
                        }
                    } else {
                        StorageGuidanceDialog.newInstance(StorageGuidanceType.ROOT_ERROR)
                            .show(supportFragmentManager)
                    }
                }
                else -> {
                    // Above Q, two folders are picked in turn: first Pictures, then Movies.
                    // guidanceType tells which one this result should be.
                    if (result?.resultCode == RESULT_OK && result.data != null) {
                        result.data?.data?.let { externalSdcardUri ->
                            when (guidanceType) {
                                StorageGuidanceType.PICTURES_SECOND_SCREEN,
                                StorageGuidanceType.PICTURES_ERROR -> {
                                    // A valid Pictures folder is only held in imageExternalUri for
                                    // now. Nothing is registered until Movies is picked too, and
                                    // SECOND_STEP starts that second pick.
                                    if (storageRepository.isPictures(externalSdcardUri)) {
                                        imageExternalUri = externalSdcardUri
                                        StorageGuidanceDialog.newInstance(StorageGuidanceType.SECOND_STEP)
                                            .show(supportFragmentManager)
                                    } else {
                                        // A wrong folder shows PICTURES_ERROR; confirming it leads
                                        // back to FIRST_STEP in the listener below.
                                        StorageGuidanceDialog.newInstance(StorageGuidanceType.PICTURES_ERROR)
                                            .show(supportFragmentManager)
                                    }
                                }
                                StorageGuidanceType.MOVIES_SECOND_SCREEN,
                                StorageGuidanceType.MOVIES_ERROR -> {
                                    // Both URIs are registered only here. imageExternalUri must
                                    // have been set by the Pictures step earlier in this flow, or
                                    // reading the lateinit field throws.
                                    if (storageRepository.isMovies(externalSdcardUri)) {
                                        storageRepository.registerUri(imageExternalUri)
                                        storageRepository.registerUri(externalSdcardUri, false)
                                        updateSdcardPreference(true)
                                        // Confirming DONE starts DownloadFragment with fileUrl in
                                        // the listener below.
                                        StorageGuidanceDialog.newInstance(StorageGuidanceType.DONE)
                                            .show(supportFragmentManager)
                                    } else {
                                        StorageGuidanceDialog.newInstance(StorageGuidanceType.MOVIES_ERROR)
                                            .show(supportFragmentManager)
                                    }
                                }
                                else -> {
                                    // Do nothing
                                }
                            }
                        }
                    } else {
                        // Cancelling the picker from either second screen shows the matching error
                        // dialog. A cancel at any other step does nothing.
                        when (guidanceType) {
                            StorageGuidanceType.PICTURES_SECOND_SCREEN -> {
                                StorageGuidanceDialog.newInstance(StorageGuidanceType.PICTURES_ERROR)
                                    .show(supportFragmentManager)
                            }
                            StorageGuidanceType.MOVIES_SECOND_SCREEN -> {
                                StorageGuidanceDialog.newInstance(StorageGuidanceType.MOVIES_ERROR)
                                    .show(supportFragmentManager)
                            }
                            else -> {
                                // Do nothing
                            }
                        }
                    }
                }
            }
        }

        // Receives the results of StorageGuidanceDialog. A true storageAccessKey means the user
        // went on from the dialog named by storageGuidanceTypeKey, and each step opens the next
        // one. Example on Android 11+: FIRST_STEP, PICTURES_FIRST_SCREEN, PICTURES_SECOND_SCREEN
        // (picker), SECOND_STEP, MOVIES_FIRST_SCREEN, MOVIES_SECOND_SCREEN (picker), DONE, then
        // DownloadFragment.
        supportFragmentManager.setFragmentResultListener(
            "storageRequestKey", this
        ) { _, bundle ->
            val result = bundle.getBoolean("storageAccessKey")
            if (result) {
                // Updated on every positive result before branching, so the picker callback sees
                // the step that opened it.
                guidanceType =
                    bundle.getSerializable("storageGuidanceTypeKey") as StorageGuidanceType
                when (val type = bundle.getSerializable("storageGuidanceTypeKey") as StorageGuidanceType) {
                    StorageGuidanceType.PICTURES_ERROR -> {
                        StorageGuidanceDialog.newInstance(StorageGuidanceType.FIRST_STEP)
                            .show(supportFragmentManager)
                    }
                    StorageGuidanceType.MOVIES_ERROR -> {
                        StorageGuidanceDialog.newInstance(StorageGuidanceType.SECOND_STEP)
                            .show(supportFragmentManager)
                    }
                    StorageGuidanceType.FIRST_STEP -> {
                        StorageGuidanceDialog.newInstance(StorageGuidanceType.PICTURES_FIRST_SCREEN)
                            .show(supportFragmentManager)
                    }
                    StorageGuidanceType.PICTURES_FIRST_SCREEN -> {
                        StorageGuidanceDialog.newInstance(StorageGuidanceType.PICTURES_SECOND_SCREEN)
                            .show(supportFragmentManager)
                    }
                    StorageGuidanceType.SECOND_STEP -> {
                        StorageGuidanceDialog.newInstance(StorageGuidanceType.MOVIES_FIRST_SCREEN)
                            .show(supportFragmentManager)
                    }
                    StorageGuidanceType.MOVIES_FIRST_SCREEN -> {
                        StorageGuidanceDialog.newInstance(StorageGuidanceType.MOVIES_SECOND_SCREEN)
                            .show(supportFragmentManager)
                    }
                    StorageGuidanceType.DONE -> {
                        supportFragmentManager.beginTransaction()
                            .replace(
                                com.galvitro.R.id.container,
                                DownloadFragment.newInstance(fileUrl)
                            )
                            .commitNow()
                    }
                    else -> {
                        // ROOT, ROOT_ERROR, PICTURES_SECOND_SCREEN and MOVIES_SECOND_SCREEN land
                        // here and open the system folder picker.
                        guidanceType = type
                        requestSdcardAccess()
                    }
                }
            } else {
                // Declining the guidance drops the download: it returns to ShootingFragment,
                // restarts the camera in animation mode and shows a transfer failure.
                supportFragmentManager.beginTransaction()
                    .replace(
                        com.galvitro.R.id.container,
                        ShootingFragment.newInstance()
                    )
                    .commitNow()
                if (sharedRepository.loadShootingMethod() == ShootingMethod.ANIMATION_PHOTO) {
                    launchCameraApp()
                }
                toastRepository.showTransferFailed()
            }
        }
        // SDCard Processing End
        if (sharedRepository.loadShootingMethod() == ShootingMethod.ANIMATION_PHOTO) {
            // Animation photo is reset to NORMAL when the camera is reachable only over BLE.
            if (ThetaObject.isConnectedOnlyBle()) {
                sharedRepository.saveShootingMethod(ShootingMethod.NORMAL)
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // Without a connection the screen is left at once through onDisconnected.
        if (ThetaObject.isConnected()) {
            if (ThetaObject.isConnectedOnlyBle()) {
                // Registered on every start and released in onPause, so it is active only while
                // the activity is in the foreground.
                viewModel.setBleConnectListener()
            }

            // ShootingFragment is added only when the container is empty, so a fragment already
            // there, such as one restored after recreation, is kept.
            if (supportFragmentManager.findFragmentById(com.galvitro.R.id.container) == null) {
                supportFragmentManager.beginTransaction()
                    .replace(
                        com.galvitro.R.id.container,
                        ShootingFragment.newInstance()
                    )
                    .commitNow()
            }

            // The bracket title replaces the mode icons only for the bracket method in image
            // capture mode; onCaptureModeChanged keeps the same rule later.
            if (sharedRepository.isShootingMethodBracket() && sharedRepository.loadCaptureMode()
                .isImage()
            ) {
                binding.bracketTitleLinear.visibility = View.VISIBLE
                binding.captureModeIconLinear.visibility = View.GONE
            } else {
                binding.bracketTitleLinear.visibility = View.GONE
                binding.captureModeIconLinear.visibility = View.VISIBLE
            }

            // The preset button exists only on models that support presets.
            binding.presetButton.visibility = if (ThetaObject.canUsePreset()) {
                View.VISIBLE
            } else {
                View.GONE
            }

            // The observers follow this activity's lifecycle, so registering them once is enough
            // across stop and start cycles.
            if (!isObserversAdded) {
            isObserversAdded = true
            viewModel.presetLiveData.observe(this, EventObserver {
                setPreset(true)
            })

            // Staying requires both a camera link and a network in the info. Example: over BLE
            // with Wi-Fi gone, network is null and the screen still goes through
            // postProcessDisconnected.
            viewModel.connectivityLiveData.observe(this) { info ->
                if (ThetaObject.isConnectedCL() ||
                    ThetaObject.isConnectedBle() ||
                    info.isThetaConnected()
                ) {
                    info.network?.let {
                        // ignore
                        return@observe
                    }
                }

                postProcessDisconnected()
            }

            viewModel.errorLiveData.observe(this, EventObserver {
                onDisconnected()
            })

            // A capture request blacks out the screen, hides the toolbar and shows
            // SynthesizingFragment for the named file; onChangeCaptureStatus shows the toolbar
            // again when the camera is idle.
            viewModel.sendTakePictureLiveData.observe(this,
                EventObserver { fileName ->
                    binding.root.setBackgroundColor(Color.BLACK)
                    // Not null, because setSupportActionBar ran in onCreate.
                    supportActionBar!!.hide()
                    supportFragmentManager.beginTransaction()
                        .replace(
                            com.galvitro.R.id.container,
                            SynthesizingFragment.newInstance(fileName)
                        )
                        .commitNow()
                }
            )

            // A non-empty URL starts the storage permission chain that ends in DownloadFragment.
            // An empty URL means there is nothing to download: animation mode goes to the shooting
            // settings, and other modes return to ShootingFragment.
            viewModel.downLoadLiveData.observe(this,
                EventObserver { url ->
                    Timber.d("downloadLiveData $url")
                    binding.root.setBackgroundColor(Color.TRANSPARENT)
                    if (url.isNotEmpty()) {
                        // While the camera holds control (LockDialog showing), the URL is dropped
                        // and fileUrl keeps its old value.
                        if (supportFragmentManager.findFragmentByTag(LockDialog.TAG) != null) return@EventObserver

                        fileUrl = url
                        checkStoragePermission()
                    } else {
                        if (sharedRepository.loadShootingMethod() == ShootingMethod.ANIMATION_PHOTO) {
                            Intent(this, SettingsActivity::class.java).apply {
                                putExtra("type", SettingsType.SHOOTING)
                                settingShootResultLauncher.launch(this)
                            }
                        } else {
                            supportFragmentManager.beginTransaction()
                                .replace(
                                    com.galvitro.R.id.container,
                                    ShootingFragment.newInstance()
                                )
                                .commitNow()
                        }
                    }
                }
            )

            // Same screen change as a capture request, but with no file name known yet.
            viewModel.initiateCaptureLiveData.observe(this,
                EventObserver {
                    binding.root.setBackgroundColor(Color.BLACK)
                    supportActionBar!!.hide()
                    supportFragmentManager.beginTransaction()
                        .replace(
                            com.galvitro.R.id.container,
                            SynthesizingFragment.newInstance("")
                        )
                        .commitNow()
                }
            )

            viewModel.downLoadV1LiveData.observe(this,
                EventObserver { result ->
                    binding.root.setBackgroundColor(Color.TRANSPARENT)
                    // A non-zero result goes through the same storage path using the fileUrl
                    // already stored; zero returns to the shooting view.
                    if (result != 0) {
                        checkStoragePermission()
                    } else {
                        supportFragmentManager.beginTransaction()
                            .replace(
                                com.galvitro.R.id.container,
                                ShootingFragment.newInstance()
                            )
                            .commitNow()
                    }
                }
            )

            viewModel.downloadCompletedLiveData.observe(this,
                EventObserver { event ->

                    // If LockDialog is displayed, it does not transition to the full screen.
                    if (supportFragmentManager.findFragmentByTag(LockDialog.TAG) != null) return@EventObserver
                    // The container fragment is removed before leaving, so on return the
                    // empty-container check in onStart adds a new ShootingFragment.
                    supportFragmentManager.findFragmentById(com.galvitro.R.id.container)?.let {
                        supportFragmentManager.beginTransaction().remove(it).commitNow()
                    }

                    // Animation mode passes the temp image URI along and leaves
                    // isNeedCloseWebSocket as it is. Other modes keep the socket open while
                    // fullscreen is shown.
                    if (sharedRepository.loadShootingMethod() == ShootingMethod.ANIMATION_PHOTO) {
                        intentOf<FullscreenActivity> {
                            putExtra("thetaEntity" to event)
                            putExtra("isShowControlFrame" to false)
                            // A null URI turns into the string "null" here, because Kotlin's
                            // toString works on nullable receivers.
                            putExtra("animationUri" to animationTempUri.toString())
                            startActivity(this@ShootingActivity)
                        }
                    } else {
                        isNeedCloseWebSocket = false
                        intentOf<FullscreenActivity> {
                            putExtra("thetaEntity" to event)
                            putExtra("isShowControlFrame" to false)
                            startActivity(this@ShootingActivity)
                        }
                    }
                }
            )

            // Every listed error shows the toolbar and a toast. DISCONNECTED leaves for
            // MainActivity, while the others return to a fresh ShootingFragment.
            viewModel.downloadErrorLiveData.observe(this,
                EventObserver { errorId ->
                    supportActionBar!!.show()
                    when (errorId) {
                        DownloadErrors.DISCONNECTED -> {
                            toastRepository.showFailedToConnect()
                            startMainActivity()
                        }
                        DownloadErrors.DEVICE_BUSY -> {
                            toastRepository.showDeviceBusy()
                            supportFragmentManager.beginTransaction()
                                .replace(
                                    com.galvitro.R.id.container,
                                    ShootingFragment.newInstance()
                                )
                                .commitNow()
                        }
                        DownloadErrors.STORE_FULL -> {
                            toastRepository.showInsufficientFreeSpace()
                            supportFragmentManager.beginTransaction()
                                .replace(
                                    com.galvitro.R.id.container,
                                    ShootingFragment.newInstance()
                                )
                                .commitNow()
                        }
                        DownloadErrors.FAIL_SAVE -> {
                            toastRepository.showTransferFailed()
                            supportFragmentManager.beginTransaction()
                                .replace(
                                    com.galvitro.R.id.container,
                                    ShootingFragment.newInstance()
                                )
                                .commitNow()
                        }
                        DownloadErrors.FAIL_PLAY -> {
                            toastRepository.showFailedToPlay()
                            supportFragmentManager.beginTransaction()
                                .replace(
                                    com.galvitro.R.id.container,
                                    ShootingFragment.newInstance()
                                )
                                .commitNow()
                        }
                        else -> {
                            // do nothing
                        }
                    }
                }
            )

            // Locations are sent only while the GPS setting is on or the model supports assisted
            // GPS, the same condition that starts updates in onResume.
            viewModel.locationLiveData.observe(this) { location ->
                if (sharedRepository.loadGpsInfo() || ThetaObject.canUseAGps()) {
                    viewModel.sendGpsInfo(location)
                }
            }

            viewModel.prepareTransitionLiveData.observe(this,
                EventObserver { result ->
                    when (result) {
                        is PrepareTransitionResult.Success -> {
                            when (result.connectionType) {
                                // Keeps the socket open across SettingsActivity; on return the
                                // settings callback checks for animation mode.
                                ConnectionType.SHOOTING_SETTING -> {
                                    isNeedCloseWebSocket = false
                                    Intent(this, SettingsActivity::class.java).apply {
                                        putExtra("type", SettingsType.SHOOTING)
                                        settingShootResultLauncher.launch(this)
                                    }
                                }
                                // After a successful preparation, later mode changes skip it until
                                // the camera takes control again, and the current ShootingFragment
                                // finishes the mode change it was waiting on.
                                ConnectionType.SHOOTING -> {
                                    isNeedPrepareTransition = false
                                    (supportFragmentManager.findFragmentById(com.galvitro.R.id.container) as? ShootingFragment)?.let {
                                        it.postProcessChangeCaptureMode()
                                    }
                                }
                                else -> {
                                    // do nothing
                                }
                            }
                        }
                        is PrepareTransitionResult.DevicedBusyError -> {
                            toastRepository.showDeviceBusy()
                        }
                        is PrepareTransitionResult.Error -> {
                            toastRepository.showFailedToConnect()
                            // A failed preparation clears the camera state and closes this screen
                            // without starting MainActivity.
                            ThetaObject.clean()
                            finish()
                        }
                    }
                }
            )

            viewModel.animationPhotoProgressLiveData.observe(this) { progress ->
                animationPhotoDialog?.setProgress(progress)
            }

            // Both dialogs are closed first. On success the temp image is saved to the gallery and
            // a message dialog is kept in animationDialog; on failure the camera flow starts again
            // with a new temp file.
            viewModel.animationPhotoResultLiveData.observe(
                this@ShootingActivity,
                EventObserver { isSuccess ->
                    animationPhotoDialog?.dismiss()
                    animationPhotoDialog = null
                    animationDialog?.dismiss()
                    animationDialog = null
                    if (isSuccess) {
                        // Set by launchCameraApp before the picture was taken.
                        viewModel.saveAnimationImageToGallery(animationTempUri!!)

                        AnimationMessageDialog.newInstance(isSuccess).apply {
                            show(supportFragmentManager)
                            animationDialog = this
                        }
                    } else {
                        launchCameraApp()
                    }
                }
            )

            // A new progress dialog is created only when no message dialog is held. Otherwise the
            // existing progress dialog is shown again, and nothing happens if there is none.
            viewModel.visibleAnimationPhotoDialogLiveData.observe(
                this@ShootingActivity,
                EventObserver { visible ->
                    if (visible) {
                        if (animationDialog == null) {
                            animationPhotoDialog = ConvertDialog.newInstance(true, false)
                        }

                        animationPhotoDialog?.show(supportFragmentManager)
                    }
                }
            )

            viewModel.confirmAnimationLiveData.observe(
                this@ShootingActivity,
                EventObserver { isApproval ->
                    if (isApproval) {
                        // An approved animation setup continues to the capture; a declined one
                        // warns that the settings changed and prepares shooting again.
                        viewModel.sendTakePicture()
                    } else {
                        toastRepository.showAnimationChanged()
                        viewModel.prepareTransition(ConnectionType.SHOOTING)
                    }
                }
            )

            viewModel.bleConnectivityLiveData.observe(this,
                EventObserver {
                    postProcessDisconnected()
                }
            )

            viewModel.errorDeviceBusyLiveData.observe(this,
                EventObserver {
                    toastRepository.showDeviceBusy()
                }
            )

            // Acts only on a real change. When the camera takes control, preview and update checks
            // stop, the lock dialog appears, and the next mode change prepares again.
            viewModel.cameraControlSourceLiveData.observe(this, EventObserver { controlSource ->
                if (controlSource != ThetaObject.getCameraControlSource()) {
                    ThetaObject.setCameraControlSource(controlSource)
                    when (controlSource) {
                        CameraControlSource.CAMERA -> {
                            isNeedPrepareTransition = true
                            (supportFragmentManager.findFragmentById(com.galvitro.R.id.container) as? ShootingFragment)?.stopPreview()
                            viewModel.stopCheckForUpdate()
                            LockDialog.newInstance(ConnectionType.SHOOTING).show(supportFragmentManager)
                        }
                        else -> {
                            // do nothing
                        }
                    }
                }
            })

            viewModel.changeForWaitingScreenLiveData.observe(this, EventObserver {
               supportFragmentManager.beginTransaction()
                    .replace(
                        com.galvitro.R.id.container,
                        ShootingFragment.newInstance()
                    )
                    .commitNow()
            })
            }

            // Outside the once-only block, so it is set again on every start; FragmentManager
            // keeps one listener per key, so the calls replace each other rather than stack up.
            supportFragmentManager.setFragmentResultListener(
                "lockKey", this
            ) { _, bundle ->
                // check plugin running
                if (ThetaObject.isRunningPlugin()) {
                    toastRepository.showRunningPluginToast()
                    intentOf<MainActivity> {
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(this@ShootingActivity)
                    }
                } else {
                    val result = bundle.getBoolean("LockResultKey")
                    // Regaining control returns to a fresh ShootingFragment; not regaining it
                    // leaves the screen.
                    if (result) {
                        supportFragmentManager.beginTransaction()
                            .replace(
                                com.galvitro.R.id.container,
                                ShootingFragment.newInstance()
                            )
                            .commitNow()
                    } else {
                        onDisconnected()
                    }
                }
            }
        } else {
            onDisconnected()
        }
    }

    override fun onResume() {
        super.onResume()

        // Only models that support locking use the web socket. Control is claimed for the app
        // unless the lock dialog shows that the camera has it.
        if (ThetaObject.canUseLockTheta()) {
            isNeedCloseWebSocket = true
            viewModel.sendWebSocket()

            if (supportFragmentManager.findFragmentByTag(LockDialog.TAG) == null) {
                viewModel.sendCameraControlSource(CameraControlSource.APP)
            }
        }

        if (sharedRepository.loadGpsInfo() || ThetaObject.canUseAGps()) {
            viewModel.locationLiveData.start()
        }

        // Starts the camera flow when no capture is pending: on first arrival, and after the
        // settings callback cleared the URI.
        if (sharedRepository.loadShootingMethod() == ShootingMethod.ANIMATION_PHOTO) {
            if (animationTempUri == null) {
                launchCameraApp()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // The V1 update check keeps running while SynthesizingFragment is shown, so a capture
        // still processing can finish.
        if (supportFragmentManager.findFragmentById(com.galvitro.R.id.container) !is SynthesizingFragment) {
            viewModel.stopCheckForUpdateV1()
        }
        viewModel.locationLiveData.stop()
        if (ThetaObject.isConnectedOnlyBle()) {
            viewModel.releaseBleConnectListener()
        }
        // Closes the socket unless a transition set the flag false beforehand.
        viewModel.stopWebSocket(isNeedCloseWebSocket)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(com.galvitro.R.menu.menu_shooting, menu)

        // Assumes the settings action is the first item in menu_shooting.
        menu?.getItem(0)?.let {
            it.isEnabled = isSettingButtonEnabled
        }

        // Function New Notification
        val model = ThetaObject.getModel()
        // The new-function hint is shown at most once per notification type, because the flag is
        // saved right after showing it. Posting to the main looper waits until the toolbar has
        // laid out the action view.
        FunctionNewNotification.getFromModel(model)?.let { newNotification ->
            if (!sharedRepository.loadFunctionNewNotification(newNotification)) {
                Handler(Looper.getMainLooper()).post {
                    // If the action view is missing, the flag is not saved, so the hint is tried
                    // again when the menu is next built.
                    findViewById<View?>(com.galvitro.R.id.action_settings)?.let {
                        TapTargetPrompt().showHintByView(
                            this, true, it, newNotification.textId
                        )
                        sharedRepository.saveFunctionNewNotification(newNotification)
                    }
                }
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            com.galvitro.R.id.action_settings -> {
                // Settings open only after prepareTransition succeeds; the navigation happens in
                // the prepareTransitionLiveData observer.
                viewModel.prepareTransition(ConnectionType.SHOOTING_SETTING)
            }
            android.R.id.home -> {
                startMainActivity()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The default back handling finishes this activity, and MainActivity is then started with
     * isCamera false.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        startMainActivity()
    }

    /**
     * The volume keys act as a shutter, and returning true consumes them so the volume does not
     * change. All other keys get the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            return super.onKeyDown(keyCode, event)
        }
        // Idle starts a shot through ShootingFragment. Active captures are stopped, but bracket
        // shooting only where the model allows it to be cancelled, and time-shift only when that
        // is the selected method.
        when (ThetaObject.getCurrentCaptureStatus()) {
            CaptureStatus.IDLE -> {
                (supportFragmentManager.findFragmentById(com.galvitro.R.id.container) as? ShootingFragment)?.let {
                    it.startShooting()
                    firebaseRepository.trackVolumeShutter()
                }
            }
            CaptureStatus.SHOOTING,
            CaptureStatus.SELF_TIMER_COUNTDOWN,
            CaptureStatus.CONVERTING -> {
                viewModel.sendStopCapture()
            }
            CaptureStatus.BRACKET_SHOOTING -> {
                if (ThetaObject.canUseCancelBracketShooting()) {
                    viewModel.sendStopCapture()
                }
            }
            CaptureStatus.TIME_SHIFT_SHOOTING -> {
                if (sharedRepository.loadShootingMethod() == ShootingMethod.TIME_SHIFT) {
                    viewModel.sendStopCapture()
                }
            }
            else -> {
                // do nothing
            }
        }
        return true
    }

    /**
     * Opens MainActivity's camera album and closes this screen.
     */
    override fun onCameraAlbum() {
        intentOf<MainActivity> {
            putExtra("isCamera" to true)
            startActivity(this@ShootingActivity)
        }
        finish()
    }

    override fun onEnablePreset() {
        setPreset(true)
    }

    /**
     * Pairs with the capture observers that hide the toolbar: it is shown again once the camera
     * reports IDLE.
     */
    override fun onChangeCaptureStatus(captureStatus: CaptureStatus) {
        if (captureStatus == CaptureStatus.IDLE) {
            supportActionBar!!.show()
        }
    }

    /**
     * IMAGE and INTERVAL share the camera icon unless the bracket method is active, in which case
     * only the bracket title shows. PRESET turns both mode icons off and highlights the preset
     * button.
     */
    override fun onCaptureModeChanged(captureMode: CaptureMode) {
        supportActionBar!!.show()

        when(captureMode) {
            CaptureMode.IMAGE,
            CaptureMode.INTERVAL -> {
                if (sharedRepository.isShootingMethodBracket()) {
                    binding.captureModeIconLinear.visibility = View.GONE
                    binding.bracketTitleLinear.visibility = View.VISIBLE
                } else {
                    setPreset(false)
                    binding.captureModeIconLinear.visibility = View.VISIBLE
                    binding.bracketTitleLinear.visibility = View.GONE
                    binding.imageButton.setImageResource(com.galvitro.R.drawable.selector_btn_modecamera_on)
                    binding.videoButton.setImageResource(com.galvitro.R.drawable.selector_btn_modevideo_off)
                }
            }
            CaptureMode.VIDEO -> {
                setPreset(false)
                binding.captureModeIconLinear.visibility = View.VISIBLE
                binding.bracketTitleLinear.visibility = View.GONE
                binding.imageButton.setImageResource(com.galvitro.R.drawable.selector_btn_modecamera_off)
                binding.videoButton.setImageResource(com.galvitro.R.drawable.selector_btn_modevideo_on)
            }
            CaptureMode.PRESET -> {
                setPreset(true)
                binding.captureModeIconLinear.visibility = View.VISIBLE
                binding.bracketTitleLinear.visibility = View.GONE
                binding.imageButton.setImageResource(com.galvitro.R.drawable.selector_btn_modecamera_off)
                binding.videoButton.setImageResource(com.galvitro.R.drawable.selector_btn_modevideo_off)
            }
            else -> {
                // do nothing
            }
        }
    }

    /**
     * The V1 video button is never clickable. Settings stay disabled on V1 in video mode whatever
     * the requested state.
     */
    override fun onChangeClickable(isClickable: Boolean) {
        binding.imageButton.isClickable = isClickable
        if (ThetaObject.isV1()) {
            binding.videoButton.isClickable = false
        } else {
            binding.videoButton.isClickable = isClickable
        }
        binding.presetButton.isClickable = isClickable
        binding.modeSelectLayout.isEnabled = isClickable
        binding.captureModeIconLinear.isEnabled = isClickable

        isSettingButtonEnabled = if (ThetaObject.isV1() &&
            sharedRepository.loadCaptureMode() == CaptureMode.VIDEO) {
            false
        } else {
            isClickable
        }

        invalidateOptionsMenu()
    }

    override fun onStartBracketSetting() {
        isNeedCloseWebSocket = false
    }

    private fun sendCaptureMode(mode: CaptureMode) {
        (supportFragmentManager.findFragmentById(com.galvitro.R.id.container) as? ShootingFragment)?.let {
            // Passes isNeedPrepareTransition so the fragment knows whether to ask the camera to
            // prepare first.
            it.sendCaptureMode(mode, isNeedPrepareTransition)
        }
    }

    /**
     * Presets without a listed icon leave the button image unchanged.
     */
    private fun setPreset(isEnable: Boolean) {
        when (sharedRepository.loadPreset()) {
            Preset.FACE -> {
                if (isEnable) {
                    binding.presetButton.setImageResource(com.galvitro.R.drawable.selector_btn_modeportrait_on)
                } else {
                    binding.presetButton.setImageResource(com.galvitro.R.drawable.selector_btn_modeportrait_off)
                }
            }
            Preset.NIGHT_VIEW -> {
                if (isEnable) {
                    binding.presetButton.setImageResource(com.galvitro.R.drawable.selector_btn_modenight_on)
                } else {
                    binding.presetButton.setImageResource(com.galvitro.R.drawable.selector_btn_modenight_off)
                }
            }
            Preset.DUAL -> {
                if (isEnable) {
                    binding.presetButton.setImageResource(com.galvitro.R.drawable.selector_btn_modewindow_on)
                } else {
                    binding.presetButton.setImageResource(com.galvitro.R.drawable.selector_btn_modewindow_off)
                }
            }
            Preset.ROOM -> {
                if (isEnable) {
                    binding.presetButton.setImageResource(com.galvitro.R.drawable.selector_btn_moderoom_on)
                } else {
                    binding.presetButton.setImageResource(com.galvitro.R.drawable.selector_btn_moderoom_off)
                }
            }
            else -> {
                // nothing to do
            }
        }
    }

    /**
     * Leaves to MainActivity with isCamera false and closes this screen.
     */
    private fun startMainActivity() {
        intentOf<MainActivity> {
            putExtra("isCamera" to false)
            startActivity(this@ShootingActivity)
        }
        finish()
    }

    /**
     * Sends the animation parameters, creates a temp JPEG in the app's own Pictures directory and
     * exposes it through the FileProvider. The camera permission check then leads on to the
     * storage check and the picture launch.
     */
    private fun launchCameraApp() {
        viewModel.sendAnimationPhotoParameters()
        File.createTempFile(
            ANIMATION_PHOTO_TEMP + DateTimeUtil.getDateTimeForFilename(),
            ".jpg",
            getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        ).also {
            // The authority is "com.galvitro" + FILE_PROVIDER, which gives
            // "com.galvitro.authorities.fileprovider". It must match the authority declared for
            // the FileProvider.
            animationTempUri = FileProvider.getUriForFile(
                this,
                "com.galvitro$FILE_PROVIDER",
                it,
            )
            Timber.i("animationTempUri: $animationTempUri")
        }

        // The URI is set before any permission is asked, so the TakePicture launch further down
        // the chain has a target.
        checkCameraPermission()
    }

    /**
     * Unlike onDisconnected, this does not finish; FLAG_ACTIVITY_CLEAR_TOP brings an existing
     * MainActivity forward and closes the activities above it in the task.
     */
    private fun postProcessDisconnected() {
        ThetaObject.clean()
        toastRepository.showFailedToConnect()
        intentOf<MainActivity> {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(this@ShootingActivity)
        }
    }

    /**
     * Shows the failure, clears the camera state, and replaces this screen with MainActivity.
     */
    private fun onDisconnected() {
        toastRepository.showFailedToConnect()
        ThetaObject.clean()
        intentOf<MainActivity> {
            putExtra("isCamera" to false)
            startActivity(this@ShootingActivity)
        }
        finish()
    }

    // SDCard Process Start
    private fun requestSdcardAccess() {
        val intent = storageRepository.createRequestIntent()
        activityResultLauncher.launch(intent)
    }

    private fun updateSdcardPreference(isExternal: Boolean) {
        sharedRepository.saveSdCard(isExternal)
        firebaseRepository.sendStorageLocation(isExternal)
    }

    /**
     * Below Q the picker opens directly, Q starts with the ROOT guidance, and later versions start
     * at the given step.
     */
    private fun requestSdcardProcess(guidanceType: StorageGuidanceType) {
        when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q -> {
                requestSdcardAccess()
            }
            Build.VERSION.SDK_INT == Build.VERSION_CODES.Q -> {
                StorageGuidanceDialog.newInstance(StorageGuidanceType.ROOT).show(
                    supportFragmentManager
                )
            }
            else -> {
                StorageGuidanceDialog.newInstance(guidanceType).show(
                    supportFragmentManager
                )
            }
        }
    }
    // SDCard Process End

    private fun storagePermissionGranted() {

        // When the repository reports that SD card access is still needed, SynthesizingFragment is
        // told about the prompt and the guidance flow starts. Otherwise the download begins
        // straight away.
        if (storageRepository.isNeedShowPermissionRequest(true)) {
            (supportFragmentManager.findFragmentById(com.galvitro.R.id.container) as? SynthesizingFragment)?.let {
                it.setIsShowStoragePermission()
            }
            requestSdcardProcess(StorageGuidanceType.FIRST_STEP)
        } else {
            supportFragmentManager.beginTransaction()
                .replace(
                    com.galvitro.R.id.container,
                    DownloadFragment.newInstance(fileUrl)
                )
                .commitNow()
        }
    }

    /**
     * Camera permission alone is not enough; storage must be granted before the picture is
     * launched.
     */
    private fun cameraPermissionGranted() {
        checkAnimationPermission()
    }

    private fun animationPermissionGranted() {
        animationPhotoResultLauncher.launch(animationTempUri)
    }

    private fun checkStoragePermission() {
        PermissionUtil.checkAndRequestStoragePermission(
            applicationContext,
            this,
            storagePermissionResultLauncher,
            {
                storagePermissionGranted()
            },
            {
                permissionDenied()
            }
        )
    }

    /**
     * Asks only when the system would not show a rationale. When a rationale applies, nothing
     * further happens, so the camera app is not launched.
     */
    private fun checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {

            cameraPermissionGranted()
        } else if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            cameraPermissionResultLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun checkAnimationPermission() {
        PermissionUtil.checkAndRequestStoragePermission(
            applicationContext,
            this,
            animationPermissionResultLauncher,
            {
                animationPermissionGranted()
            },
            {
                permissionDenied()
            }
        )
    }

    /**
     * A denial shows a toast, then opens the shooting settings in animation mode or returns to
     * ShootingFragment otherwise.
     */
    private fun permissionDenied() {
        toastRepository.showPermissionsNotAllowed()

        if (sharedRepository.loadShootingMethod() == ShootingMethod.ANIMATION_PHOTO) {
            Intent(this, SettingsActivity::class.java).apply {
                putExtra("type", SettingsType.SHOOTING)
                settingShootResultLauncher.launch(this)
            }
        } else {
            supportFragmentManager.beginTransaction()
                .replace(
                    com.galvitro.R.id.container,
                    ShootingFragment.newInstance()
                )
                .commitNow()
        }
    }
}

/*
 * Lets the user choose how to reach a camera: over Bluetooth LE, through a network service found
 * by discovery, or by rejoining a previously saved Wi-Fi SSID. Button clicks call methods on a
 * view model shared with the host activity, and its answers come back through LiveData observers
 * registered in onViewCreated. Those observers open dialogs, and the dialogs answer through
 * fragment result listeners keyed by strings, which call the view model again. The host activity
 * must implement OnListener, which onAttach enforces. The list of saved connections is rebuilt on
 * every onStart.
 */
package com.galvitro.ui.connection

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResultListener
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.skydoves.bundler.Bundler
import com.skydoves.bundler.bundleNonNull
import com.google.android.material.snackbar.Snackbar
import com.galvitro.R
import com.galvitro.common.event.EventObserver
import com.galvitro.common.utils.ClickLinkMovementMethod
import com.galvitro.common.utils.DateTimeUtil
import com.galvitro.databinding.FragmentSelectConnectionBinding
import com.galvitro.di.repository.BleRepository
import com.galvitro.di.repository.ProgressRepository
import com.galvitro.di.repository.SharedRepository
import com.galvitro.di.repository.ToastRepository
import com.galvitro.di.repository.UrlRepository
import com.galvitro.thetalibrary.ThetaObject
import com.galvitro.thetalibrary.values.CameraPower
import com.galvitro.thetalibrary.values.ConnectWifiStatus
import com.galvitro.ui.dialog.DeleteDialog
import com.galvitro.ui.dialog.DigestAuthenticationDialog
import com.galvitro.ui.dialog.MessageDialog
import com.galvitro.ui.dialog.MessageLinkDialog
import com.galvitro.ui.dialog.NsdServiceInfoListDialog
import com.galvitro.values.ConnectionType
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * The MissingPermission lint suppression applies to every Wi-Fi and Bluetooth call in the class.
 */
@AndroidEntryPoint
@SuppressLint("MissingPermission")
class SelectConnectionFragment : Fragment() {

    @Inject
    lateinit var wifiManager: WifiManager

    @Inject
    lateinit var bleRepository: BleRepository

    @Inject
    lateinit var sharedRepository: SharedRepository

    @Inject
    lateinit var progressRepository: ProgressRepository

    @Inject
    lateinit var toastRepository: ToastRepository

    @Inject
    lateinit var urlRepository: UrlRepository

    companion object {
        const val ARG_TYPE = "type"
        /**
         * Stores the connection type in the arguments under ARG_TYPE, where the connectionType
         * delegate reads it back, so instances should be created through this method.
         */
        fun newInstance(connectionType: ConnectionType) =
            SelectConnectionFragment().apply {
                arguments = Bundler().apply {
                    +(ARG_TYPE to connectionType)
                }.intent.extras
            }

        /**
         * Request code passed to the camera-power MessageDialog and matched again in the
         * "messagePositiveKey" listener, so a positive answer can be told apart from other message
         * dialogs.
         */
        private const val CODE_CONFIRM_CAMERA_POWER_ON_DIALOG = 0

    }

    /**
     * Read lazily from the arguments on first access and expected to be non-null, as newInstance
     * guarantees.
     */
    private val connectionType: ConnectionType by bundleNonNull(ARG_TYPE)

    /**
     * Scoped to the activity, so state and pending events outlive this fragment's view.
     */
    private val viewModel: SelectConnectionViewModel by activityViewModels()

    private lateinit var faqUrl: String
    /**
     * Set when the user picks a service in NsdServiceInfoListDialog and read again when resolution
     * succeeds, so the resolve observer depends on that order.
     */
    private var nsdServiceInfo: NsdServiceInfo? = null
    private var onListener: OnListener? = null
    private var wlanSnackBar: Snackbar? = null
    /**
     * Assigned in onViewCreated; the BLE button only launches it after that point.
     */
    private lateinit var actionBluetoothResultLauncher: ActivityResultLauncher<Intent>
    /**
     * Stays null until setView finds at least two saved connections.
     */
    private var connectedAdapter: SelectConnectionAdapter? = null

    /**
     * Swiping a row left (drag flags 0, so no reordering) does not remove it; it asks for
     * confirmation, and the "deleteRequestKey" listener performs or undoes the delete.
     */
    private val itemTouchHelper: ItemTouchHelper by lazy {
        ItemTouchHelper(object :
            ItemTouchHelper.SimpleCallback(
                0,
                ItemTouchHelper.LEFT
            ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                DeleteDialog.newInstance(
                    viewHolder.adapterPosition,
                    getString(R.string.text_delete_select_connection_confirm)
                ).show(parentFragmentManager)
            }
        })
    }

    private var _binding: FragmentSelectConnectionBinding? = null

    /**
     * Valid only between onCreateView and onDestroyView; any access outside that window throws.
     */
    private val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The FAQ URL is fetched once per fragment instance and reused by the FAQ text and the
        // failure dialog.
        faqUrl = urlRepository.getFaqUrl()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSelectConnectionBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.faqText.apply {
            // Renders the FAQ string as HTML with the URL inserted, and sends link taps to the
            // host instead of default link handling.
            text = HtmlCompat.fromHtml(
                getString(R.string.text_weblink_cl_faq, faqUrl),
                HtmlCompat.FROM_HTML_MODE_COMPACT
            )
            setLinkTextColor(
                ResourcesCompat.getColor(
                    resources,
                    R.color.colorPrimary,
                    null
                )
            )
            movementMethod =
                ClickLinkMovementMethod(object : ClickLinkMovementMethod.OnUrlClickListener {
                    override fun onUrlClick(url: String) {
                        onListener?.onClickFaq(url)
                    }
                })
        }

        binding.apply {
            bleButton.apply {
                // The BLE button appears only in SHOOTING mode and only when a BLE device has been
                // saved before.
                val bleDeviceInfo = sharedRepository.loadBleDeviceInfo()
                if (connectionType == ConnectionType.SHOOTING && bleDeviceInfo.isNotEmpty()) {
                    isVisible = true
                    setOnClickListener {
                        // With Bluetooth on, an existing BLE link goes straight to the power
                        // query, and otherwise a rescan starts; with Bluetooth off, the system
                        // enable prompt is shown and the launcher reacts to its outcome.
                        if (bleRepository.checkPhoneBluetoothPower()) {
                            if (ThetaObject.isConnectedBle()) {
                                viewModel.getCameraPower()
                            } else {
                                viewModel.reScanBle()
                            }
                        } else {
                            actionBluetoothResultLauncher.launch(
                                Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                            )
                        }
                    }
                } else {
                    isVisible = false
                }
            }

            clButton.apply {
                // WifiManager reports the SSID wrapped in quotes, so these are stripped before
                // matching.
                val ssid = wifiManager.connectionInfo.ssid?.removeSurrounding("\"")
                // The button is hidden when the current network looks like a camera access point,
                // for example "THETAYL123.OSC", which contains THETA and ends with OSC; with a
                // null SSID its visibility is left as the layout sets it.
                if (ssid != null && !(ssid.endsWith("OSC") && ssid.contains("THETA"))) {
                    isVisible = true
                    setOnClickListener {
                        if (wifiManager.isWifiEnabled) {
                            viewModel.discoverServices()
                        } else {
                            showWlanSnackBar()
                        }
                    }
                }
            }

            // setView replaces this listener whenever saved connections exist, because onStart
            // runs after this.
            preConnectedCameraTextView.setOnClickListener {
                viewModel.enableNetwork((it as AppCompatTextView).text.toString())
            }
            connectedRecyclerView.apply {
                addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
                layoutManager = LinearLayoutManager(context)
            }
            // Two recycler views share one adapter slot; setView shows just one of them, depending
            // on how many entries there are.
            connectedFixedRecyclerView.apply {
                addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
                layoutManager = LinearLayoutManager(context)
            }
            registerButton.setOnClickListener {
                if (wifiManager.isWifiEnabled) {
                    // onListener is guaranteed by onAttach, which runs before the view exists.
                    onListener!!.onClickRegister()
                } else {
                    showWlanSnackBar()
                }
            }
        }

        // An empty discovery result shows a failure message with the FAQ link; otherwise the user
        // picks a service, and the choice returns through "nsdServiceInfoRequestKey".
        viewModel.nsdServiceInfoListLiveData.observe(viewLifecycleOwner, EventObserver {
            if (it.isNotEmpty()) {
                NsdServiceInfoListDialog.newInstance(it).show(parentFragmentManager)
            } else {
                MessageLinkDialog.newInstance(getString(R.string.text_failed_to_find), faqUrl)
                    .show(parentFragmentManager)
            }
        })
        viewModel.resolveServiceLiveData.observe(viewLifecycleOwner, EventObserver {
            if (it) {
                // If the resolved service's name equals the stored username, the stored
                // credentials are reused and the connection proceeds at once; otherwise
                // credentials are requested and come back through "digestAuthenticationResult".
                if (nsdServiceInfo!!.serviceName == sharedRepository.loadCLUsername()) {
                    progressRepository.showProgressSpinnerDialog(requireActivity().supportFragmentManager,true)
                    ThetaObject.setConnectWifiStatus(ConnectWifiStatus.CL_CONNECTED)
                    viewModel.isConnection(connectionType, true)
                } else {
                    DigestAuthenticationDialog.newInstance(nsdServiceInfo!!)
                        .show(parentFragmentManager)
                }
            }
        })

        // A successful BLE connection continues with the power query; a failure ends with a toast.
        viewModel.connectBleLiveData.observe(viewLifecycleOwner, EventObserver {
            if (it) {
                viewModel.getCameraPower()
            } else {
                toastRepository.showFailedToConnect()
            }
        })

        viewModel.cameraPowerLiveData.observe(viewLifecycleOwner, EventObserver {
            // ON proceeds to the connection, SLEEP asks to wake the camera (a positive answer
            // calls setCameraPowerOn), FAILED starts a rescan, and any other state reports
            // failure.
            when (it) {
                CameraPower.ON -> viewModel.isConnection(connectionType)
                CameraPower.SLEEP -> {
                    MessageDialog.newInstance(
                        getString(R.string.text_camera_power_on),
                        CODE_CONFIRM_CAMERA_POWER_ON_DIALOG,
                        true
                    ).show(parentFragmentManager)
                }
                CameraPower.FAILED -> viewModel.reScanBle()
                else -> {
                    toastRepository.showFailedToConnect()
                }
            }
        })

        // After the power-on request succeeds, BLE is scanned again.
        viewModel.setCameraPowerLiveData.observe(viewLifecycleOwner, EventObserver {
            if (it) {
                viewModel.reScanBle()
            } else {
                toastRepository.showFailedToConnect()
            }
        })



        // The spinner is shown before the entered credentials are saved and the connection check
        // starts with the flag set to true; both values are asserted non-null.
        setFragmentResultListener("digestAuthenticationResult") { _, bundle ->
            progressRepository.showProgressSpinnerDialog(requireActivity().supportFragmentManager,true)
            val userName = bundle.getString("digestAuthenticationUserName")!!
            val password = bundle.getString("digestAuthenticationPassword")!!
            sharedRepository.saveCLPassword(password)
            sharedRepository.saveCLUsername(userName)
            ThetaObject.setConnectWifiStatus(ConnectWifiStatus.CL_CONNECTED)
            viewModel.isConnection(connectionType, true)
        }

        setFragmentResultListener("nsdServiceInfoRequestKey") { _, bundle ->
            nsdServiceInfo =
                bundle.getParcelable<NsdServiceInfo>("nsdServiceInfoSelectedKey")!!
            viewModel.resolveService(nsdServiceInfo!!)
        }

        // Only the camera power-on request code is handled; other codes are ignored.
        setFragmentResultListener("messagePositiveKey") { _, bundle ->
            when (bundle.getInt("requestCodeKey")) {
                CODE_CONFIRM_CAMERA_POWER_ON_DIALOG -> viewModel.setCameraPowerOn()
            }
        }

        setFragmentResultListener("deleteRequestKey") { _, bundle ->
            val position = bundle.getInt("deletePositionKey")
            // The same key name carries the confirm flag. On confirm, the name is read before
            // removal so the matching saved entry can be deleted, and the section hides once the
            // list empties. On cancel, a full refresh redraws the row that was swiped away.
            if (bundle.getBoolean("deleteRequestKey")) {
                val connectionName = connectedAdapter!!.getItem(position)
                connectedAdapter?.remove(position)
                sharedRepository.removeConnectedTheta(connectionName)
                if (connectedAdapter?.itemCount == 0) {
                    binding.connectedCameraLinear.visibility = View.GONE
                }
            } else {
                connectedAdapter?.notifyDataSetChanged()
            }
        }

        setFragmentResultListener("linkRequestKey") { _, bundle ->
            val url = bundle.getString("urlKey")!!
            onListener?.onClickFaq(url)
        }

        // Runs after the system Bluetooth prompt closes and only rescans if Bluetooth is now
        // actually on.
        actionBluetoothResultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                if (bleRepository.checkPhoneBluetoothPower()) {
                    viewModel.reScanBle()
                }
            }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement OnListener; any other context fails fast with a
        // RuntimeException.
        if (context is OnListener) {
            onListener = context
        } else {
            throw RuntimeException(
                "$context must implement OnSelectConnectionNoScanFragmentListener"
            )
        }
    }

    @SuppressLint("MissingPermission")
    override fun onStart() {
        super.onStart()
        // Rebuilding in onStart makes the list show deletions or new saved connections after
        // returning to this screen.
        setView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Adapters are detached before the binding is dropped, since the fragment can outlive its
        // view.
        binding.connectedRecyclerView.adapter = null
        binding.connectedFixedRecyclerView.adapter = null
        _binding = null
    }

    interface OnListener {
        fun onClickFaq(url: String)
        fun onClickRegister()
    }

    /**
     * Splits the saved connections into the newest one, shown as a single tappable text, and the
     * rest, shown in a swipe-to-delete list. For example, saved A (oldest), B and C (newest) sort
     * to C, B, A: C goes in the text view, and B and A go to the adapter.
     */
    private fun setView() {
        val connectInfoList = sharedRepository.loadConnectedThetaList()
        if (connectInfoList.isNullOrEmpty()) {
            binding.preConnectedCameraLinear.visibility = View.GONE
            binding.connectedCameraLinear.visibility = View.GONE
        } else {
            binding.apply {
                preConnectedCameraLinear.visibility = View.VISIBLE
                // Newest connection first
                if (connectInfoList.size > 1) {
                    // Sorting mutates the returned list in place, and so does the removeAt below,
                    // so the list must be mutable.
                    connectInfoList.sortByDescending {
                        DateTimeUtil.getZoneDateTime(it.dateTime)
                    }
                }
                val firstName = connectInfoList[0].ssid
                preConnectedCameraTextView.apply {
                    text = firstName
                    setOnClickListener { connectCamera(firstName) }
                }

                // Taking out the entry already shown above means adapter positions match only the
                // remaining entries.
                connectInfoList.removeAt(0)
                if (connectInfoList.isNotEmpty()) {
                    connectedCameraLinear.visibility = View.VISIBLE
                    val connectionList = connectInfoList.map { it.ssid }.toMutableList()
                    connectedAdapter = SelectConnectionAdapter(connectionList,
                        object : SelectConnectionAdapter.OnListener {
                            override fun onItemClick(position: Int, item: String) {
                                connectCamera(item)
                            }
                        })

                    // One to five remaining entries use connectedRecyclerView, and six or more use
                    // connectedFixedRecyclerView. Attaching the single ItemTouchHelper to one view
                    // detaches it from any view it served before.
                    if (connectInfoList.size < 6) {
                        connectedRecyclerView.visibility = View.VISIBLE
                        connectedFixedRecyclerView.visibility = View.GONE
                        connectedRecyclerView.adapter = connectedAdapter
                        itemTouchHelper.attachToRecyclerView(binding.connectedRecyclerView)
                    } else {
                        connectedRecyclerView.visibility = View.GONE
                        connectedFixedRecyclerView.visibility = View.VISIBLE
                        connectedFixedRecyclerView.adapter = connectedAdapter
                        itemTouchHelper.attachToRecyclerView(binding.connectedFixedRecyclerView)
                    }

                }
            }
        }
    }

    /**
     * Shared by the newest-connection text and the list rows: joining needs Wi-Fi on, otherwise
     * the user is pointed to settings.
     */
    private fun connectCamera(ssid: String) {
        if (wifiManager.isWifiEnabled) {
            viewModel.enableNetwork(ssid)
        } else {
            showWlanSnackBar()
        }
    }

    private fun showWlanSnackBar() {
        // The snackbar is anchored to the CL button so it appears above it, and its action opens
        // the system Wi-Fi settings.
        wlanSnackBar = Snackbar.make(
            binding.constraintLayout, requireContext().getString(R.string.text_enable_wifi),
            Snackbar.LENGTH_LONG
        ).setAction(
            requireContext().getString(R.string.text_connection_status_wifi)
        ) { startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) }.setAnchorView(binding.clButton)
        wlanSnackBar!!.show()
    }

}

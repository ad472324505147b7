/*
 * Lets the user create an account after logging in through an SNS. On view creation it pre-fills
 * the account name from the stored share settings for the chosen SNS and shows a
 * CreateAccountDialog. When the menu action is tapped, it sends that name to the activity-scoped
 * ShareViewModel. A successful sign-up chains into a login with the same access token and SNS, and
 * an error shows a toast. A text watcher toggles the menu action by whether the name is empty, and
 * the view model's spinner state is shown as a progress dialog.
 */
package com.galvitro.ui.share

import android.content.ContentResolver
import android.net.wifi.WifiManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.activityViewModels
import com.skydoves.bundler.Bundler
import com.skydoves.bundler.bundle
import com.skydoves.bundler.bundleNonNull
import com.galvitro.R
import com.galvitro.common.event.EventObserver
import com.galvitro.common.results.SignUpResult
import com.galvitro.databinding.FragmentShareSignUpBinding
import com.galvitro.di.repository.ProgressRepository
import com.galvitro.di.repository.SharedRepository
import com.galvitro.di.repository.ToastRepository
import com.galvitro.thetalibrary.values.Sns
import com.galvitro.ui.dialog.CreateAccountDialog
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint
class ShareSignUpFragment : Hilt_ShareSignUpFragment() {

    @Inject
    lateinit var progressRepository: ProgressRepository

    @Inject
    lateinit var inputMethodManager: InputMethodManager

    @Inject
    lateinit var contentResolver: ContentResolver

    @Inject
    lateinit var sharedRepository: SharedRepository

    @Inject
    lateinit var toastRepository: ToastRepository

    @Inject
    lateinit var wifiManager: WifiManager

    /**
     * Scoped to the host activity, so sign-up and login state is shared with other fragments of
     * that activity.
     */
    private val viewModel: ShareViewModel by activityViewModels()

    private val sns by bundleNonNull<Sns>(ARG_SNS)

    /**
     * Falls back to an empty string when the argument was not supplied.
     */
    private val accessToken by bundle(ARG_ACCESS_TOKEN, "")

    private var _binding: FragmentShareSignUpBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * from the !! check.
     */
    private val binding get() = _binding!!

    /**
     * Assigned in onCreateOptionsMenu, which may run after text edits, so the watcher checks
     * isInitialized before touching it.
     */
    private lateinit var menuItem: MenuItem

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentShareSignUpBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireActivity().title = getString(R.string.text_create_account)
        setHasOptionsMenu(true)

        // Load account name
        when (sns) {
            Sns.TWITTER -> {
                // Throws if no Twitter share setting has been saved.
                binding.accountNameEdit.setText(sharedRepository.loadTwitterShareSetting()!!.name)
            }
            Sns.FACEBOOK -> {
                binding.accountNameEdit.setText(sharedRepository.loadFacebookUserName())
            }

            Sns.WEIBO -> {
                binding.accountNameEdit.setText(sharedRepository.loadWeiboShareSetting()!!.screenName)
            }
            else -> Unit
        }

        // Show alert
        val dialog = CreateAccountDialog.newInstance()
        dialog.show(parentFragmentManager)

        // Attached after the prefill, so the prefilled name does not pass through the watcher or
        // change the menu item.
        binding.accountNameEdit.addTextChangedListener(textWatcher)
        viewModel.signUpLiveData.observe(viewLifecycleOwner, EventObserver {
            when (it) {
                is SignUpResult.Success -> {
                    // Reuses the token and SNS from the arguments, so a successful sign-up leads
                    // straight into login.
                    viewModel.loginTheta360(accessToken, sns)
                }
                is SignUpResult.Error -> {
                    toastRepository.showFailedToSignUp()
                }
                else -> Unit
            }
        })

        // Set observer for progress bar
        viewModel.progressSpinnerLiveData.observe(viewLifecycleOwner) {
            // Each emitted value is handed to the repository along with the parent fragment
            // manager.
            progressRepository.showProgressSpinnerDialog(parentFragmentManager, it)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_share_sign_up, menu)
        menu.findItem(R.id.action_create_account)?.let {
            menuItem = it
            it.setOnMenuItemClickListener {
                // Hides the keyboard first, and the name is read at tap time, so the latest edit
                // is what gets sent.
                inputMethodManager.hideSoftInputFromWindow(requireView().windowToken, 0)
                viewModel.signUp(accessToken, binding.accountNameEdit.text.toString(), sns)
                true
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view reference so the binding does not outlive the destroyed view.
        _binding = null
    }

    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            if (::menuItem.isInitialized) menuItem.isEnabled = s.toString().isNotEmpty()
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
            // This runs after beforeTextChanged, so the new text decides the final state: clearing
            // the field to "" disables the action, and typing "a" enables it.
            if (::menuItem.isInitialized) menuItem.isEnabled = s.toString().isNotEmpty()
        }
    }

    companion object {
        const val ARG_THETA_ENTITY = "thetaEntity"
        const val ARG_SNS = "sns"
        const val ARG_ACCESS_TOKEN = "accessToken"

        fun newInstance(
            sns: Sns,
            accessToken: String,
        ) = ShareSignUpFragment().apply {
            // Packs both values through Bundler and uses the resulting extras as the fragment
            // arguments read by the delegates above.
            arguments = Bundler().apply {
                +(ARG_SNS to sns)
                +(ARG_ACCESS_TOKEN to accessToken)
            }.intent.extras
        }
    }
}

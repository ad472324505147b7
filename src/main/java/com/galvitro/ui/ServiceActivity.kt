/*
 * Runs a terms-of-service flow in one fragment container. On first creation it shows the
 * end-of-support fragment. When that fragment reports exit, the terms version stored in
 * SharedRepository decides whether the terms fragment is shown or the activity moves straight to
 * SplashActivity. Agreeing stores the current version and also continues to SplashActivity, which
 * finishes this activity. A separate callback opens a store listing, first through the market
 * scheme and then through the web URL.
 */
package com.galvitro.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.skydoves.bundler.Bundler
import com.galvitro.R
import com.galvitro.databinding.ActivityServiceBinding
import com.galvitro.di.repository.SharedRepository
import com.galvitro.ui.endsupport.EndSupportFragment
import com.galvitro.ui.service.ServiceFragment
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint
class ServiceActivity : AppCompatActivity(), ServiceFragment.OnListener, EndSupportFragment.OnListener {
    companion object {
        /**
         * Stored values below this number count as not yet accepted, so raising it makes every
         * user agree again.
         */
        private const val TERM_OF_SERVICE_VERSION = 1
    }

    private lateinit var binding: ActivityServiceBinding

    @Inject
    lateinit var sharedRepository: SharedRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityServiceBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.appBar.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)

        // On recreation the fragment manager restores the shown fragment itself, so replacing it
        // again here would reset the flow.
        if (savedInstanceState == null) {
            // First time shown
            showEndOfSupport()
        }
    }

    /**
     * Agreement to the service terms was entered.
     * Save result and proceed to SplashActivity.
     */
    override fun onAgree() {
        sharedRepository.saveTermOfServicePreference(TERM_OF_SERVICE_VERSION)
        startSplash()
    }

    fun startSplash() {
        Bundler(Intent(this, SplashActivity::class.java)).startActivity(this)
        // Finishing removes this activity from the back stack, so Back from SplashActivity does
        // not return here.
        finish()
    }

    private fun showEndOfSupport() {
        supportActionBar?.title = ""
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, EndSupportFragment.newInstance())
            .commitNowAllowingStateLoss()
    }

    fun showService() {
        supportActionBar?.setTitle(R.string.preference_terms_of_service)
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.slidein_control, R.anim.slideout_control)
            .replace(R.id.container, ServiceFragment.newInstance())
            .commitNowAllowingStateLoss()
    }

    // EOS - Exit was pressed. Show Service if the service has not yet been accepted. Or proceed on.
    override fun onExitEndSupport() {
        // For example, a stored 0 is below 1 and shows the terms, while a stored 1 goes straight
        // to SplashActivity.
        if (sharedRepository.loadTermOfServicePreference() < TERM_OF_SERVICE_VERSION) {
            showService()
        } else {
            startSplash()
        }
    }

    override fun onInstallR360() {
        // If no app handles market URIs, startActivity throws ActivityNotFoundException and the
        // catch retries with the web URL.
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.ricoh360.mobile")
                )
            )
        } catch (exception: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.ricoh360.mobile")
                )
            )
        }
    }
}

/*
 * Shows a web page whose address comes from the injected UrlRepository, with an agree button that
 * reports to the host through OnListener. The binding exists only between onCreateView and
 * onDestroyView, and onAttach rejects any host that does not implement OnListener.
 */
package com.galvitro.ui.service

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.galvitro.databinding.FragmentServiceBinding
import com.galvitro.di.repository.UrlRepository

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

@AndroidEntryPoint
class ServiceFragment : Fragment() {

    private var _binding: FragmentServiceBinding? = null

    @Inject
    lateinit var urlRepository: UrlRepository

    /**
     * Throws NullPointerException if read before onCreateView or after onDestroyView has cleared
     * _binding.
     */
    private val binding get() = _binding!!
    private var onListener: OnListener? = null

    interface OnListener {
        fun onAgree()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        setHasOptionsMenu(false)
        _binding = FragmentServiceBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.webView.loadUrl(urlRepository.getServiceUrl())

        // The ?. makes a click do nothing while no listener is stored.
        binding.agreeButton.setOnClickListener { onListener?.onAgree() }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is OnListener) {
            onListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement FullscreenImageFragment")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared because the fragment can outlive its view, and keeping the binding would hold
        // the destroyed view hierarchy.
        _binding = null
    }

    companion object {
        fun newInstance() = ServiceFragment()
    }
}

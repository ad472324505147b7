/*
 * Shows the URL passed in the navigation arguments in a WebView, with a progress bar and
 * pull-to-refresh tied to the page-load callbacks. Whitelisted URLs load inside the WebView; any
 * other navigation is handed to an external activity. When no title argument is given, the action
 * bar shows the loaded page's title. A scroll listener enables swipe-to-refresh only while the
 * page is at its top, and the binding lives from onCreateView to onDestroyView.
 */
package com.galvitro.ui.web

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.navigation.fragment.navArgs

import com.galvitro.databinding.FragmentWebBinding
import com.galvitro.di.repository.UrlRepository
import com.galvitro.ui.MainActivity

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

@AndroidEntryPoint
class WebFragment : Hilt_WebFragment() {
    /**
     * Supplies url, which is loaded once the view is ready, and title, whose emptiness decides
     * whether the page title replaces the action bar title.
     */
    private val args: WebFragmentArgs by navArgs()

    private var _binding: FragmentWebBinding? = null
    /**
     * Throws if used before onCreateView or after onDestroyView, since _binding is null then.
     */
    private val binding get() = _binding!!

    @Inject
    lateinit var urlRepository: UrlRepository

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = FragmentWebBinding.inflate(inflater, container, false).run {
        _binding = this
        root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.webView.let { webView ->
            webView.settings.apply {
                // Settings are applied before loadUrl further down, so the first load uses them.
                javaScriptEnabled = true
                javaScriptCanOpenWindowsAutomatically = true

                // Wide Viewport
                loadWithOverviewMode = true
                useWideViewPort = true

                // Storage
                domStorageEnabled = true

                // Zoom
                setSupportZoom(true)
            }

            webView.webChromeClient = object : WebChromeClient() {

                // 進捗状況の検知
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    // Progress of 99 or 100 counts as finished, so the bar and spinner can clear
                    // before onPageFinished fires.
                    if (newProgress >= 99) {
                        // 読み込み終了
                        binding.linearProgressIndicator.hide()
                        binding.swipeRefreshLayout.isRefreshing = false
                    } else {
                        // 読み込み中
                        binding.linearProgressIndicator.progress = newProgress
                    }
                }
            }

            webView.webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)

                    binding.linearProgressIndicator.show()
                }

                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)

                    binding.linearProgressIndicator.hide()

                    binding.swipeRefreshLayout.isRefreshing = false

                    // This runs after every finished page, including reloads and in-WebView
                    // navigation, so the action bar follows the current page title. The cast
                    // requires the hosting activity to be MainActivity.
                    if (args.title.isEmpty()) {
                        requireActivity().let {
                            (it as MainActivity).supportActionBar?.title = view.title
                        }
                    }
                }

                override fun onReceivedHttpError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    errorResponse: WebResourceResponse?,
                ) {
                    super.onReceivedHttpError(view, request, errorResponse)
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest,
                ): Boolean {
                    val url = request.url.toString()
                    // Returning false lets the WebView load whitelisted URLs itself. Here the
                    // check uses only the URL, without the English context the Theta360 screen
                    // passes.
                    return if (urlRepository.isWhiteListUrl(url)) {
                        false
                    } else {
                        // その他の外部ドメインの場合は、ブラウザを起動して表示
                        webView.stopLoading()
                        // Launching the external activity can fail when nothing handles the URL;
                        // the exception is swallowed so navigation just stops.
                        try {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(url),
                                ),
                            )
                        } catch (e: ActivityNotFoundException) {
                            // No app can open this URL.
                        }
                        // True in both outcomes, so the WebView never loads a non-whitelisted URL.
                        true
                    }
                }
            }

            // Loaded only after both clients are set, so the first page already reports progress
            // and passes through the URL routing.
            webView.loadUrl(args.url)
        }

        binding.swipeRefreshLayout.apply {
            viewTreeObserver.addOnScrollChangedListener(onScrollChangedListener)

            setOnRefreshListener {
                binding.webView.reload()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        binding.swipeRefreshLayout.viewTreeObserver.apply {
            // Dropping the listener first keeps the onViewCreated registration from being
            // duplicated on the first start.
            removeOnScrollChangedListener(onScrollChangedListener)
            addOnScrollChangedListener(onScrollChangedListener)
        }
    }

    override fun onStop() {
        binding.swipeRefreshLayout.viewTreeObserver.removeOnScrollChangedListener(
            onScrollChangedListener,
        )
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The WebView is destroyed while the binding can still reach it, then the binding is
        // cleared.
        binding.webView.destroy()
        _binding = null
    }

    /**
     * True means a WebView history step was taken; false tells the caller there is no page to go
     * back to.
     */
    fun isGoBack(): Boolean {
        return if (binding.webView.canGoBack()) {
            binding.webView.goBack()
            true
        } else {
            false
        }
    }

    /**
     * Enables pull-to-refresh only at scrollY 0. At scrollY 300 it is disabled, so a downward
     * swipe scrolls the page instead of refreshing.
     */
    private val onScrollChangedListener = ViewTreeObserver.OnScrollChangedListener {
        binding.swipeRefreshLayout.isEnabled = binding.webView.scrollY == 0
    }
}

/*
 * Hosts a WebView that shows a Theta360 page chosen by the device locale, with a progress bar and
 * pull-to-refresh driven by the page-load callbacks. Each navigation passes through
 * shouldOverrideUrlLoading, which asks urlRepository how to route it: clear cookies for sign-out
 * URLs, open Facebook or movie links outside the app with UTM parameters, keep whitelisted URLs in
 * the WebView, and send anything else to an external activity. A scroll listener lets
 * swipe-to-refresh work only while the page is scrolled to the top. Views are reached through the
 * binding, which exists only from onCreateView to onDestroyView.
 */
package com.galvitro.ui.web

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.LocaleList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.net.toUri

import com.galvitro.databinding.FragmentWebBinding
import com.galvitro.di.repository.UrlRepository

import dagger.hilt.android.AndroidEntryPoint

import java.util.Locale

import javax.inject.Inject

@AndroidEntryPoint
class Theta360Fragment : Hilt_Theta360Fragment() {
    private var _binding: FragmentWebBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; any access outside that window throws
     * because _binding is null.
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

            val enContext = webView.resources.configuration.let {
                val config = Configuration(it)
                config.setLocales(LocaleList(Locale.US))
                webView.context.createConfigurationContext(
                    config,
                )
            }

            // These settings are applied before loadUrl at the end of this block, so the first
            // page load already uses them.
            webView.settings.apply {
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
                    // Progress of 99 or 100 counts as finished. Stopping the refresh spinner here
                    // as well as in onPageFinished ends it with whichever callback arrives first.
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
                    request: WebResourceRequest?,
                ): Boolean {
                    // If request is null, Kotlin's nullable toString gives the text "null", which
                    // then goes through the same checks as a real URL.
                    val url = request?.url.toString()
                    // Cookies are cleared before routing, so a sign-out URL still falls through to
                    // the branches below and is loaded or opened as they decide.
                    if (urlRepository.isSignOutUrl(url)) {
                        val cookieManager = CookieManager.getInstance()
                        cookieManager.removeAllCookies(null)
                        cookieManager.removeSessionCookies(null)
                    }
                    // Returning true tells the WebView that this code handled the URL and it must
                    // not load it; false lets the WebView load it in place.
                    return if (urlRepository.isFacebookToExternalBrowser(url)) {
                        // Facebook の場合は外部ブラウザで開く
                        val webBackForwardList = webView.copyBackForwardList()
                        // This opens the WebView's current history item, not the requested URL,
                        // with UTM parameters added by makeUrlWithUtmParameter.
                        val current = with(urlRepository) {
                            makeUrlWithUtmParameter(webBackForwardList.currentItem?.url!!)
                        }
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(current)
                            )
                        )
                        webView.reload()
                        true
                    } else if (urlRepository.isMovieUrl(url)) {
                        // Theta360 の動画を開くリンクの場合は外部アプリで開く
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                with(urlRepository) {
                                    makeUrlWithUtmParameter(request?.url.toString()).toUri()
                                },
                            ),
                        )
                        true
                    } else {
                        // Only whitelisted URLs stay inside the WebView; the check uses the
                        // English context, not the fragment's own.
                        if (urlRepository.isWhiteListUrl(url, enContext)) {
                            false
                        } else {
                            // その他の外部ドメインの場合は、ブラウザを起動して表示
                            webView.stopLoading()
                            try {
                                startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        url.toUri(),
                                    ),
                                )
                            } catch (e: ActivityNotFoundException) {
                                // No installed app handles this link; stay on the current page.
                            }
                            // True even when no app could take the link, so the WebView stays on
                            // the page it already shows.
                            true
                        }
                    }
                }
            }

            // Locale equality compares language and country. A default of ja_JP matches JAPAN and
            // plain ja matches JAPANESE, and both use the app's own context. Any other locale,
            // such as en_GB or ja_US, uses the English context.
            val theta360Url = when (Locale.getDefault()) {
                Locale.JAPANESE, Locale.JAPAN -> urlRepository.getTheta360Url(webView.context)
                else -> urlRepository.getTheta360Url(enContext)
            }
            webView.loadUrl(theta360Url)
        }

        binding.swipeRefreshLayout.apply {
            // The scroll listener is added here and again in onStart, and removed in onStop.
            viewTreeObserver.addOnScrollChangedListener(onScrollChangedListener)

            // Pull-to-refresh reloads the current page; the spinner is cleared when progress
            // reaches 99 or the page finishes.
            setOnRefreshListener {
                binding.webView.reload()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        binding.swipeRefreshLayout.viewTreeObserver.apply {
            // Removing before adding means the registration from onViewCreated is not doubled when
            // the fragment first starts.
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
        // The WebView is destroyed before the binding is dropped, because afterwards the binding
        // can no longer reach it.
        binding.webView.destroy()
        _binding = null
    }

    /**
     * Returns true when it consumed a back step inside the WebView history, and false when there
     * is none left, so the caller handles back itself.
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
     * Initialised at construction, before onViewCreated registers it. It only reads the binding
     * when a scroll happens. Example: scrollY 120 disables refresh so a downward swipe scrolls the
     * page; scrollY 0 enables it again.
     */
    private val onScrollChangedListener = ViewTreeObserver.OnScrollChangedListener {
        binding.swipeRefreshLayout.isEnabled = binding.webView.scrollY == 0
    }
}

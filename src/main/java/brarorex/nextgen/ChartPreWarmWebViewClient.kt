/*
 * Lets a WebView load only bundled asset URLs, answers every other request with an empty
 * plain-text response, and destroys the WebView one second after its page finishes.
 */
package brarorex.nextgen

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

internal class ChartPreWarmWebViewClient : WebViewClient() {

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?,
    ): WebResourceResponse? {
        // Returning null hands the request back to the WebView, so a request without a URL loads
        // normally.
        val requestUrl = request?.url?.toString() ?: return null

        if (requestUrl.startsWith("file:///android_asset/")) {
            return null
        }

        // Only bundled assets are loaded while pre-warming; everything else gets an empty response.
        return WebResourceResponse("text/plain", "utf-8", null)
    }

    override fun onPageFinished(
        view: WebView?,
        url: String?,
    ) {
        view?.let { webView ->
            webView.postDelayed({ webView.destroy() }, 1_000)
        }
    }
}

// Stand-in for the AdvancedWebView library (not served here): only what the app calls.
package im.delight.android.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView that reports page start, finish and errors to a {@link Listener}. A client set through
 * setWebViewClient still gets those callbacks, after the listener.
 */
public class AdvancedWebView extends WebView {

    private Listener mListener;
    private WebViewClient mClient;

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (mListener != null)
                    mListener.onPageStarted(url, favicon);
                if (mClient != null)
                    mClient.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (mListener != null)
                    mListener.onPageFinished(url);
                if (mClient != null)
                    mClient.onPageFinished(view, url);
            }

            // Called for every failed request, sub-resources included.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (mListener != null)
                    mListener.onPageError(error.getErrorCode(), String.valueOf(error.getDescription()), String.valueOf(request.getUrl()));
                if (mClient != null)
                    mClient.onReceivedError(view, request, error);
            }
        });
    }

    public void setListener(Activity activity, Listener listener) {
        mListener = listener;
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        mClient = client;
    }

    public void onDestroy() {
        destroy();
    }

    /**
     * Nothing here starts activities, so there is no result to handle.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    /**
     * Goes back in the history if it can; returns true when it cannot, so the caller may leave.
     */
    public boolean onBackPressed() {
        if (!canGoBack())
            return true;
        goBack();
        return false;
    }

    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);

        void onPageFinished(String url);

        void onPageError(int errorCode, String description, String failingUrl);

        void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent);

        void onExternalPageRequest(String url);
    }
}

/*
 * Shows a web page in a dialog fragment, with an optional title above it. Callers build the
 * argument Bundle with buildArgs and pass it to launch. onViewCreated binds the views, and
 * onActivityCreated then reads the arguments and starts loading, so it depends on those views
 * already being bound. The AdvancedWebView listener callbacks turn the progress bar on and off,
 * and swap the page for an error layout when loading fails. The retry button swaps them back and
 * reloads. Fragment lifecycle and activity results are forwarded to the web view.
 */
package com.it.securesystem.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.it.securesystem.R;
import com.it.securesystem.base.ui.BaseDialogFragment;
import com.it.securesystem.support.helpers.SmoothView;
import com.it.securesystem.utils.StringUtils;
import com.it.securesystem.utils.SystemUtils;

import im.delight.android.webview.AdvancedWebView;

public class WebPageFragment extends BaseDialogFragment implements AdvancedWebView.Listener {

    private final static String TAG = WebPageFragment.class.getSimpleName();
    /**
     * Argument keys: buildArgs writes the values under these keys and onActivityCreated reads them
     * back.
     */
    private static final String WEB_URL = "web_url";
    private static final String TITLE = "TITLE";


    private AdvancedWebView mWebView;
    private TextView mTvCustomToolbar;
    private ContentLoadingProgressBar mProgressBar;
    private ImageButton mIbtBack;

    private View mRetryBtn;
    private SmoothView mErrorPage;
    private SmoothView mWebPage;

    @Override
    protected int getRootLayoutId() {
        return R.layout.fragment_web_page;
    }

    public static void launch(FragmentManager fragmentManager, Bundle args) {
        DialogFragment fragment = new WebPageFragment();
        fragment.setArguments(args);
        Show(fragment, fragmentManager, TAG);
    }

    public static Bundle buildArgs(String webUrl, String title) {
        Bundle args = new Bundle();
        args.putString(WEB_URL, webUrl);
        args.putString(TITLE, title);
        return args;
    }


    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mWebView = view.findViewById(R.id.webView);
        mTvCustomToolbar = view.findViewById(R.id.tvCustomToolbar);
        mProgressBar = view.findViewById(R.id.progressBar);
        mIbtBack = view.findViewById(R.id.ibtBack);

        mRetryBtn = view.findViewById(R.id.btRetry);
        // The error layout and the web view are wrapped in SmoothView with the same 500L argument;
        // only one of the two is meant to be visible at a time.
        mErrorPage = new SmoothView(view.findViewById(R.id.webPageErrorLayout), 500L);
        mWebPage = new SmoothView(mWebView, 500L);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String title = getArgs().getString(TITLE);

        // A blank title clears and removes the toolbar text, so no empty text line takes up space.
        if (StringUtils.isBlank(title)) {
            mTvCustomToolbar.setText("");
            mTvCustomToolbar.setVisibility(View.GONE);
        } else {
            mTvCustomToolbar.setText(title);
            mTvCustomToolbar.setVisibility(View.VISIBLE);
        }

        mIbtBack.setOnClickListener(view -> onBackPress());

        // The listener is attached before loadUrl so that the first onPageStarted or onPageError
        // reaches this fragment.
        mWebView.setListener(getActivity(), this);
        showLoading();
        // A missing URL argument goes through StringUtils.nonNull before it reaches loadUrl.
        String url = StringUtils.nonNull(getArgs().getString(WEB_URL));
        mWebView.loadUrl(url);

        // Retry stops any load in progress and clears the cache and history so the reload starts
        // fresh, then hides the error view and shows the page again.
        mRetryBtn.setOnClickListener(v -> {
            mWebView.stopLoading();
            mWebView.clearCache(true);
            mWebView.clearHistory();

            mErrorPage.hide();

            mWebView.reload();

            mWebPage.show();
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    public void onPause() {
        // The web view is paused before super.onPause and resumed after super.onResume, mirroring
        // the fragment's own order.
        mWebView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mWebView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Forwarded so the web view receives results of activities it started.
        mWebView.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        showLoading();
    }

    @Override
    public void onPageFinished(String url) {
        hideLoading();
    }

    /**
     * The progress bar is hidden first. Then the web page is replaced by the error layout, which
     * stays until retry is pressed.
     */
    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        hideLoading();
        SystemUtils.tryCatch(TAG, () -> {
            mWebPage.hide();
            mErrorPage.show();
        });
    }

    /**
     * Download requests are ignored; nothing is started.
     */
    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {

    }

    /**
     * Requests for external pages are ignored as well.
     */
    @Override
    public void onExternalPageRequest(String url) {

    }

    @Override
    protected void showLoading() {
        SystemUtils.tryCatch(TAG, () -> mProgressBar.show());
    }

    @Override
    protected void hideLoading() {
        SystemUtils.tryCatch(TAG, () -> mProgressBar.hide());
    }

    /**
     * AdvancedWebView.onBackPressed goes back in the web history when it can. The dialog is
     * dismissed only when it reports that there is nothing left to go back to.
     */
    @Override
    protected void onBackPress() {
        SystemUtils.hideKeyboard(getContext(), getDialog());
        if (mWebView.onBackPressed())
            dismiss();
    }
}

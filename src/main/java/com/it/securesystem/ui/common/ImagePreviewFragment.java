/*
 * Shows an image from a URL full screen in a dialog fragment. It loads the image with Glide into a
 * PhotoView, capped at the screen's pixel size. Callers pass an argument Bundle from buildArgs to
 * launch, and onActivityCreated reads the URL and starts the load. Until Glide reports the image
 * ready, zooming is off, the download button is hidden, and the placeholder and progress bar are
 * visible. The download button saves the same URL through DownloadManager after checking write
 * permission and network.
 */
package com.it.securesystem.ui.common;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;
import com.it.securesystem.R;
import com.it.securesystem.base.ui.BaseDialogFragment;
import com.it.securesystem.utils.SystemUtils;

public class ImagePreviewFragment extends BaseDialogFragment {


    private final static String TAG = ImagePreviewFragment.class.getSimpleName();

    /**
     * Argument key written by buildArgs and read in onActivityCreated.
     */
    private final static String IMAGE_URL = "image_url";

    private ImageButton mIbtBack;
    private ImageButton mIbtDownload;
    private TextView mTvCustomToolbar;
    private PhotoView mPvImagePreview;
    private ContentLoadingProgressBar mProgressBar;
    private ImageView mIvPlaceHolder;

    private String mImgUrl;


    public static void launch(FragmentManager fragmentManager, Bundle bundle) {
        DialogFragment fragment = new ImagePreviewFragment();
        fragment.setArguments(bundle);
        Show(fragment, fragmentManager, TAG);
    }

    public static Bundle buildArgs(String imageUrl) {
        Bundle bundle = new Bundle();
        bundle.putString(IMAGE_URL, imageUrl);
        return bundle;
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.fragment_image_preview;
    }

    @Override
    protected void showLoading() {
        SystemUtils.tryCatch(TAG, () -> mProgressBar.show());
    }

    @Override
    protected void hideLoading() {
        SystemUtils.tryCatch(TAG, () -> mProgressBar.hide());
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mIbtDownload = view.findViewById(R.id.ibtDownload);
        mIbtBack = view.findViewById(R.id.ibtBack);
        mPvImagePreview = view.findViewById(R.id.pvImagePreview);
        mProgressBar = view.findViewById(R.id.progressBar);
        mTvCustomToolbar = view.findViewById(R.id.tvCustomToolbar);
        mIvPlaceHolder = view.findViewById(R.id.ivPlaceHolder);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A missing URL argument becomes "", which Glide is then asked to load.
        mImgUrl = getArgs().getString(IMAGE_URL, "");
        mTvCustomToolbar.setText(R.string.label_attachment);

        // Zooming and the download button stay disabled until onResourceReady, so neither can act
        // on a placeholder.
        mPvImagePreview.setZoomable(false);
        mIbtBack.setOnClickListener(v -> dismiss());
        mIbtDownload.setVisibility(View.GONE);
        mIbtDownload.setOnClickListener(v -> {
            // With write permission the download starts at once. Otherwise WRITE_EXTERNAL_STORAGE
            // is requested with request code 1.
            if (SystemUtils.hasWritePermissions(getContext()))
                downloadImage();
            else
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        });

        loadImage();
    }

    private void loadImage() {

        // The system display metrics give the full screen size in pixels. On a 1080x1920 screen,
        // override asks Glide to decode the image to fit within that size.
        DisplayMetrics size = Resources.getSystem().getDisplayMetrics();

        showLoading();
        mIvPlaceHolder.setVisibility(View.VISIBLE);
        Glide.with(mPvImagePreview).load(mImgUrl)
                .apply(new RequestOptions().override(size.widthPixels, size.heightPixels))
                .addListener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        hideLoading();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        SystemUtils.tryCatch(TAG, () -> {
                            mIbtDownload.setVisibility(View.VISIBLE);
                            mPvImagePreview.setZoomable(true);
                            hideLoading();
                            mIvPlaceHolder.setVisibility(View.GONE);
                        });
                        return false;
                    }
                }).thumbnail(0.1f)
                .into(mPvImagePreview);
    }

    private void downloadImage() {

        // Without a context or network, only the internet issue message is shown.
        if (getContext() != null && isNetworkAvailable()) {
            DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager != null && mImgUrl != null) {
                SystemUtils.startDownload(downloadManager, mImgUrl);
                displayRedToast(R.string.msg_downloading_attachment);
            } else
                displayRedToast(R.string.msg_something_went_wrong);
        } else
            displayInternetIssue();
    }

    @Override
    protected void onBackPress() {
        dismiss();
    }
}

/*
 * Shows the panic chat page for the current user and panic id in a WebView inside a dialog, and
 * lets that page ask the app to attach an image or preview one. The argument from buildArgs is
 * read in onActivityCreated, which then builds the URL and loads the page. The page calls the
 * "Android" bridge, which leads to pickImage or captureImage. A missing permission is requested
 * first and retried in onRequestPermissionsResult. onActivityResult turns the chosen image into a
 * Uri and posts sendAttachment to a background handler, which uploads it through ChatController.
 * mAttachmentFile carries the camera's target file from captureImage to onActivityResult.
 */
package com.it.securesystem.ui.panic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.it.securesystem.R;
import com.it.securesystem.base.rest.Request;
import com.it.securesystem.base.ui.BaseDialogFragment;
import com.it.securesystem.data.rest.CHAT_URLS;
import com.it.securesystem.data.rest.chat.ChatController;
import com.it.securesystem.support.Debug;
import com.it.securesystem.support.customviews.SquareImageViewH;
import com.it.securesystem.support.helpers.SmoothView;
import com.it.securesystem.support.helpers.ThreadedHandlerFactory;
import com.it.securesystem.ui.common.ImagePreviewFragment;
import com.it.securesystem.utils.FileUtils;
import com.it.securesystem.utils.StringUtils;
import com.it.securesystem.utils.SystemUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;

public class PanicChatFragment extends BaseDialogFragment {
    public static final String TAG = PanicChatFragment.class.getSimpleName();

    /**
     * Each permission code sends the user back to the action it belongs to once access is granted.
     * Each activity code picks how the result becomes a Uri.
     */
    private static final int CODE_CAPTURE_PERMISSIONS = 1, CODE_PICK_IMAGE_PERMISSIONS = 2, CODE_CAPTURE = 3, CODE_PICK_IMAGE = 4;

    private final ChatController mChatController = new ChatController();
    /**
     * Runs sendAttachment off the UI thread. It is stopped in onStop and released in onDestroy.
     */
    private final ThreadedHandlerFactory.ThreadedHandler mThreadedHandler = ThreadedHandlerFactory.Create(TAG);
    /**
     * Set by captureImage to the temp file the camera writes into, and read for CODE_CAPTURE.
     * sendAttachment then overwrites it with the file it uploads.
     */
    private File mAttachmentFile;

    private CircleImageView mCivAvatar;
    private WebView mWvChat;
    private SquareImageViewH mIvPhoneCallBtn;
    private TextView mTvTitle, mTvSubtitle, mTvToolbarTitle;
    private ImageButton mIbtBack;
    private ContentLoadingProgressBar mProgressBar;
    private SmoothView mErrorPage, mWebPage;

    /**
     * Stays empty if the "panic_id" argument is missing, and the empty value then goes into both
     * the chat URL and the upload.
     */
    private String mPanicId = "";

    /**
     * The bundle should come from buildArgs; any other bundle leaves the panic id empty.
     */
    public static void launch(FragmentManager manager, Bundle bundle) {
        DialogFragment fragment = new PanicChatFragment();
        fragment.setArguments(bundle);
        Show(fragment, manager, TAG);
    }

    public static Bundle buildArgs(String panicId) {
        Bundle bundle = new Bundle();
        bundle.putString("panic_id", panicId);
        return bundle;
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.fragment_chat;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTvToolbarTitle = view.findViewById(R.id.tvCustomToolbar);
        mIbtBack = view.findViewById(R.id.ibtBack);
        mCivAvatar = view.findViewById(R.id.civAvatar);
        mTvTitle = view.findViewById(R.id.tvTitle);
        mTvSubtitle = view.findViewById(R.id.tvSubtitle);
        mIvPhoneCallBtn = view.findViewById(R.id.ivPhoneCallBtn);
        mProgressBar = view.findViewById(R.id.progressBar);
        mWvChat = view.findViewById(R.id.wvChat);
        // The error layout and the WebView are each wrapped with the same 500 value, so retry and
        // onReceivedError can swap one for the other.
        mErrorPage = new SmoothView(view.findViewById(R.id.webPageErrorLayout), 500L);
        mWebPage = new SmoothView(mWvChat, 500L);

        // Retry drops the current load, the cache and the history, reloads the current URL, and
        // shows the WebView again in place of the error layout.
        view.findViewById(R.id.btRetry)
            .setOnClickListener(v -> {
                mWvChat.stopLoading();
                mWvChat.clearCache(true);
                mWvChat.clearHistory();
                mErrorPage.hide();
                mWvChat.reload();
                mWebPage.show();
            });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read before setupViews builds the chat URL, so the id is already set when the page
        // loads.
        mPanicId = getArgs().getString("panic_id", "");
        setupViews();
    }

    private void setupViews() {
        mTvToolbarTitle.setText(R.string.label_panic_chat);
        mIbtBack.setOnClickListener(view -> dismiss());
        mIbtBack.setVisibility(View.VISIBLE);
        mIvPhoneCallBtn.setVisibility(View.GONE);
        setupWebView();
        // The bar stays up until the first page finishes loading or a load error arrives.
        showLoading();
        //@formatter:off:
        mTvTitle.setText(R.string.label_control_room_panic_chat);
        mTvSubtitle.setText(R.string.label_control_room);
        Glide.with(mCivAvatar).load(R.drawable.ic_control_room_round).into(mCivAvatar);
        // The page rendered here is built from both the user id and the panic id.
        String url = CHAT_URLS.panicChatUrl(getUserId(), mPanicId);
        mWvChat.loadUrl(url);
        //@formatter:on
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void setupWebView() {
        WebSettings settings = mWvChat.getSettings();
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        mWvChat.setWebViewClient(new WebViewClient() {
            // Only the first finished load hides the bar; later navigations inside the page leave
            // it alone.
            private boolean firstTimeLoaded = false;

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!firstTimeLoaded) {
                    mProgressBar.hide();
                    this.firstTimeLoaded = true;
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                hideLoading();
                // A failed subresource, such as one image, leaves the loaded page in place.
                if (!request.isForMainFrame()) return;
                // A failed main page replaces the WebView with the error layout, whose retry
                // button reloads it.
                SystemUtils.tryCatch(TAG, () -> {
                    mWebPage.hide();
                    mErrorPage.show();
                });
            }
        });
        // Page scripts reach this fragment as "Android", and only its @JavascriptInterface methods
        // are callable: handleClick and handleimageClick.
        mWvChat.addJavascriptInterface(this, "Android");
    }

    @Override
    protected void showLoading() {
        try {
            // sendAttachment calls this from the handler thread, so the bar is posted to the UI
            // thread. A detached fragment has no activity and simply returns.
            if (getActivity() == null) return;
            getActivity().runOnUiThread(mProgressBar::show);
        }
        catch (Exception ex) {
            Debug.LogE(TAG, ex);
        }
    }

    @Override
    protected void hideLoading() {
        try {
            if (getActivity() == null) return;
            getActivity().runOnUiThread(mProgressBar::hide);
        }
        catch (Exception ex) {
            Debug.LogE(TAG, ex);
        }
    }

    /**
     * Called by the page when the user asks to attach something. Offers gallery or camera, in a
     * dialog created and shown on the UI thread, since the bridge runs on the WebView's own thread.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void handleClick(String message) {
        // A detached fragment has no context for the dialog, so the click is ignored.
        if (getContext() == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.label_choose_chat_attachment_options);
        builder.setPositiveButton(R.string.label_gallery, (dialog, which) -> {
            pickImage();
            dialog.dismiss();
        });
        builder.setNeutralButton(R.string.label_camera, (dialog, which) -> {
            captureImage();
            dialog.dismiss();
        });
        mWvChat.post(() -> builder.create().show());
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void handleimageClick(String url) {
        // A blank URL is ignored; otherwise the image opens as a child of this dialog.
        if (getContext() == null || StringUtils.isBlank(url)) return;
        ImagePreviewFragment.launch(getChildFragmentManager(), ImagePreviewFragment.buildArgs(url));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (getContext() == null) return;
        // Both cases check the permission again instead of reading grantResults. A grant retries
        // the original action, and a denial shows a red toast.
        switch (requestCode) {
            case CODE_CAPTURE_PERMISSIONS:
                if (SystemUtils.hasCapturePermissions(getContext())) captureImage();
                else displayRedToast(R.string.msg_permission_denied);
                break;
            case CODE_PICK_IMAGE_PERMISSIONS:
                if (SystemUtils.hasWritePermissions(getContext())) pickImage();
                else displayRedToast(R.string.msg_permission_denied);
                break;
            default:
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops queued or running upload work when the dialog leaves the screen.
        mThreadedHandler.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the handler for good; it is not restarted after this.
        mThreadedHandler.release();
    }

    private void pickImage() {
        // The gallery is gated on write permission. Without it, access is requested under
        // CODE_PICK_IMAGE_PERMISSIONS, and the answer calls pickImage again.
        if (SystemUtils.hasWritePermissions(getContext())) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            // Asks the picker to offer only images stored on the device.
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.label_image_picker)), CODE_PICK_IMAGE);
        }
        else {
            SystemUtils.requestWritePermissions(this, CODE_PICK_IMAGE_PERMISSIONS);
        }
    }

    private void captureImage() {
        if (SystemUtils.hasCapturePermissions(getContext())) {
            try {
                // The camera writes the full image to this temp file through the Uri from
                // FileUtils. If creating the file throws an IOException, it is logged and no
                // camera is launched.
                mAttachmentFile = FileUtils.createTempFile();
                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getFileUri(getContext(), mAttachmentFile));
                startActivityForResult(captureIntent, CODE_CAPTURE);
            }
            catch (IOException ex) {
                Debug.LogE(TAG, ex);
            }
        }
        else {
            // Once access is granted, onRequestPermissionsResult calls captureImage again under
            // CODE_CAPTURE_PERMISSIONS.
            SystemUtils.requestCapturePermissions(this, CODE_CAPTURE_PERMISSIONS);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CODE_CAPTURE:
                // A camera result carries no data, so the Uri comes from the file saved in
                // captureImage.
                if (resultCode == Activity.RESULT_OK) mThreadedHandler.postMethod(() -> sendAttachment(getActivity(), Uri.fromFile(mAttachmentFile)));
                break;
            case CODE_PICK_IMAGE:
                // A gallery result must carry data with a Uri; a cancelled result or null data is
                // ignored.
                if (data != null && resultCode == Activity.RESULT_OK) mThreadedHandler.postMethod(() -> sendAttachment(getActivity(), data.getData()));
                break;
            default:
                break;
        }
    }

    private void sendAttachment(Activity activity, Uri uri) {
        // Returns quietly if the fragment was detached before the handler ran, or if the picker
        // gave no Uri.
        if (activity == null || uri == null) return;
        showLoading();
        try {
            // The picked or captured Uri is turned into a File for upload, which replaces the
            // camera temp file in the field.
            mAttachmentFile = SystemUtils.handleUriForImage(activity, uri);
            mChatController.uploadPanicChatAttachment(getUserId(), mPanicId, mAttachmentFile, new Request<Void>() {
                @Override
                public void onSuccess(Void resp) {
                    // On success only the bar is hidden; the page itself is expected to show the
                    // new attachment.
                    hideLoading();
                }

                @Override
                public void onFailure(boolean cancelled, boolean displayMsg, String error) {
                    hideLoading();
                    // If the activity is gone or finishing, nothing is shown; otherwise the
                    // failure is handled on the UI thread.
                    if (getActivity() == null || getActivity().isFinishing()) return;
                    getActivity().runOnUiThread(() -> handleRequestFailure(cancelled, displayMsg, error));
                }
            });
        }
        catch (Exception ex) {
            // Any failure while preparing the file or starting the upload is logged and shown, and
            // the bar is hidden.
            Debug.LogE(TAG, ex);
            // This runs on the handler thread, so the toast is posted to the UI thread.
            activity.runOnUiThread(() -> displayRedToast(activity.getString(R.string.msg_something_went_wrong)));
            hideLoading();
        }
    }

    @Override
    protected void onBackPress() {
        // The keyboard is hidden before dismissing so it does not stay open over the screen
        // underneath.
        SystemUtils.hideKeyboard(getContext(), getDialog());
        dismiss();
    }

}

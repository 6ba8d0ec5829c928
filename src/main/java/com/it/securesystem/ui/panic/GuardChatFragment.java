/*
 * Shows a chat with one guard in a dialog by loading a web chat page into a WebView, and lets that
 * page ask, through a JavaScript bridge, for an image attachment or an image preview. The
 * arguments made by buildArgs are read in initMembers, and setupViews then fills the header, wires
 * the call button and loads the chat URL. Picking or capturing an image goes through a permission
 * check and then startActivityForResult. onActivityResult posts sendAttachment to
 * mThreadedHandler, which turns the Uri into a file and uploads it through ChatController.
 * mAttachmentFile is shared: captureImage points it at the file the camera writes to, and
 * sendAttachment replaces it with the file built from the Uri.
 */
package com.it.securesystem.ui.panic;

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

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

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
import com.it.securesystem.utils.ImageUtils;
import com.it.securesystem.utils.StringUtils;
import com.it.securesystem.utils.SystemUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;

public class GuardChatFragment extends BaseDialogFragment {

    public static final String TAG = GuardChatFragment.class.getSimpleName();

    /**
     * Codes 0x01 to 0x03 come back through onRequestPermissionsResult and codes 0x04 and 0x05
     * through onActivityResult, and each switch matches only its own set.
     */
    private static final int CODE_CALL_PERMISSIONS = 0x01;
    private static final int CODE_CAPTURE_PERMISSIONS = 0x02;
    private static final int CODE_PICK_IMAGE_PERMISSIONS = 0x03;
    private static final int CODE_CAPTURE = 0x04;
    private static final int CODE_PICK_IMAGE = 0x05;

    private TextView mTvToolbarTitle;
    private ImageButton mIbtBack;
    private CircleImageView mCivAvatar;
    private TextView mTvTitle;
    private TextView mTvSubtitle;
    private SquareImageViewH mIvPhoneCallBtn;
    private ContentLoadingProgressBar mProgressBar;
    private WebView mWvChat;
    private SmoothView mErrorPage;
    private SmoothView mWebPage;

    /**
     * Runs the sendAttachment jobs posted from onActivityResult. It is stopped in onStop and
     * released in onDestroy.
     */
    private final ThreadedHandlerFactory.ThreadedHandler mThreadedHandler = ThreadedHandlerFactory.Create(TAG);

    private final ChatController mChatController = new ChatController();
    /**
     * The guard fields start as empty strings, and initMembers also falls back to "" when an
     * argument is absent, so the header and the URL never get null.
     */
    private String mGuardId = "";
    private String mMobileNumber = "";
    private String mFullName = "";
    private String mAvatar = "";

    /**
     * Set in captureImage before the camera starts, so that onActivityResult can find the photo.
     * sendAttachment then replaces it with the converted file.
     */
    private File mAttachmentFile;

    public static void launch(FragmentManager fragmentManager, Bundle args) {
        DialogFragment fragment = new GuardChatFragment();
        fragment.setArguments(args);
        Show(fragment, fragmentManager, TAG);
    }

    /**
     * These keys must match the ones read in initMembers; a renamed key would quietly fall back to
     * "".
     */
    public static Bundle buildArgs(String guardId, String fullName, String mobileNumber, String avatar, int backCode) {
        Bundle args = new Bundle();
        args.putString("guard_id", guardId);
        args.putString("fname", fullName);
        args.putString("guard_mobile", mobileNumber);
        args.putString("guard_pic", avatar);
        args.putInt("back_code", backCode);
        return args;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTvToolbarTitle = view.findViewById(R.id.tvCustomToolbar);
        mIbtBack = view.findViewById(R.id.ibtBack);
        mCivAvatar = view.findViewById(R.id.civAvatar);
        mTvTitle = view.findViewById(R.id.tvTitle);
        mTvSubtitle = view.findViewById(R.id.tvSubtitle);
        mIvPhoneCallBtn = view.findViewById(R.id.ivPhoneCallBtn);
        mProgressBar = view.findViewById(R.id.progressBar);
        mWvChat = view.findViewById(R.id.wvChat);

        // The WebView and the error layout are each wrapped in a SmoothView, so the retry and
        // error paths switch between them with hide and show.
        mErrorPage = new SmoothView(view.findViewById(R.id.webPageErrorLayout), 500);
        mWebPage = new SmoothView(mWvChat, 500);

        // Retry stops any pending load and clears the cache (including disk files, because of
        // true) and the history before it reloads the current URL, then swaps the error layout
        // back for the page. The progress bar is not shown again here.
        view.findViewById(R.id.btRetry)
                .setOnClickListener((v) -> {
                    mWvChat.stopLoading();
                    mWvChat.clearCache(true);
                    mWvChat.clearHistory();
                    mErrorPage.hide();
                    mWvChat.reload();
                    mWebPage.show();
                });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initMembers must run first, because setupViews reads mFullName, mMobileNumber and
        // mGuardId.
        initMembers();
        setupViews();
    }

    private void initMembers() {
        mGuardId = getArgs().getString("guard_id", "");
        mMobileNumber = getArgs().getString("guard_mobile", "");
        mAvatar = getArgs().getString("guard_pic", "");
        mFullName = getArgs().getString("fname", "");
    }

    private void setupViews() {
        mTvToolbarTitle.setText(R.string.label_guard_chat);
        mIbtBack.setOnClickListener((v) -> dismiss());
        mIbtBack.setVisibility(View.VISIBLE);

        setupWebView();

        mTvTitle.setText(mFullName);
        mTvSubtitle.setText(mMobileNumber);
        ImageUtils.setImage(mCivAvatar, mAvatar, R.drawable.ic_user_avatar_placeholder);

        mIvPhoneCallBtn.setOnClickListener((v) -> {
            // Without the call permission it only requests it. The call is placed later in
            // onRequestPermissionsResult under CODE_CALL_PERMISSIONS if the permission was
            // granted.
            if (SystemUtils.hasCallPermissions(getContext()) == false) {
                SystemUtils.requestCallPermission(this, CODE_CALL_PERMISSIONS);
            } else {
                SystemUtils.makePhoneCall(getContext(), mMobileNumber);
            }
        });

        // The URL is built from the current user id and the guard id. A missing guard id still
        // loads, with an empty value.
        String chatUrl = CHAT_URLS.guardChatUrl(getUserId(), mGuardId);
        mWvChat.loadUrl(chatUrl);
    }

    private void setupWebView() {
        WebSettings settings = mWvChat.getSettings();
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        // JavaScript must be on, or the page cannot reach the Android bridge added below.
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        mWvChat.setWebViewClient(new WebViewClient() {
            // This flag lives in the client instance, so only the first finished page hides the
            // progress bar. Later reloads or navigations leave the bar as it is.
            private boolean firstTimeLoaded = false;

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (firstTimeLoaded == false) {
                    mProgressBar.hide();
                    firstTimeLoaded = true;
                }
            }

            // This runs for every failed resource request. Each call hides loading; only a failed
            // main page shows the error layout.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                hideLoading();
                if (!request.isForMainFrame()) return;
                SystemUtils.tryCatch(TAG, () -> {
                    mWebPage.hide();
                    mErrorPage.show();
                });

            }
        });
        // Exposes this fragment to the page as the JavaScript object Android. Only the methods
        // annotated @JavascriptInterface, handleClick and handleimageClick, can be called from the
        // page.
        mWvChat.addJavascriptInterface(this, "Android");
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.fragment_chat;
    }

    /**
     * Posts to the UI thread, so it can be called from sendAttachment running on mThreadedHandler.
     * It does nothing once the fragment is detached.
     */
    @Override
    protected void showLoading() {
        SystemUtils.tryCatch(TAG, () -> {
            if (getActivity() == null) return;
            getActivity().runOnUiThread(mProgressBar::show);
        });
    }

    @Override
    protected void hideLoading() {
        SystemUtils.tryCatch(TAG, () -> {
            if (getActivity() == null) return;
            getActivity().runOnUiThread(mProgressBar::hide);
        });
    }

    @Override
    protected void onBackPress() {
        SystemUtils.hideKeyboard(getContext(), getDialog());
        dismiss();
    }


    /**
     * The data argument is not read. Any call offers the gallery-or-camera choice. The page calls
     * this on the WebView's bridge thread, so the dialog is created and shown on the UI thread.
     */
    @JavascriptInterface
    public void handleClick(String data) {
        // Returns without a dialog when the fragment is detached, because the builder needs a
        // context.
        if (getContext() == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.label_choose_attachment_options);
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

    /**
     * A blank or null URL is ignored. Otherwise it opens the image preview as a child fragment of
     * this dialog.
     */
    @JavascriptInterface
    public void handleimageClick(String imageUrl) {
        if (getContext() == null || StringUtils.isBlank(imageUrl)) return;
        Bundle args = ImagePreviewFragment.buildArgs(imageUrl);
        ImagePreviewFragment.launch(getChildFragmentManager(), args);
    }

    /**
     * Each case checks the permission again instead of reading grantResults. When the permission
     * is granted it repeats the action that asked for it; otherwise it shows a red toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (getContext() == null) return;

        switch (requestCode) {
            case CODE_CALL_PERMISSIONS:

                if (SystemUtils.hasCallPermissions(getActivity())) {
                    SystemUtils.makePhoneCall(getContext(), mMobileNumber);
                } else {
                    displayRedToast(R.string.msg_permission_denied);
                }
                break;

            case CODE_CAPTURE_PERMISSIONS:

                if (SystemUtils.hasCapturePermissions(getContext())) {
                    captureImage();
                } else {
                    displayRedToast(R.string.msg_permission_denied);
                }
                break;

            case CODE_PICK_IMAGE_PERMISSIONS:
                // The gallery path is gated on the write permission, the same check pickImage
                // makes.
                if (SystemUtils.hasWritePermissions(getContext())) {
                    pickImage();
                } else {
                    displayRedToast(R.string.msg_permission_denied);
                }

                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mThreadedHandler.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mThreadedHandler.release();
    }

    /**
     * Without the permission it requests it and returns. The pick then runs again from
     * CODE_PICK_IMAGE_PERMISSIONS once the permission is granted.
     */
    private void pickImage() {
        if (SystemUtils.hasWritePermissions(getContext()) == false) {
            SystemUtils.requestWritePermissions(this, CODE_PICK_IMAGE_PERMISSIONS);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        // EXTRA_LOCAL_ONLY asks the picker for images already on the device.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.label_image_picker)), CODE_PICK_IMAGE);
    }

    /**
     * Creates the temp file before the intent is built, because the camera writes the photo to
     * that file's Uri through EXTRA_OUTPUT. If the file cannot be created, the IOException is
     * logged and no camera is launched.
     */
    private void captureImage() {
        if (SystemUtils.hasCapturePermissions(getContext()) == false) {
            SystemUtils.requestCapturePermissions(this, CODE_CAPTURE_PERMISSIONS);
            return;
        }
        try {
            mAttachmentFile = FileUtils.createTempFile();
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getFileUri(getContext(), mAttachmentFile));
            startActivityForResult(captureIntent, CODE_CAPTURE);
        } catch (IOException e) {
            Debug.LogE(TAG, e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case CODE_CAPTURE:
                // Cancelled captures send nothing.
                if (resultCode == Activity.RESULT_OK) {
                    // The capture result's Intent is not read here; the photo is taken from
                    // mAttachmentFile, which captureImage set.
                    mThreadedHandler.postMethod(() -> sendAttachment(getActivity(), Uri.fromFile(mAttachmentFile)));
                }
                break;

            case CODE_PICK_IMAGE:
                if (data != null && resultCode == Activity.RESULT_OK) {
                    // A gallery pick returns its Uri in data.getData(). A null Intent or a result
                    // other than OK sends nothing.
                    mThreadedHandler.postMethod(() -> sendAttachment(getActivity(), data.getData()));
                }
                break;
        }
    }

    /**
     * A null activity or Uri returns before loading is shown. handleUriForImage builds the file to
     * upload. The callbacks hide loading, and a failure is sent to the UI thread unless the
     * activity is gone or finishing. Any exception while building or starting the upload is logged
     * and reported with a red toast on the UI thread.
     */
    private void sendAttachment(Activity activity, Uri attachmentUri) {
        if (activity == null || attachmentUri == null) return;
        //display loading
        showLoading();

        //build the image to send
        try {
            mAttachmentFile = SystemUtils.handleUriForImage(activity, attachmentUri);

            //start uploading
            mChatController.uploadGuardChatAttachment(getUserId(), mGuardId, mAttachmentFile, new Request<Void>() {
                @Override
                public void onSuccess(Void response) {
                    hideLoading();
                }

                @Override
                public void onFailure(boolean cancelled, boolean displayMsg, String userMessage) {
                    hideLoading();
                    if (getActivity() == null || getActivity().isFinishing()) return;
                    getActivity().runOnUiThread(() -> handleRequestFailure(cancelled, displayMsg, userMessage));
                }
            });
        } catch (Exception error) {
            Debug.LogE(TAG, error);
            activity.runOnUiThread(() -> displayRedToast(activity.getString(R.string.msg_something_went_wrong)));
        }


        // The catch path does not hide loading on its own; this call hides it on every path.
        hideLoading();
    }

}

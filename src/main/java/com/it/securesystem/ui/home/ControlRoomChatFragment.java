/*
 * Shows the control-room chat as a web page in a WebView and connects that page to native
 * features: a phone call to the control room, image attachments from the gallery or the camera,
 * and a full-screen image preview. Control room details come from preferences, or, when the cached
 * id is blank, from a ChatController request whose result is then saved. Only after that are the
 * views set up, the chat URL loaded and the keyboard listeners attached. The page reaches the
 * fragment through the "Android" JavaScript interface. An attachment passes through a permission
 * check, a permission request and retry, an activity result and then sendAttachment on the
 * threaded handler, and the progress bar is switched through runOnUiThread. onStop stops the
 * handler and cancels the info request, and onDestroy releases the handler and the keyboard
 * helper.
 */
package com.it.securesystem.ui.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.it.securesystem.R;
import com.it.securesystem.base.rest.Request;
import com.it.securesystem.base.ui.BaseFragment;
import com.it.securesystem.data.rest.CHAT_URLS;
import com.it.securesystem.data.rest.chat.ChatController;
import com.it.securesystem.data.rest.location.models.ControlRoomInfo;
import com.it.securesystem.support.Debug;
import com.it.securesystem.support.customviews.SquareImageViewH;
import com.it.securesystem.support.helpers.KeyboardVisibilityHandler;
import com.it.securesystem.support.helpers.SinglePostHandlerFactory;
import com.it.securesystem.support.helpers.SmoothView;
import com.it.securesystem.support.helpers.ThreadedHandlerFactory;
import com.it.securesystem.ui.common.ImagePreviewFragment;
import com.it.securesystem.utils.FileUtils;
import com.it.securesystem.utils.StringUtils;
import com.it.securesystem.utils.SystemUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;

public class ControlRoomChatFragment extends BaseFragment {

    public static final String TAG = ControlRoomChatFragment.class.getSimpleName();
    /**
     * Codes 1 to 3 route permission results in onRequestPermissionsResult, and codes 4 and 5 route
     * activity results in onActivityResult; the values within each group must stay distinct.
     */
    private static final int CODE_CALL_PERMISSIONS = 1;
    private static final int CODE_CAPTURE_PERMISSIONS = 2;
    private static final int CODE_PICK_IMAGE_PERMISSIONS = 3;
    private static final int CODE_CAPTURE = 4;
    private static final int CODE_PICK_IMAGE = 5;
    /**
     * Used for both the control room info request and the attachment upload; onStop cancels the
     * info request.
     */
    private final ChatController mChatController = new ChatController();
    /**
     * Schedules the delayed scroll that follows a keyboard visibility change.
     */
    private final SinglePostHandlerFactory.SinglePostHandler mSinglePostHandler = SinglePostHandlerFactory.Create();
    private HomeContract mHomeContract;
    private CircleImageView mCivAvatar;
    private WebView mWvChat;
    private TextView mTvTitle;
    private TextView mTvSubtitle;
    private TextView mTvToolbarTitle;
    private ContentLoadingProgressBar mProgressBar;
    /**
     * Set in onActivityCreated, either from preferences or from the request result; setupViews,
     * the call button, the permission result and the upload all read it.
     */
    private ControlRoomInfo mControlRoomInfo;
    private SquareImageViewH mIvPhoneCallBtn;
    /**
     * Holds the camera's output file from captureImage until the CODE_CAPTURE result, then
     * sendAttachment replaces it with the file returned by SystemUtils.handleUriForImage.
     */
    private File mAttachmentFile;
    private SmoothView mErrorPage;
    private SmoothView mWebPage;
    /**
     * Runs sendAttachment outside the activity-result callback; it is stopped in onStop and
     * released in onDestroy.
     */
    private ThreadedHandlerFactory.ThreadedHandler mThreadedHandler = ThreadedHandlerFactory.Create(TAG);
    /**
     * Created only when an activity is available in onViewCreated, so every use checks it for
     * null.
     */
    private KeyboardVisibilityHandler mKeyboardHandler;

    public ControlRoomChatFragment() {
    }

    public static Fragment newInstance() {
        return new ControlRoomChatFragment();
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.fragment_chat;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof HomeContract) {
            mHomeContract = (HomeContract) context;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTvToolbarTitle = view.findViewById(R.id.tvCustomToolbar);
        mCivAvatar = view.findViewById(R.id.civAvatar);
        mTvTitle = view.findViewById(R.id.tvTitle);
        mTvSubtitle = view.findViewById(R.id.tvSubtitle);
        mIvPhoneCallBtn = view.findViewById(R.id.ivPhoneCallBtn);
        mProgressBar = view.findViewById(R.id.progressBar);
        mWvChat = view.findViewById(R.id.wvChat);
        mErrorPage = new SmoothView(view.findViewById(R.id.webPageErrorLayout), 500);
        mWebPage = new SmoothView(mWvChat, 500);
        // Retry stops any load in progress, clears the cache including disk files (true) and the
        // back history, then reloads and swaps the web page back in place of the error layout.
        view.findViewById(R.id.btRetry).setOnClickListener(v -> {
            mWvChat.stopLoading();
            mWvChat.clearCache(true);
            mWvChat.clearHistory();
            mErrorPage.hide();
            mWvChat.reload();
            mWebPage.show();
        });
        View rootLayout = view.findViewById(R.id.clRoot);
        if (getActivity() != null) {
            // Only constructed here; its listeners are attached later, after setupViews, once
            // control room info is known.
            mKeyboardHandler = new KeyboardVisibilityHandler(rootLayout, getActivity(), (isVisible) -> {
                onKeyboardVisibilityChange(isVisible);
            });
        }
    }

    /**
     * Tells the host about the change, then asks the single-post handler to run pageDown(true),
     * which scrolls the chat to the bottom of the page, after a delay argument of 256.
     */
    private void onKeyboardVisibilityChange(boolean isVisible) {
        if (mHomeContract != null) {
            mHomeContract.isKeyboardVisible(isVisible);
        }
        mSinglePostHandler.postMethod(() -> {
            mWvChat.pageDown(true);
        }, 256);
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getControlRoomId is called on the result directly, so Prefs must return a non-null
        // ControlRoomInfo here.
        mControlRoomInfo = getPrefs().getControlRoomInfo();
        if (StringUtils.isNotBlank(mControlRoomInfo.getControlRoomId())) {
            setupViews();
            if (mKeyboardHandler != null) {
                mKeyboardHandler.attachKeyboardListeners();
            }
        } else {
            // Fetched only when no id is cached; on success the result is saved, so later visits
            // take the branch above and skip the request.
            mChatController.requestControlRoomInfo(new Request<ControlRoomInfo>() {
                @Override
                public void onSuccess(ControlRoomInfo result) {
                    mControlRoomInfo = result;
                    getPrefs().setControlRoomInfo(result);
                    setupViews();
                    if (mKeyboardHandler != null) {
                        mKeyboardHandler.attachKeyboardListeners();
                    }
                }

                @Override
                public void onFailure(boolean cancelled, boolean displayMsg, String message) {
                    // On failure the views are not set up, no URL is loaded and the keyboard
                    // listeners are not attached.
                    handleRequestFailure(cancelled, displayMsg, message);
                }
            });
        }
    }

    private void setupViews() {
        mTvToolbarTitle.setText(R.string.label_control_room_chat);
        mTvTitle.setText(R.string.label_control_room);
        mTvSubtitle.setText(mControlRoomInfo.getMobileNumber());
        // thumbnail(0.1f) makes Glide load a version at one tenth of the size first, with the
        // control-room drawable as the placeholder.
        Glide.with(mCivAvatar)
                .load(mControlRoomInfo.getAvatar())
                .apply(new RequestOptions().placeholder(R.drawable.ic_control_room_round))
                .thumbnail(0.1f)
                .into(mCivAvatar);
        mIvPhoneCallBtn.setOnClickListener(v -> {
            // Without call permission, the request goes out with CODE_CALL_PERMISSIONS, and
            // onRequestPermissionsResult places the call if the permission is then held.
            if (SystemUtils.hasCallPermissions(getContext())) {
                SystemUtils.makePhoneCall(getContext(), mControlRoomInfo.getMobileNumber());
            } else {
                SystemUtils.requestCallPermission(this, CODE_CALL_PERMISSIONS);
            }
        });
        // The web view client and the JavaScript bridge are installed before loadUrl, so they are
        // already active for the first page load.
        setupWebView();
        // The chat URL is built from this user's id and the control room id.
        String url = CHAT_URLS.controlRoomChatUrl(getUserId(), mControlRoomInfo.getControlRoomId());
        mWvChat.loadUrl(url);
    }


    private void setupWebView() {
        WebSettings webSettings = mWvChat.getSettings();
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setDomStorageEnabled(true);
        // The chat page needs JavaScript and DOM storage enabled.
        webSettings.setJavaScriptEnabled(true);
        mWvChat.setWebViewClient(new WebViewClient() {
            // Only the first finished load hides the progress bar; later loads, such as a retry
            // reload, leave it alone, and onReceivedError hides it on failure.
            private boolean firstTimeLoaded = false;

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!firstTimeLoaded) {
                    hideLoading();
                    firstTimeLoaded = true;
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This overload also fires for failed subresources, not just the main page. Only
                // a failed main page swaps in the error page.
                hideLoading();
                if (request.isForMainFrame()) {
                    SystemUtils.tryCatch(TAG, () -> {
                        mWebPage.hide();
                        mErrorPage.show();
                    });
                }
                super.onReceivedError(view, request, error);
            }
        });
        // Exposes the @JavascriptInterface methods below to the chat page
        mWvChat.addJavascriptInterface(this, "Android");
    }

    @Override
    protected void showLoading() {
        SystemUtils.tryCatch(TAG, () -> {
            // Also called from the threaded handler and from upload callbacks, so the bar is
            // changed only through runOnUiThread; nothing happens once the fragment is detached.
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(() -> {
                mProgressBar.show();
            });
        });
    }

    @Override
    protected void hideLoading() {
        // Does the same as showLoading, but catches and logs exceptions itself with Debug.LogE.
        try {
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(() -> {
                mProgressBar.hide();
            });
        } catch (Exception e) {
            Debug.LogE(TAG, e);
        }
    }

    /**
     * Exposed to the page, but it does nothing with its argument.
     */
    @JavascriptInterface
    public void handletext(String picturekey) {
    }

    /**
     * Called by the page to attach an image, on the WebView's bridge thread, so the dialog is
     * created and shown on the UI thread. Both choices check their permission first and request it when it is
     * missing.
     */
    @JavascriptInterface
    public void handleClick(String picturekey) {
        if (getContext() == null) {
            return;
        }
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

    @JavascriptInterface
    public void handleimageClick(String imageUrl) {
        // Does nothing when the fragment is detached or the URL is blank; otherwise it opens the
        // preview as a child fragment.
        if (getContext() == null) {
            return;
        }
        if (StringUtils.isBlank(imageUrl)) {
            return;
        }
        ImagePreviewFragment.launch(getChildFragmentManager(), ImagePreviewFragment.buildArgs(imageUrl));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (getContext() == null) {
            return;
        }
        // Each case checks the permission again through SystemUtils rather than reading
        // grantResults, then either retries the original action or shows the denial toast.
        switch (requestCode) {
            case CODE_CALL_PERMISSIONS: {
                if (SystemUtils.hasCallPermissions(getContext())) {
                    SystemUtils.makePhoneCall(getContext(), mControlRoomInfo.getMobileNumber());
                } else {
                    displayRedToast(R.string.msg_permission_denied);
                }
                break;
            }
            case CODE_CAPTURE_PERMISSIONS: {
                if (SystemUtils.hasCapturePermissions(getContext())) {
                    captureImage();
                } else {
                    displayRedToast(R.string.msg_permission_denied);
                }
                break;
            }
            case CODE_PICK_IMAGE_PERMISSIONS: {
                if (SystemUtils.hasWritePermissions(getContext())) {
                    pickImage();
                } else {
                    displayRedToast(R.string.msg_permission_denied);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    private void pickImage() {
        // The gallery path is gated on write permission, and a denial routes back through
        // CODE_PICK_IMAGE_PERMISSIONS.
        if (SystemUtils.hasWritePermissions(getContext())) {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            );
            intent.setType("image/*");
            // EXTRA_LOCAL_ONLY asks the picker for content already on the device, and the intent
            // is wrapped in a chooser titled with label_image_picker.
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(
                    Intent.createChooser(intent, getString(R.string.label_image_picker)),
                    CODE_PICK_IMAGE);
        } else {
            SystemUtils.requestWritePermissions(this, CODE_PICK_IMAGE_PERMISSIONS);
        }
    }

    private void captureImage() {
        if (SystemUtils.hasCapturePermissions(getContext())) {
            try {
                // The camera writes the full image to the URI given in EXTRA_OUTPUT, so the temp
                // file is kept in the field until the result arrives; an IOException is logged and
                // no camera is launched.
                mAttachmentFile = FileUtils.createTempFile();
                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileUtils.getFileUri(getContext(), mAttachmentFile));
                startActivityForResult(captureIntent, CODE_CAPTURE);
            } catch (IOException e) {
                Debug.LogE(TAG, e);
            }
        } else {
            SystemUtils.requestCapturePermissions(this, CODE_CAPTURE_PERMISSIONS);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CODE_PICK_IMAGE: {
                // A picked image needs both RESULT_OK and a data intent, whose getData gives the
                // image URI; other request codes fall through and are ignored.
                if (data == null || resultCode != Activity.RESULT_OK) {
                    return;
                }
                mThreadedHandler.postMethod(() -> {
                    // getActivity() is read when the posted task runs, not when the result
                    // arrives, and sendAttachment returns early if it is null by then.
                    sendAttachment(getActivity(), data.getData());
                });
                break;
            }
            case CODE_CAPTURE: {
                // The camera writes to the stored file, so no data intent is needed; the URI is
                // built from mAttachmentFile.
                if (resultCode == Activity.RESULT_OK) {
                    mThreadedHandler.postMethod(() -> {
                        sendAttachment(getActivity(), Uri.fromFile(mAttachmentFile));
                    });
                }
                break;
            }
        }
    }

    private void sendAttachment(Activity activity, Uri uri) {
        // A null activity or URI returns before the progress bar is shown, so no hide is owed.
        if (activity == null || uri == null) {
            return;
        }
        showLoading();
        try {
            // The URI becomes a File through SystemUtils.handleUriForImage, and that file is
            // uploaded under the user id and the control room id.
            mAttachmentFile = SystemUtils.handleUriForImage(activity, uri);
            mChatController.uploadControlChatRoomAttachment(getUserId(), mControlRoomInfo.getControlRoomId(),
                    mAttachmentFile, new Request<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            hideLoading();
                        }

                        @Override
                        public void onFailure(boolean cancelled, boolean displayMsg, String message) {
                            hideLoading();
                            // Failure is reported on the UI thread only while the activity exists
                            // and is not finishing; hideLoading has already been requested either
                            // way.
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                getActivity().runOnUiThread(() -> {
                                    handleRequestFailure(cancelled, displayMsg, message);
                                });
                            }
                        }
                    });
        } catch (Exception e) {
            // Any exception while preparing or starting the upload is logged and shown, and the
            // progress bar is hidden.
            Debug.LogE(TAG, e);
            activity.runOnUiThread(() -> displayRedToast(activity.getString(R.string.msg_something_went_wrong)));
            hideLoading();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The handler is only stopped here; releasing it waits for onDestroy.
        mThreadedHandler.stop();
        mChatController.cancelControlRoomRequestCall();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the threaded handler and lets the keyboard helper clean up, if one was ever
        // created.
        mThreadedHandler.release();
        if (mKeyboardHandler != null) {
            mKeyboardHandler.onDestroy();
        }
    }
}

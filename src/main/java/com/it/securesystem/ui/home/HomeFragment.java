/*
 * Shows the user's position on a map and lets the user raise, watch and cancel a panic. A tap on
 * the panic button fetches panic options and adds one button for each; a tap on an option checks
 * the active subscription plan and then either creates the panic or shows the paid-service dialog.
 * checkActivePanic is posted on start and posts itself again every five seconds while the returned
 * status keeps polling on. That status drives the cancel button, the hidden toggle that disables
 * the panic button, and the guard card. While a guard is shown, a directions request draws the
 * route between guard and user through the nested MapData, which owns the map overlays; mMvHome
 * has each lifecycle event forwarded to it.
 */
package com.it.securesystem.ui.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.it.securesystem.App;
import com.it.securesystem.R;
import com.it.securesystem.base.rest.Request;
import com.it.securesystem.base.ui.BaseFragment;
import com.it.securesystem.data.rest.directions.DirectionsController;
import com.it.securesystem.data.rest.directions.DirectionsResponseCallback;
import com.it.securesystem.data.rest.panic.PanicController;
import com.it.securesystem.data.rest.panic.models.ActivePanicDetails;
import com.it.securesystem.data.rest.panic.models.PanicOption;
import com.it.securesystem.data.rest.transactions.TransactionsController;
import com.it.securesystem.data.rest.transactions.models.SubscriptionDetailsResponse;
import com.it.securesystem.location.LocationUpdateService;
import com.it.securesystem.support.Debug;
import com.it.securesystem.support.helpers.SinglePostHandlerFactory;
import com.it.securesystem.ui.feeds.FeedsFragment;
import com.it.securesystem.ui.panic.GuardProfileFragment;
import com.it.securesystem.ui.transaction.TransactionActivity;
import com.it.securesystem.utils.CollectionUtils;
import com.it.securesystem.utils.ImageUtils;
import com.it.securesystem.utils.SystemUtils;
import com.it.securesystem.utils.ViewUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeFragment extends BaseFragment {

    /**
     * Tag for error logs and for the SystemUtils.tryCatch wrapper in onPanicOptionClick.
     */
    public static final String TAG = HomeFragment.class.getSimpleName();

    /**
     * Delay in milliseconds between active-panic polls and between retries after a failed check: 5
     * * 1000 = 5000 ms.
     */
    private static final long PANIC_CHECK_DELAY = 5 * 1000;
    /**
     * Limit on consecutive failed checks that report displayMsg; the count is traced in
     * checkActivePanic.
     */
    private static final int MAX_PANIC_CHECK_RETRY = 3;
    /**
     * Request code passed to requestCallPermission and matched again in
     * onRequestPermissionsResult.
     */
    private static final int CODE_CALL_PERMISSIONS = 1;

    /**
     * Options now shown as buttons. An empty list means the option list is closed, and
     * onPanicBtnClick uses that to decide between opening and closing.
     */
    private final List<PanicOption> mPanicOptions = new ArrayList<>();
    private final PanicController mPanicController = new PanicController();
    private final TransactionsController mTransactionsController = new TransactionsController();
    /**
     * One handler serves both the first check posted in onStart and every delayed repeat; it is
     * stopped in onStop and, on a failed check, before any new post is made.
     */
    private final SinglePostHandlerFactory.SinglePostHandler mSinglePostHandler = SinglePostHandlerFactory.Create();

    private MapView mMvHome;
    private ContentLoadingProgressBar mProgressBar;
    private TextView mTvAddress;
    private ImageButton mIbtPanic;
    private LinearLayout mLlPanicBtns;
    private TextView mTvHelpMessage;
    private Button mBtCancelPanic;
    private View mLocationBtn;
    private View mGuardLayout;
    private CircleImageView mCivGuardAvatar;
    private TextView mTvGuardName;
    private TextView mTvGuardDetails;
    private View mCallGuardBtn;
    private View mFeedsBtn;
    private ToggleButton mIsPanicActive;
    private ImageButton mIbtToggleSatelliteView;
    private Dialog mPaidServiceDialog;
    private ImageView mIvLayer;

    /**
     * Until the map is ready, mGoogleMap inside MapData is null, so its update methods return at
     * once and drawing calls made before then are dropped.
     */
    private MapData mMapData = new MapData();
    /**
     * Id from the latest successful check; cancelPanic sends it. It stays empty until a check has
     * succeeded.
     */
    private String mPanicId = "";
    /**
     * Set from the last known status; it decides whether a successful check, or a failure without
     * displayMsg, posts the next check.
     */
    private boolean mKeepCheckingPanic = false;
    private int mPanicCheckRetryCount = 0;
    private ScrollView mSvPanics;

    public static Fragment newInstance() {
        return new HomeFragment();
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.fragment_home;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The key read here is passed to every directions request; the field itself is declared
        // further down with "" as its start value.
        key = getPrefs().getKey();
        mMvHome = view.findViewById(R.id.mvHome);
        mProgressBar = view.findViewById(R.id.progressBar);
        mTvAddress = view.findViewById(R.id.tvAddress);
        mIbtPanic = view.findViewById(R.id.ibtPanic);
        mSvPanics = view.findViewById(R.id.svPanics);
        mLlPanicBtns = view.findViewById(R.id.llPanicBtns);
        mTvHelpMessage = view.findViewById(R.id.tvHelpMessage);
        mBtCancelPanic = view.findViewById(R.id.btCancelPanic);
        mLocationBtn = view.findViewById(R.id.ivLocationBtn);
        mGuardLayout = view.findViewById(R.id.guardLayout);
        mCivGuardAvatar = view.findViewById(R.id.civGuardAvatar);
        mTvGuardName = view.findViewById(R.id.tvGuardName);
        mTvGuardDetails = view.findViewById(R.id.tvGuardDetails);
        mCallGuardBtn = view.findViewById(R.id.ivCallGaurdBtn);
        mFeedsBtn = view.findViewById(R.id.ibtFeeds);
        // not part of the layout; only holds the panic active state
        mIsPanicActive = new ToggleButton(view.getContext());
        mIvLayer = view.findViewById(R.id.ivLayer);
        mIbtToggleSatelliteView = view.findViewById(R.id.ibtToggleSatelliteView);

        // Devices below Lollipop build the dialog with the LowApiDialogBlueLineFix style; newer
        // ones use the default theme.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            mPaidServiceDialog = new Dialog(getContext(), R.style.LowApiDialogBlueLineFix);
        else
            mPaidServiceDialog = new Dialog(getContext());
        mPaidServiceDialog.setContentView(R.layout.dialog_paid_service);
        // Sign-up closes the dialog and hides the layer view, then opens the transaction screen in
        // subscriptions mode.
        mPaidServiceDialog.findViewById(R.id.btSignUp).setOnClickListener(v -> {
            hidePaidServiceDialog();
            TransactionActivity.launch(v.getContext(), TransactionActivity.LAUNCH_MODE_SUBSCRIPTIONS);
        });
        mPaidServiceDialog.findViewById(R.id.btNoThanks).setOnClickListener(v -> hidePaidServiceDialog());
        // With cancelable off, back presses and outside taps can't close the dialog, so each close
        // from the user goes through hidePaidServiceDialog and hides the layer as well.
        mPaidServiceDialog.setCancelable(false);
        // getWindow can return null, hence the check; the transparent background leaves only the
        // dialog layout's own background showing.
        if (mPaidServiceDialog.getWindow() != null)
            mPaidServiceDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The MapView must receive onCreate, with the saved bundle, before getMapAsync is called
        // in setupViews.
        if (mMvHome != null) {
            mMvHome.onCreate(savedInstanceState);
        }
        setupViews();
    }

    private void setupViews() {
        mProgressBar.hide();
        if (mMvHome != null) {
            // The callback runs once the map is ready. init creates every overlay there, so marker
            // and route calls only take effect from this point on.
            mMvHome.getMapAsync(googleMap -> {
                // The map type follows the stored preference, which toggleSatelliteView flips;
                // hybrid when it is set, normal otherwise.
                googleMap.setMapType(getPrefs().isSatelliteMode() ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
                googleMap.getUiSettings().setCompassEnabled(false);
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                mMapData.init(getString(R.string.label_user_marker), getString(R.string.label_guard_marker), googleMap);
                LatLng userLatLng = getPrefs().getCurrentLatLng();
                // The user marker is drawn unless no position is stored yet, which reads as (0, 0).
                if (userLatLng.latitude != 0 || userLatLng.longitude != 0) {
                    mMapData.updateUserMarker(userLatLng, true);
                    mMapData.zoomToUser();
                }
                // The address comes from preferences, the same source locationUpdateEvent later
                // refreshes it from.
                mTvAddress.setText(getPrefs().getCurrentAddress());
            });
        }

        // Set before the listener is attached, so this call doesn't reach mIbtPanic.
        mIsPanicActive.setChecked(false);
        // While a panic is marked active the panic button is disabled, so no second panic can be
        // raised from it.
        mIsPanicActive.setOnCheckedChangeListener((compoundButton, isChecked) -> mIbtPanic.setEnabled(!isChecked));
        mBtCancelPanic.setOnClickListener(v -> onCancelPanicClick());
        mLocationBtn.setOnClickListener(v -> onLocationBtnClick());
        // Starts with no guard card, a closed option list and a hidden cancel button; the first
        // check then sets the real state.
        updateGuardLayout(null);
        displayPanicOptions(Collections.emptyList());
        mIbtPanic.setOnClickListener(view -> onPanicBtnClick());
        enableCancelPanicBtn(false);
        mIbtToggleSatelliteView.setOnClickListener(view -> toggleSatelliteView());

        mFeedsBtn.setOnClickListener(view -> FeedsFragment.launch(getChildFragmentManager(), FeedsFragment.buildArgs(false)));
        // Tapping the layer reopens the dialog with whatever title and message it last held.
        mIvLayer.setOnClickListener(v -> mPaidServiceDialog.show());
    }

    private void hidePaidServiceDialog() {
        mIvLayer.setVisibility(View.GONE);
        mPaidServiceDialog.dismiss();
    }

    /**
     * With GPS off it starts the location service when attached and asks the user to turn location
     * on; otherwise it only moves the camera to the user marker.
     */
    private void onLocationBtnClick() {
        if (!SystemUtils.isGpsEnabled(getContext())) {
            if (getContext() != null)
                LocationUpdateService.start(getContext());
            SystemUtils.requestEnableLocation(getContext());
        } else {
            mMapData.zoomToUser();
        }
    }

    private void onPanicBtnClick() {
        if (mPanicOptions.isEmpty())
            requestPanicOptions();
        else
            closePanicOptionsView();
    }

    /**
     * Clearing first makes displayPanicOptions take its empty branch, which removes the buttons
     * and restores the inactive icon.
     */
    private void closePanicOptionsView() {
        mPanicOptions.clear();
        displayPanicOptions(mPanicOptions);
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space in the layout, so nearby views don't
     * move when it shows or hides.
     */
    private void enableCancelPanicBtn(boolean enabled) {
        mBtCancelPanic.setEnabled(enabled);
        mBtCancelPanic.setClickable(enabled);
        mBtCancelPanic.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * A successful answer replaces the list in full; a failure goes to handleRequestFailure and
     * leaves the list as it was.
     */
    private void requestPanicOptions() {
        if (isOffline()) {
            displayInternetIssue();
        } else {
            showLoading();
            mPanicController.requestPanicOptions(getUserId(), new Request<List<PanicOption>>() {
                @Override
                public void onSuccess(List<PanicOption> panicOptions) {
                    hideLoading();
                    mPanicOptions.clear();
                    mPanicOptions.addAll(panicOptions);
                    displayPanicOptions(mPanicOptions);
                }

                @Override
                public void onFailure(boolean cancelled, boolean displayMsg, String message) {
                    handleRequestFailure(cancelled, displayMsg, message);
                }
            });
        }
    }

    /**
     * Only the Yes button calls cancelPanic, which checks for a connection again because the
     * dialog may stay open for a while.
     */
    private void onCancelPanicClick() {
        if (isOffline()) {
            displayInternetIssue();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setPositiveButton(R.string.label_yes, (dialog, which) -> {
                dialog.dismiss();
                cancelPanic();
            });
            builder.setNegativeButton(R.string.label_no, (dialog, which) -> dialog.dismiss());
            builder.setMessage(R.string.msg_cancel_panic_dialog);
            builder.create().show();
        }
    }

    /**
     * Both branches call removeAllViews, so calling this again rebuilds the buttons rather than
     * adding duplicates; an empty list also hides the scroll view and resets the icon.
     */
    private void displayPanicOptions(List<PanicOption> panicOptions) {
        if (panicOptions.isEmpty()) {
            mLlPanicBtns.removeAllViews();
            mIbtPanic.setBackgroundResource(R.drawable.ic_panic_inactive);
            mSvPanics.setVisibility(View.INVISIBLE);
            mLlPanicBtns.setVisibility(View.INVISIBLE);
        } else {
            mIbtPanic.setBackgroundResource(R.drawable.ic_panic_active);
            mSvPanics.setVisibility(View.VISIBLE);
            mLlPanicBtns.setVisibility(View.VISIBLE);
            mLlPanicBtns.removeAllViews();

            LayoutInflater inflater = LayoutInflater.from(getContext());
            for (PanicOption panicOption : panicOptions) {
                // Inflated with attachToRoot false so the layout params fit mLlPanicBtns, then
                // added explicitly below.
                View view = inflater.inflate(R.layout.layout_panic_btn, mLlPanicBtns, false);
                TextView tvPanicOption = view.findViewById(R.id.tvPanicOption);
                ImageView ivPanicOption = view.findViewById(R.id.ivPanicOption);
                tvPanicOption.setText(panicOption.getName());
                ImageUtils.setImage(ivPanicOption, panicOption.getImage(), new RequestOptions());
                // Each listener captures its own option from the loop, so every button acts on its
                // own option.
                view.setOnClickListener(v -> onPanicOptionClick(panicOption));
                mLlPanicBtns.addView(view);
            }
        }
    }

    /**
     * An empty title or message keeps the text the dialog already has; onPanicOptionClick passes
     * two empty strings, so the layout's own text is shown.
     */
    private void showPaidServiceDialog(String title, String message) {
        mIvLayer.setVisibility(View.VISIBLE);
        if (!title.isEmpty()) {
            TextView tvTitle = mPaidServiceDialog.findViewById(R.id.tvTitle);
            tvTitle.setText(title);
        }
        if (!message.isEmpty()) {
            TextView tvMessage = mPaidServiceDialog.findViewById(R.id.tvMessage);
            tvMessage.setText(message);
        }
        mPaidServiceDialog.show();
    }

    /**
     * The option list is closed at once, before the subscription answer arrives, so the choice
     * can't be tapped twice while the request is running.
     */
    private void onPanicOptionClick(PanicOption panicOption) {
        if (isOffline()) {
            displayInternetIssue();
        } else {
            showLoading();
            closePanicOptionsView();

            mTransactionsController.requestSubscriptionDetails(getUserId(), new Request<SubscriptionDetailsResponse>() {
                @Override
                public void onSuccess(SubscriptionDetailsResponse response) {
                    SystemUtils.tryCatch(TAG, () -> {
                        hideLoading();
                        boolean isPanicIdAllowedForSubscriptionPlan = false;

                        // Only the plan whose id equals the active plan id counts. Example: active
                        // plan "p2" with panic ids {"a","b"}; option "b" creates the panic, while
                        // option "c", or no plan matching "p2", shows the paid-service dialog.
                        for (SubscriptionDetailsResponse.PlanDetail planDetail : response.getPlanDetails()) {
                            if (planDetail.getId().equals(response.getActivePlanId())) {
                                List<String> panicIds = Arrays.asList(planDetail.getPanicIds());
                                if (panicIds.contains(panicOption.getId())) {
                                    isPanicIdAllowedForSubscriptionPlan = true;
                                    break;
                                }
                            }
                        }

                        if (isPanicIdAllowedForSubscriptionPlan)
                            createPanic(panicOption);
                        else
                            showPaidServiceDialog("", "");
                    });

                }

                @Override
                public void onFailure(boolean cancelled, boolean displayMsg, String message) {
                    hideLoading();
                    handleRequestFailure(cancelled, displayMsg, message);
                }
            });
        }
    }

    /**
     * Latitude, longitude and address are read from preferences, so the panic carries the last
     * stored position, not a fresh fix.
     */
    private void createPanic(PanicOption panicOption) {
        if (isOffline()) {
            displayInternetIssue();
        } else {
            showLoading();
            mPanicController.createPanic(getUserId(),
                    panicOption.getId(),
                    getPrefs().getCurrentPosLat(),
                    getPrefs().getCurrentPosLng(),
                    getPrefs().getCurrentAddress(),
                    new Request<String>() {
                        @Override
                        public void onSuccess(String panicMessage) {
                            hideLoading();
                            // Polling starts before the context check, so it begins even when the
                            // fragment is no longer attached and the message dialog is skipped.
                            checkActivePanic();
                            if (getContext() == null)
                                return;
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setMessage(panicMessage);
                            builder.setPositiveButton(R.string.label_ok, (dialog, which) -> dialog.dismiss());
                            builder.create().show();

                            // The panic is marked active right away, without waiting for the first
                            // poll to report the status.
                            mIsPanicActive.setChecked(true);
                            enableCancelPanicBtn(true);
                        }

                        @Override
                        public void onFailure(boolean cancelled, boolean displayMsg, String message) {
                            handleRequestFailure(cancelled, displayMsg, message);
                        }
                    });
        }
    }

    /**
     * A null argument puts the screen into its no-guard state: the card and help text are hidden,
     * listeners cleared, and the guard marker and route hidden. Otherwise the card is filled from
     * the details and the route may be requested again.
     */
    private void updateGuardLayout(ActivePanicDetails activePanicDetails) {
        if (activePanicDetails == null) {
            mGuardLayout.setVisibility(View.INVISIBLE);
            mCivGuardAvatar.setEnabled(false);
            mCallGuardBtn.setEnabled(false);
            mCivGuardAvatar.setOnClickListener(null);
            mCallGuardBtn.setOnClickListener(null);
            mTvHelpMessage.setVisibility(View.INVISIBLE);
            mTvAddress.setVisibility(View.VISIBLE);
            ViewUtils.toggleVisibility(mLocationBtn, true);
            mMapData.showGuardMarker(false);
            mMapData.showPolyLine(false);
        } else {
            mGuardLayout.setVisibility(View.VISIBLE);
            mCivGuardAvatar.setEnabled(true);
            mCallGuardBtn.setEnabled(true);
            mCivGuardAvatar.setOnClickListener(v -> GuardProfileFragment.launch(
                    getChildFragmentManager(),
                    GuardProfileFragment.buildArgs(
                            activePanicDetails.getGuardId(),
                            activePanicDetails.getPanicId(),
                            activePanicDetails.getPanicStatus(),
                            -1)));
            // Without call permission it asks for it; onRequestPermissionsResult repeats this
            // click once permission is granted, and that call dials the guard.
            mCallGuardBtn.setOnClickListener(v -> {
                if (SystemUtils.hasCallPermissions(getContext())) {
                    SystemUtils.makePhoneCall(v.getContext(), activePanicDetails.getGuardMobileNumber());
                } else {
                    SystemUtils.requestCallPermission(this, CODE_CALL_PERMISSIONS);
                }
            });
            mTvHelpMessage.setVisibility(View.VISIBLE);
            mTvAddress.setVisibility(View.INVISIBLE);

            mTvGuardName.setText(activePanicDetails.getGuardName());
            mTvGuardDetails.setText(activePanicDetails.getGuardMobileNumber());
            ViewUtils.toggleVisibility(mLocationBtn, false);

            ImageUtils.setImage(
                    mCivGuardAvatar,
                    activePanicDetails.getGuardAvatar(),
                    R.drawable.ic_user_avatar_placeholder);

            // The route is fetched again only when the guard or user position differs from the one
            // stored with the last route. Both checks return false while a marker is missing, so
            // the first call always fetches. Five-second polls with both positions unchanged send
            // no request.
            if (!mMapData.matchesGuardPosition(activePanicDetails.getGuardLatLng())
                    || !mMapData.matchesUserPosition(getPrefs().getCurrentLatLng())) {
                requestPolyPoints(activePanicDetails.getGuardLatLng(), getPrefs().getCurrentLatLng());
            }
        }
    }

    /**
     * The guard is the start and the user the end. The two failure callbacks only log, so the map
     * keeps its previous route.
     */
    private void requestPolyPoints(LatLng fromPosition, LatLng toPosition) {
        if (isOffline())
            return;
        DirectionsController.getInstance().requestDirections(fromPosition, toPosition, 2, key, new DirectionsResponseCallback() {
            @Override
            public void invalidResponse(String error, int httpCode, int errorCode) {
                Debug.LogE(TAG, error + ", code: " + errorCode);
            }

            @Override
            public void apiFailure(Throwable throwable, int attempts) {
                Debug.LogE(TAG, throwable);
            }

            @Override
            public void onDirectionsResponseReceived(List<LatLng> latLngs, String name, String notes) {
                // The route is drawn and shown even when it has fewer than two points.
                mMapData.updatePolyLine(latLngs, true);
                // With at least two points the markers snap to the route ends, the last point for
                // the user and the first for the guard, and the requested positions are stored for
                // later matching. Otherwise the markers go to the requested positions and nothing
                // is stored, so the next check fetches again.
                if (CollectionUtils.hasMinimum(latLngs, 2)) {
                    mMapData.updateUserMarker(latLngs.get(latLngs.size() - 1), true);
                    mMapData.updateGuardMarker(latLngs.get(0), true);
                    mMapData.updateActualPositions(toPosition, fromPosition);
                } else {
                    mMapData.updateUserMarker(toPosition, true);
                    mMapData.updateGuardMarker(fromPosition, true);
                }
            }
        });
    }

    /**
     * Cancels the panic whose id came from the last check. On success it hides the cancel button
     * and unchecks the toggle, which enables the panic button again; the guard card and polling
     * are left to the next check, which reads the new status.
     */
    private void cancelPanic() {
        if (isOffline()) {
            displayInternetIssue();
        } else {
            showLoading();
            mPanicController.cancelPanic(getUserId(), mPanicId, new Request<String>() {
                @Override
                public void onSuccess(String cancelPanicMessage) {
                    hideLoading();
                    enableCancelPanicBtn(false);
                    mIsPanicActive.setChecked(false);
                    if (getContext() == null)
                        return;
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(cancelPanicMessage);
                    builder.setPositiveButton(R.string.label_ok, (dialog, which) -> dialog.dismiss());
                    builder.create().show();
                }

                @Override
                public void onFailure(boolean cancelled, boolean displayMsg, String message) {
                    handleRequestFailure(cancelled, displayMsg, message);
                }
            });
        }
    }

    /**
     * Any exception from showing the progress bar is logged and dropped, since request callbacks
     * may arrive after the view has gone.
     */
    @Override
    protected void showLoading() {
        try {
            mProgressBar.show();
        } catch (Exception e) {
            Debug.LogE(TAG, e);
        }
    }

    @Override
    protected void hideLoading() {
        try {
            mProgressBar.hide();
        } catch (Exception e) {
            Debug.LogE(TAG, e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mMvHome != null) {
            mMvHome.onStart();
        }
        // The first check is posted through the handler, not called directly, so stop() in onStop
        // can also drop it.
        mSinglePostHandler.postMethod(this::checkActivePanic);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMvHome != null) {
            mMvHome.onResume();
        }
        // Registered here and unregistered in onPause, so location events reach this fragment only
        // while it is resumed.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMvHome != null) {
            mMvHome.onPause();
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mMvHome != null) {
            mMvHome.onStop();
        }
        // Drops any pending directions request and stops the handler, so no check repeats while
        // stopped; onStart posts a new one.
        DirectionsController.getInstance().cancelRequest();
        mSinglePostHandler.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMvHome != null) {
            mMvHome.onDestroy();
        }
        // Releases the dialog's window only; the layer and the check behind it stay as they are.
        if (mPaidServiceDialog != null) {
            mPaidServiceDialog.dismiss();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMvHome != null) {
            mMvHome.onLowMemory();
        }
    }

    /**
     * Returns early until the map is ready. Otherwise it flips both the map type and the stored
     * preference, so the next setupViews opens with the same type.
     */
    private void toggleSatelliteView() {
        if (getContext() == null || mMapData.mGoogleMap == null)
            return;
        if (getPrefs().isSatelliteMode()) {
            mMapData.mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            getPrefs().setSatelliteMode(false);
        } else {
            mMapData.mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            getPrefs().setSatelliteMode(true);
        }
    }

    /**
     * Directions key filled in onViewCreated from preferences.
     */
    private String key = "";

    /**
     * Runs on the main thread. While a panic is active the address and camera stay put, so the
     * guard route view isn't moved by location updates.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void locationUpdateEvent(LocationUpdateService.LocationUpdateEvent event) {
        if (!mIsPanicActive.isChecked()) {
            mTvAddress.setText(App.getInstance().getPrefs().getCurrentAddress());
            mMapData.updateUserMarker(App.getInstance().getPrefs().getCurrentLatLng(), true);
            mMapData.zoomToUser();
        }
    }

    /**
     * Fetches the current panic and updates the panic button, the cancel button, the guard layout
     * and the polling state from the returned status. The retry counter goes up on every call and
     * goes back to zero on success, or when MAX_PANIC_CHECK_RETRY refused checks in a row end the
     * retries.
     */
    private void checkActivePanic() {
        // Counted before the request, so a failure sees the number of checks made since the last
        // success.
        mPanicCheckRetryCount++;
        showLoading();

        mPanicController.requestActivePanic(getUserId(), new Request<ActivePanicDetails>() {
            @Override
            public void onSuccess(ActivePanicDetails activePanicDetails) {
                mPanicCheckRetryCount = 0;

                hideLoading();
                mPanicId = activePanicDetails.getPanicId();

                final String PANIC_ACTIVE_VAL1 = "1";
                final String PANIC_ACTIVE_VAL2 = "2";
                final String PANIC_DEACTIVATED_VAL = "5";
                final String PANIC_RESOLVED_VAL = "6";

                // "1" and "2" keep polling with no guard card; "3" keeps polling and shows the
                // guard card; "4", "5" and "6" stop polling and reset the screen. Any other value
                // changes nothing, and mKeepCheckingPanic keeps its previous value.
                switch (activePanicDetails.getPanicStatus()) {
                    case PANIC_ACTIVE_VAL1:
                    case PANIC_ACTIVE_VAL2:
                        mKeepCheckingPanic = true;
                        mIsPanicActive.setChecked(true);
                        enableCancelPanicBtn(true);
                        updateGuardLayout(null);
                        break;

                    case "3":
                        mKeepCheckingPanic = true;
                        mIsPanicActive.setChecked(true);
                        enableCancelPanicBtn(true);
                        updateGuardLayout(activePanicDetails);
                        break;

                    case "4":
                    case PANIC_DEACTIVATED_VAL:
                    case PANIC_RESOLVED_VAL:
                        mKeepCheckingPanic = false;
                        mIsPanicActive.setChecked(false);
                        enableCancelPanicBtn(false);
                        updateGuardLayout(null);
                        break;
                }
                // Posts the next check after PANIC_CHECK_DELAY, 5000 ms.
                if (mKeepCheckingPanic)
                    mSinglePostHandler.postMethod(HomeFragment.this::checkActivePanic, PANIC_CHECK_DELAY);
            }

            @Override
            public void onFailure(boolean cancelled, boolean displayMsg, String message) {
                hideLoading();
                // The red toast is shown only when the request wasn't cancelled and the failure
                // asks for a message.
                if (!cancelled & displayMsg)
                    displayRedToast(message);
                // Stopping first clears any pending post before deciding whether to post a new
                // one.
                mSinglePostHandler.stop();
                // Trace: after the first failed call the count is 1 and a retry is posted; after
                // the second it is 2 and again; after the third it is 3, which is not below 3, so
                // the count resets and polling stops. Failures without displayMsg retry with no
                // limit while polling is on and the request wasn't cancelled.
                if (displayMsg) {
                    if (mPanicCheckRetryCount < MAX_PANIC_CHECK_RETRY)
                        mSinglePostHandler.postMethod(HomeFragment.this::checkActivePanic, PANIC_CHECK_DELAY);
                    else
                        mPanicCheckRetryCount = 0;
                } else if (mKeepCheckingPanic & !cancelled)
                    mSinglePostHandler.postMethod(HomeFragment.this::checkActivePanic, PANIC_CHECK_DELAY);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the call-permission code is handled; once permission is granted, performClick runs
        // the listener set in updateGuardLayout, which dials the guard.
        switch (requestCode) {
            case CODE_CALL_PERMISSIONS:
                if (SystemUtils.hasCallPermissions(getContext())) {
                    mCallGuardBtn.performClick();
                }
                break;
        }
    }

    /**
     * Owns the user marker, the guard marker and the route line. Each is created once for each map
     * and then only moved or hidden.
     */
    private static class MapData {
        private GoogleMap mGoogleMap;
        private Marker mUserMarker;
        private Marker mGuardMarker;
        private Polyline mPolyLine;

        /**
         * Positions requested for the last route drawn, compared in matchesGuardPosition and
         * matchesUserPosition; (0, 0) until the first route with two or more points.
         */
        private LatLng mGuardActualLatLng = new LatLng(0, 0);
        private LatLng mUserActualLatLng = new LatLng(0, 0);

        private String mUserMarkerLabel = "";
        private String mGuardMarkerLabel = "";

        private void init(String userMarkerLabel, String guardMarkerLabel, GoogleMap googleMap) {
            mUserMarkerLabel = userMarkerLabel;
            mGuardMarkerLabel = guardMarkerLabel;
            mGoogleMap = googleMap;
            // This clears anything left on the map. Overlays of an earlier map are dropped, both
            // markers start hidden at (0, 0) and the polyline starts hidden and empty on this map,
            // so later calls only move and show them.
            mGoogleMap.clear();
            mUserMarker = null;
            mGuardMarker = null;
            mPolyLine = null;
            updateUserMarker(new LatLng(0, 0), false);
            updateGuardMarker(new LatLng(0, 0), false);
            updatePolyLine(Collections.emptyList(), false);
        }

        /**
         * After init the marker already exists, so this only moves it; visibility is set after
         * both branches so it always follows isVisible.
         */
        private void updateUserMarker(LatLng latLng, boolean isVisible) {
            if (mGoogleMap == null)
                return;
            if (mUserMarker == null) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user_marker));
                markerOptions.title(mUserMarkerLabel);
                markerOptions.position(latLng);
                markerOptions.visible(isVisible);
                mUserMarker = mGoogleMap.addMarker(markerOptions);
            } else {
                mUserMarker.setPosition(latLng);
            }
            mUserMarker.setVisible(isVisible);
        }

        /**
         * The route is red, 12 px wide and not clickable; setPoints replaces every point of an
         * existing line.
         */
        private void updatePolyLine(List<LatLng> latLngs, boolean isVisible) {
            if (mGoogleMap == null)
                return;
            if (mPolyLine == null) {
                PolylineOptions polylineOptions = new PolylineOptions();
                polylineOptions.clickable(false);
                polylineOptions.color(Color.RED);
                polylineOptions.width(12);
                polylineOptions.addAll(latLngs);
                polylineOptions.visible(isVisible);
                mPolyLine = mGoogleMap.addPolyline(polylineOptions);
            } else {
                mPolyLine.setPoints(latLngs);
            }
            mPolyLine.setVisible(isVisible);
        }

        /**
         * The show methods only change visibility and do nothing before init has created the
         * overlay.
         */
        private void showGuardMarker(boolean isVisible) {
            if (mGuardMarker != null)
                mGuardMarker.setVisible(isVisible);
        }

        private void showUserMarker(boolean isVisible) {
            if (mUserMarker != null)
                mUserMarker.setVisible(isVisible);
        }

        private void showPolyLine(boolean isVisible) {
            if (mPolyLine != null)
                mPolyLine.setVisible(isVisible);
        }

        private void updateGuardMarker(LatLng latLng, boolean isVisible) {
            if (mGoogleMap == null)
                return;
            if (mGuardMarker == null) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_guard_marker));
                markerOptions.title(mGuardMarkerLabel);
                markerOptions.position(latLng);
                markerOptions.visible(isVisible);
                mGuardMarker = mGoogleMap.addMarker(markerOptions);
            } else {
                mGuardMarker.setPosition(latLng);
            }
            mGuardMarker.setVisible(isVisible);
        }

        /**
         * Centres on the user marker at zoom 18; does nothing until the map and marker exist.
         */
        private void zoomToUser() {
            if (mGoogleMap != null && mUserMarker != null)
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mUserMarker.getPosition(), 18f));
        }

        /**
         * LatLng.equals compares exact coordinates, so any small move counts as a change and
         * brings a new directions request.
         */
        private boolean matchesGuardPosition(LatLng newPosition) {
            return (mGuardMarker != null) && (mGuardActualLatLng.equals(newPosition));
        }

        private boolean matchesUserPosition(LatLng newPosition) {
            return (mUserMarker != null) && (mUserActualLatLng.equals(newPosition));
        }

        /**
         * Takes the user first and the guard second; the directions callback passes (toPosition,
         * fromPosition) to match.
         */
        public void updateActualPositions(LatLng userLatLng, LatLng guardLatLng) {
            mGuardActualLatLng = guardLatLng;
            mUserActualLatLng = userLatLng;
        }
    }
}

package com.it.securesystem.ui.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.it.securesystem.R;
import com.it.securesystem.base.rest.Request;
import com.it.securesystem.base.ui.BaseActivity;
import com.it.securesystem.data.rest.accounts.AccountController;
import com.it.securesystem.data.rest.location.LocationController;
import com.it.securesystem.data.rest.location.models.UnreadCount;
import com.it.securesystem.location.LocationUpdateService;
import com.it.securesystem.support.AppUpdateChecker;
import com.it.securesystem.support.helpers.SinglePostHandlerFactory;
import com.it.securesystem.support.helpers.SmoothView;
import com.it.securesystem.ui.ProfileFragment;
import com.it.securesystem.ui.common.WaitDialog;
import com.it.securesystem.ui.feeds.FeedsFragment;
import com.it.securesystem.ui.launcher.SplashActivity;
import com.it.securesystem.ui.panic.GuardChatFragment;
import com.it.securesystem.ui.panic.PanicChatFragment;
import com.it.securesystem.utils.SystemUtils;
import com.yinglan.alphatabs.AlphaTabsIndicator;

/**
 * Hosts the three bottom tabs and opens the screen named by the "target" extra that startWith
 * sets, on first launch and on each new intent.
 */
public class HomeActivity extends BaseActivity implements HomeContract {

    /**
     * Values for the "target" extra. handleLaunch treats any value not listed here as HOME.
     */
    public interface Target {
        int HOME = 0;
        int CONTROL_ROOM_CHAT = 1;
        int EDIT_PROFILE = 2;
        int FEEDS = 3;
        int GUARD_CHAT = 4;
        int PANIC_CHAT = 5;
    }

    private static final String TAG = HomeActivity.class.getSimpleName();

    private static final int CODE_LOC_PERMISSION = 1;

    private static final String TARGET = "target";

    /**
     * Delay in milliseconds between unread-count polls, on success and on failure alike.
     */
    private static final long UNREAD_COUNT_DELAY = 4000L;

    private static final int CONTAINER_ID = R.id.flContainer;
    /**
     * Tab positions in the bottom bar, as used by onTabChange and setTabCurrenItem.
     */
    private static final int HOME_PAGE_INDEX = 0;
    private static final int CONTROL_ROOM_PAGE_INDEX = 1;
    private static final int ACCOUNT_PAGE_INDEX = 2;

    private AlphaTabsIndicator mAtiHome;

    private SmoothView mBottomBar;

    private WaitDialog mWaitDialog;
    private AppUpdateChecker mUpdateChecker;

    private final AccountController mAccountController = new AccountController();
    private final LocationController mLocationController = new LocationController();

    private final SinglePostHandlerFactory.SinglePostHandler mPostHandler = SinglePostHandlerFactory
            .Create();


    /**
     * The entries in args go into the same extras bundle as "target", so the chat fragments
     * receive that key along with their own.
     */
    public static void startWith(Context context, int target, Bundle args) {

        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra(TARGET, target);
        intent.putExtras(args);
        context.startActivity(intent);
    }

    public static void startWith(Context context, int target) {

        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra(TARGET, target);
        intent.putExtras(new Bundle());
        context.startActivity(intent);
    }

    /**
     * mUpdateChecker must exist before onResume uses it. The views must be built before
     * handleLaunch selects a tab.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        mUpdateChecker = new AppUpdateChecker(this);
        initViews();
        setupViews();

        handleLaunch(getIntent());

        mUpdateChecker.check();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so granting the permission in system settings while away starts the
        // service on return.
        if (SystemUtils.hasLocationPermissions(this)) {
            LocationUpdateService.start(this);
        } else {
            SystemUtils.requestLocationPermissions(this, CODE_LOC_PERMISSION);
        }
    }

    @Override
    public void isKeyboardVisible(boolean isVisible) {

        // Hides the bottom bar while the keyboard is shown so it does not ride up above the
        // keyboard.
        SystemUtils.tryCatch(TAG, () -> {
            if (isVisible) {
                mBottomBar.hide();
            } else {
                mBottomBar.show();
            }
        });
    }

    /**
     * Lets a notification that reopens a running HomeActivity switch screens too, not only the
     * first launch.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleLaunch(intent);
    }

    /**
     * Views
     **/
    private void initViews() {

        mAtiHome = findViewById(R.id.atiHome);
        mBottomBar = new SmoothView(mAtiHome, 256L);

        mWaitDialog = new WaitDialog(this);
    }

    private void setupViews() {
        mAtiHome.setOnTabChangedListner(this::onTabChange);
    }

    private void handleLaunch(Intent intent) {

        // Intents carrying the payment-scheme URI leave the current tab and fragments as they are.
        if (intent.getData() != null && intent.getData().toString().startsWith(getString(R
                .string.first_payment_scheme))) {
            return;
        }

        int target = intent.getIntExtra(TARGET, Target.HOME);
        Bundle extras = intent.getExtras();
        switch (target) {
            case Target.HOME:
            // An unknown target shows the home tab rather than failing.
            default:
                mAtiHome.setTabCurrenItem(HOME_PAGE_INDEX);
                break;

            case Target.GUARD_CHAT:
                mAtiHome.setTabCurrenItem(HOME_PAGE_INDEX);
                // Without extras there is no chat to open, so only the home tab is shown.
                if (extras != null) {
                    GuardChatFragment.launch(getSupportFragmentManager(), extras);
                }
                break;

            case Target.PANIC_CHAT:
                mAtiHome.setTabCurrenItem(HOME_PAGE_INDEX);
                if (extras != null) {
                    PanicChatFragment.launch(getSupportFragmentManager(), extras);
                }
                break;

            case Target.CONTROL_ROOM_CHAT:
                mAtiHome.setTabCurrenItem(CONTROL_ROOM_PAGE_INDEX);
                break;

            case Target.EDIT_PROFILE:
                mAtiHome.setTabCurrenItem(HOME_PAGE_INDEX);
                ProfileFragment.launch(getSupportFragmentManager(),
                        ProfileFragment.buildArgs(false));

                break;

            case Target.FEEDS:
                mAtiHome.setTabCurrenItem(HOME_PAGE_INDEX);
                FeedsFragment.launch(getSupportFragmentManager(),
                        FeedsFragment.buildArgs(true));
                break;
        }
    }

    /**
     * Tab Events
     **/

    private void displayHome() {

        // Skips replacing the fragment when this tab is selected again, so its state is kept.
        if (isCurrentFragment(CONTAINER_ID, HomeFragment.class)) {
            return;
        }

        replaceFragment(CONTAINER_ID, HomeFragment.newInstance());
    }

    private void displayControlRoomChat() {

        if (isCurrentFragment(CONTAINER_ID, ControlRoomChatFragment.class)) {
            return;
        }

        replaceFragment(CONTAINER_ID, ControlRoomChatFragment.newInstance());
    }

    private void displayAccount() {

        if (isCurrentFragment(CONTAINER_ID, AccountFragment.class)) {
            return;
        }

        replaceFragment(CONTAINER_ID, AccountFragment.newInstance());
    }

    private void onTabChange(int newIndex) {

        // Indices other than the three tab positions are ignored.
        switch (newIndex) {
            case HOME_PAGE_INDEX:
                displayHome();
                break;

            case CONTROL_ROOM_PAGE_INDEX:
                displayControlRoomChat();
                break;

            case ACCOUNT_PAGE_INDEX:
                displayAccount();
                break;
        }
    }

    @Override
    public void onBackPressed() {

        // at home? then need to exit
        if (!isCurrentFragment(CONTAINER_ID, HomeFragment.class)) {
            // Going back from another tab returns to home instead of leaving the app.
            mAtiHome.setTabCurrenItem(HOME_PAGE_INDEX);
            return;
        }

        exitApp();
    }

    public void exitApp() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_exit_app);
        // Not cancelable, so the user has to answer yes or no.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.label_yes, (dialog, id) -> {
            dialog.dismiss();

            // The location service is stopped only when the user confirms leaving; merely
            // backgrounding the app keeps it running.
            LocationUpdateService.stop();

            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });

        builder.setNegativeButton(R.string.label_no, (dialog, id) -> dialog.dismiss());
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CODE_LOC_PERMISSION) {
            // Reads the permission state again instead of grantResults, so a partial or empty
            // result is handled the same way.
            if (SystemUtils.hasLocationPermissions(this)) {
                LocationUpdateService.start(this);
            } else {
                displayRedToast(R.string.msg_permission_denied);
            }
        }
    }

    @Override
    public void logout() {

        // The offline check runs before the confirmation dialog, and requestLogout checks again
        // because the connection can drop while the dialog is open.
        if (isOffline()) {
            displayInternetIssue();
            return;
        }

        SystemUtils.displayAlert(this, null, R.string.label_logout_confirmation,
                R.string.label_yes, R.string.label_no, this::requestLogout, null);
    }

    private void requestLogout() {

        if (isOffline()) {
            displayInternetIssue();
            return;
        }

        mWaitDialog.show();
        mAccountController.requestLogout(getCurrentUserId(), getFcmToken(), new Request<String>() {

            @Override
            public void onSuccess(String successMessage) {
                SystemUtils.tryCatch(TAG, () -> {
                    displayRedToast(successMessage);

                    mWaitDialog.hide();
                    // Clears the saved session before SplashActivity starts, because splash
                    // routing reads getPrefs().isLoggedIn().
                    getPrefs().nuke();
                    LocationUpdateService.stop();

                    Intent intent = new Intent(HomeActivity.this, SplashActivity.class);
                    startActivity(intent);
                    finish();
                });
            }

            @Override
            public void onFailure(boolean cancelled, boolean displayMsg, String
                    failureMessage) {
                mWaitDialog.hide();
                handleRequestFailure(cancelled, displayMsg, failureMessage);

            }
        });
    }

    @Override
    protected void showLoading() {

    }

    @Override
    protected void hideLoading() {

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Starts the unread-count polling. Each response schedules the next poll, and onPause
        // stops the chain.
        mPostHandler.postMethod(this::requestUnreadCount);
        mUpdateChecker.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        mPostHandler.stop();
    }

    private void requestUnreadCount() {
        mLocationController.requestUnreadCount(getCurrentUserId(),
                getPrefs().getCurrentPosLat(), getPrefs().getCurrentPosLng(),
                getPrefs().getCurrentAddress(), new Request<UnreadCount>() {
                    @Override
                    public void onSuccess(UnreadCount response) {
                        // A missing tab view or a bad count only skips the badge update and does
                        // not stop the polling.
                        try {
                            mAtiHome.getTabView(CONTROL_ROOM_PAGE_INDEX).showNumber(response.controlRoomMsgCount());
                        } catch (Exception ignored) {
                        }
                        mPostHandler.postMethod(HomeActivity.this::requestUnreadCount, UNREAD_COUNT_DELAY);
                    }

                    @Override
                    public void onFailure(boolean cancelled, boolean displayMsg, String errorMessage) {
                        mPostHandler.postMethod(HomeActivity.this::requestUnreadCount, UNREAD_COUNT_DELAY);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Null check kept because a result can arrive before onCreate has created mUpdateChecker.
        if (mUpdateChecker != null) {
            mUpdateChecker.onActivityResult(requestCode, resultCode, data);
        }
    }
}

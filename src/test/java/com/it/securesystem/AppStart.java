package com.it.securesystem;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.it.securesystem.data.rest.API_URLS;
import com.it.securesystem.firebase.MsgService;
import com.it.securesystem.ui.launcher.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app in Robolectric against a backend stand-in already running (see README): hands
 * MsgService a token as Firebase would, opens SplashActivity, logs in as the stand-in's demo client
 * and prints each screen it reaches. Its name matches no surefire include, so CI doesn't run it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("Server: " + API_URLS.BASE_URL);
        Robolectric.setupService(MsgService.class).onNewToken("app-start-fcm-token");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity login = follow(show(Robolectric.setupActivity(SplashActivity.class)));
        ((EditText) login.findViewById(R.id.etEmailAddress)).setText("demo@example.com");
        ((EditText) login.findViewById(R.id.etPassword)).setText("demo1234");
        login.findViewById(R.id.btLogin).performClick();
        follow(login);
    }

    /**
     * Waits for the activity to open the next screen, then starts and prints that one.
     */
    private static Activity follow(Activity from) throws Exception {
        Intent next;
        for (long end = System.currentTimeMillis() + 15_000; (next = shadowOf(from).getNextStartedActivity()) == null; Thread.sleep(50)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError(from.getClass().getSimpleName() + " opened no screen");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return show(Robolectric.buildActivity(cls, next).setup().get());
    }

    private static Activity show(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder screen = new StringBuilder("Screen: ").append(activity.getClass().getSimpleName());
        if (activity instanceof FragmentActivity)
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
                if (f.isVisible()) screen.append(" / ").append(f.getClass().getSimpleName());
        System.out.println(screen);
        return activity;
    }
}

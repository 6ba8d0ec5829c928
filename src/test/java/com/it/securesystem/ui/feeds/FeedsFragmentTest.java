/*
 * Drives the feeds screens from two entry points. One test clicks Home's feeds button and follows
 * the list to a detail, then to a picture preview, then loads a second page. The other starts
 * Splash with a notification-style intent and replays the intent Splash starts into Home. Both
 * store a user through TestSupport.loggedInUser first. Both use TestSupport.await for the list and
 * detail, because these load asynchronously rather than on a main-looper idle.
 */
package com.it.securesystem.ui.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.it.securesystem.R;
import com.it.securesystem.TestSupport;
import com.it.securesystem.ui.home.HomeActivity;
import com.it.securesystem.ui.launcher.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * J27: feeds from Home's feeds button (list, detail, picture preview) and from a notification,
 * which opens the newest feed at once.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedsFragmentTest {

    /**
     * Returns the current text of the TextView with this id under root; the cast throws if the id
     * names another kind of view.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void feedsButtonListsFeedsAndOpensADetailWithItsPicture() throws Exception {
        TestSupport.loggedInUser();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Fragment homeTab = home.getSupportFragmentManager().findFragmentById(R.id.flContainer);
        homeTab.getView().findViewById(R.id.ibtFeeds).performClick();
        // Three seconds of main-looper time let the click's fragment transaction and any delayed
        // posts run before the child fragment is looked up by tag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Fragment feeds = homeTab.getChildFragmentManager().findFragmentByTag(FeedsFragment.TAG);
        RecyclerView rv = feeds.getView().findViewById(R.id.rvFeeds);
        // The first page holds 10 items. Waiting on the count rather than idling covers a load
        // that finishes off the main thread.
        TestSupport.await("feeds", () -> rv.getAdapter().getItemCount() == 10);
        // No detail is open yet: the feeds fragment has no child fragments until an item is
        // tapped.
        assertEquals(0, feeds.getChildFragmentManager().getFragments().size());

        // Position 0 is the newest feed, "Safety tip 12", which the notification test also expects
        // to open.
        View first = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Safety tip 12", text(first, R.id.tvSubject));
        first.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment detail = feeds.getChildFragmentManager().findFragmentByTag(FeedDetailFragment.TAG);
        assertEquals("Safety tip 12", text(detail.getView(), R.id.tvSubject));
        View picture = detail.getView().findViewById(R.id.ivAttachment);
        assertEquals(View.VISIBLE, picture.getVisibility());
        picture.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment preview = detail.getChildFragmentManager().findFragmentByTag("ImagePreviewFragment");
        // The preview's arguments carry the picture path; matching the Bundle's string form avoids
        // depending on the argument's key.
        assertTrue(preview.getArguments().toString().contains("/img/feed12.png"));

        // Scrolling far past the end asks for the next page; 10 loaded plus 2 more gives the 12
        // awaited.
        rv.scrollBy(0, 10000);
        TestSupport.await("second page", () -> rv.getAdapter().getItemCount() == 12);
    }

    @Test
    public void notificationWithASubjectOpensTheNewestFeed() throws Exception {
        TestSupport.grantLocation();
        TestSupport.loggedInUser();
        // The "subject" extra is what marks this launch as a notification tap.
        Intent tap = new Intent().putExtra("subject", "Service update");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        // Splash forwards to Home, and its recorded intent is replayed so Home gets the same
        // extras.
        Intent next = shadowOf(splash).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Fragment feeds = home.getSupportFragmentManager().findFragmentByTag(FeedsFragment.TAG);
        TestSupport.await("newest feed", () -> feeds.getChildFragmentManager().findFragmentByTag(FeedDetailFragment.TAG) != null);
        // One more idle lets the detail's view be created after the await first saw the fragment
        // added.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment detail = feeds.getChildFragmentManager().findFragmentByTag(FeedDetailFragment.TAG);
        assertEquals("Safety tip 12", text(detail.getView(), R.id.tvSubject));
    }
}

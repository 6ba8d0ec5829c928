/*
 * Opens ImagePreviewFragment on a plain AppCompatActivity with the URL of a picture on the test
 * server. Once the picture loads, the download button shows and the placeholder hides. The first
 * tap on download, made without storage permission, only asks for the permission and queues
 * nothing. After the permission is granted, the next tap queues a DownloadManager request for the
 * same URL and shows the downloading toast.
 */
package com.it.securesystem.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.it.securesystem.R;
import com.it.securesystem.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;

/**
 * J22: the picture preview and its download.
 */
@RunWith(RobolectricTestRunner.class)
public class ImagePreviewFragmentTest {

    @Test
    public void previewShowsThePictureAndDownloadsItOncePermitted() throws Exception {
        // Resolving an absolute path against BASE_URL replaces any path it has, leaving only its
        // scheme, host and port.
        String url = new URL(new URL(TestSupport.BASE_URL), "/img/guard11.png").toString();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ImagePreviewFragment.launch(host.getSupportFragmentManager(), ImagePreviewFragment.buildArgs(url));
        shadowOf(Looper.getMainLooper()).idle();
        View view = host.getSupportFragmentManager().findFragmentByTag("ImagePreviewFragment").requireView();
        View download = view.findViewById(R.id.ibtDownload);
        // The download button appears only once the picture has loaded, so it doubles as the load
        // signal.
        TestSupport.await("picture", () -> download.getVisibility() == View.VISIBLE);
        assertNotNull(((ImageView) view.findViewById(R.id.pvImagePreview)).getDrawable());
        assertEquals(View.GONE, view.findViewById(R.id.ivPlaceHolder).getVisibility());

        DownloadManager downloads = host.getSystemService(DownloadManager.class);
        download.performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(host).getLastRequestedPermission().requestedPermissions[0]);
        // Without the permission, the tap asks for it and nothing is queued.
        assertEquals(0, shadowOf(downloads).getRequestCount());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        download.performClick();
        // The query lists the queued requests. The first one must point at the previewed URL.
        Cursor queued = downloads.query(new DownloadManager.Query());
        queued.moveToFirst();
        assertEquals(url, queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_URI)));
        assertEquals(host.getString(R.string.msg_downloading_attachment), ShadowToast.getTextOfLatestToast());
    }
}

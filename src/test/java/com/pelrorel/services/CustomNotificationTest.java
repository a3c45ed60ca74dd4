package com.pelrorel.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelrorel.HostDevice;
import com.pelrorel.utils.MResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomNotificationTest {

    @Test
    public void downloadNotificationShowsProgressInstallFailureAndIsRemoved() {
        Application app = HostDevice.install();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        CustomNotification download = new CustomNotification(app, 7);
        HostDevice.settle(() -> download.showDownloadTip("http://push.api.example:28472/files/none.png", "Hero",
                MResource.getLayoutId(app, "download_notification_layout")));
        assertEquals("开始下载《Hero》", shadowOf(nm).getNotification(7).tickerText.toString());
        assertEquals("Hero", text(app, nm, "fileName"));

        download.changeProgressStatus(40);
        assertEquals("正在下载《Hero》", text(app, nm, "fileName"));
        assertEquals(40, ((ProgressBar) view(nm).findViewById(MResource.getId(app, "progress"))).getProgress());
        assertEquals(download.getCurrentTime(), text(app, nm, "time"));

        download.changeProgressStatus(100);
        assertEquals("点击安装《Hero》", text(app, nm, "fileName"));
        PendingIntent install = PendingIntent.getActivity(app, 1, new Intent(Intent.ACTION_VIEW), 0);
        download.changeContentIntent(install);
        assertSame(install, download.notification.contentIntent);

        download.downloadFailTip("Hero");
        assertEquals("下载失败", text(app, nm, "title"));
        assertEquals("下载《Hero》失败!", text(app, nm, "content"));

        download.removeNotification();
        assertNull(shadowOf(nm).getNotification(7));
    }

    private static View view(NotificationManager nm) {
        return HostDevice.contentOf(shadowOf(nm).getNotification(7));
    }

    private static String text(Context context, NotificationManager nm, String id) {
        return ((TextView) view(nm).findViewById(MResource.getId(context, id))).getText().toString();
    }
}

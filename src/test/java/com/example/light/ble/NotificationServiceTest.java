/*
 * Creates NotificationService through Robolectric, hands it one notification from com.example.mail
 * that is posted and then removed, and checks the exact messages logged under the tag "takePhoto".
 * The creation line must come first, then one line per callback naming the package, in call order.
 * The list is compared whole, so any other message under that tag fails the test.
 */
package com.example.light.ble;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    @Test
    public void logsThePackageOfEachPostedAndRemovedNotification() {
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        StatusBarNotification mail = new StatusBarNotification("com.example.mail", "com.example.mail", 1, null, 0, 0,
                new Notification(), Process.myUserHandle(), null, 0);
        service.onNotificationPosted(mail);
        service.onNotificationRemoved(mail);
        List<String> logged = ShadowLog.getLogsForTag("takePhoto").stream().map(l -> l.msg).collect(Collectors.toList());
        assertEquals(List.of("NotificationService onCreate---------",
                "NotificationService onNotificationPosted packageName:com.example.mail",
                "NotificationService onNotificationRemoved packageName:com.example.mail"), logged);
    }
}

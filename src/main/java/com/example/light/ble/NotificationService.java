/*
 * Notification listener that only logs the package name of each posted or removed notification,
 * along with its own creation, start and destruction, and sends nothing to the light.
 */
package com.example.light.ble;

import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.example.light.util.LogUtil;

public class NotificationService extends NotificationListenerService {
    private static final String TAG=NotificationService.class.getSimpleName();

    /**
     * Only the package name is read from the notification.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification noti){
        String pkg=noti.getPackageName();
        LogUtil.showMsg(TAG+" onNotificationPosted packageName:"+pkg);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification noti){
        String pkg=noti.getPackageName();
        LogUtil.showMsg(TAG+" onNotificationRemoved packageName:"+pkg);
    }

    @Override
    public void onCreate(){
        super.onCreate();
        LogUtil.showMsg(TAG+" onCreate---------");
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        LogUtil.showMsg(TAG+" onDestroy---------");
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int startId){
        LogUtil.showMsg(TAG+" onStartCommand---------");
        // No work is done beyond the log line before the base class handles the start.
        return super.onStartCommand(intent,START_FLAG_RETRY,startId);
    }
}

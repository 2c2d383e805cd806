/*
 * Cancels one group's chat notification, either from a broadcast carrying the group id or through
 * a direct call.
 */
package com.dalvivel.android.broadcasting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Dismisses a group's chat notifications, for the group id that its broadcast carries.
 */
public class ChatNotificationDismissReceiver extends BroadcastReceiver {
    public static final String EXTRA_GROUP_ID = "group_id";

    /**
     * Chat notifications are posted under this tag, with the group id as their id.
     */
    public static final String NOTIFICATION_TAG = "chat";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the extra cancels the notification with id 0.
        dismissNotifications(context, intent.getIntExtra(EXTRA_GROUP_ID, 0));
    }

    public static void dismissNotifications(Context context, int groupId) {
        // Tag and id must both match, so only the notification posted under NOTIFICATION_TAG with
        // this group id is removed. When none exists, the call does nothing.
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_TAG, groupId);
    }
}

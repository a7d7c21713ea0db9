/*
 * Implements IUserTracker around the UserTrackerHolder passed at construction; as shown, send
 * accepts an event map and returns without acting on it.
 */
package com.aliyun.alink.sdk.alirn;

import com.aliyun.alink.alirn.usertracker.IUserTracker;
import com.aliyun.alink.alirn.usertracker.UserTrackerHolder;

import java.util.Map;

public class UserTrackerAdapter implements IUserTracker {
    final UserTrackerHolder holder;

    public UserTrackerAdapter(UserTrackerHolder holder) {
        this.holder = holder;
    }

    @Override
    public void send(Map<String, String> map) {
    }
}

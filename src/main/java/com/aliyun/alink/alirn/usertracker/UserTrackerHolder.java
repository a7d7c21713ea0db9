/*
 * Holds an optional IUserTracker; getUserTracker returns it when set, otherwise builds a new
 * UserTrackerAdapter around this holder on each call.
 */
package com.aliyun.alink.alirn.usertracker;

import com.aliyun.alink.sdk.alirn.UserTrackerAdapter;

public class UserTrackerHolder {
    IUserTracker userTracker = null;

    public UserTrackerHolder() {

    }

    public IUserTracker getUserTracker() {
        if (null != this.userTracker) {
            return this.userTracker;
        }

        return new UserTrackerAdapter(this);
    }

    public void setUserTracker(IUserTracker userTracker) {
        this.userTracker = userTracker;
    }

}

package com.obdaro.android.mln.app.injection;

import com.obdaro.android.mln.push.PushManager;

public class PushModule {

    private final PushManager pushManager;

    public PushModule(PushManager pushManager) {
        this.pushManager = pushManager;
    }

    /** True when the app lists a push-enabled topic channel. */
    public boolean doesAppSupportPush() {
        return !pushManager.getTopicManager().getAllSubscriptions().isEmpty();
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}

package com.drabetec.dfu;

import android.app.Activity;

import com.drabetec.utility.BuildConfig;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The Nordic DFU service that StagesDfuActivity starts with the firmware zip. A tap on its
 * progress notification opens NotificationActivity, which leads back to the DFU screen.
 */
public class StagesDfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return NotificationActivity.class;
    }

    @Override
    protected boolean isDebug() {
        return BuildConfig.DEBUG;
    }
}

package com.obdaro.android.mln.application;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.push.ChannelSubscription;
import com.obdaro.android.mln.push.ChannelSubscriptionManager;

import timber.log.Timber;

/**
 * Offers to subscribe to the topic channel named by EXTRA_CROSS_SUBSCRIBE_ID, when not yet subscribed.
 */
public abstract class CrossSubscribableActivity extends AppCompatActivity {

    public static final String EXTRA_CROSS_SUBSCRIBE_ID = "CrossSubscribableActivity.EXTRA_CROSS_SUBSCRIBE_ID";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String channelId = getIntent().getStringExtra(EXTRA_CROSS_SUBSCRIBE_ID);
        if (savedInstanceState != null || channelId == null || !MobileLocalNews.isLoadingComplete()) {
            return;
        }
        final ChannelSubscriptionManager topics = MobileLocalNews.getPushModule().getPushManager().getTopicManager();
        for (ChannelSubscription subscription : topics.getAllSubscriptions()) {
            if (channelId.equals(subscription.getChannel().getId()) && !subscription.isSubscribed()) {
                Timber.i("Offering cross subscription to %s", channelId);
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.cross_subscribe_message, subscription.getChannel().getName()))
                        .setPositiveButton(R.string.cross_subscribe_yes, (dialog, which) -> topics.setSubscribed(channelId, true))
                        .setNegativeButton(R.string.cross_subscribe_no, null)
                        .show();
            }
        }
    }
}

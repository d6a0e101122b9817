package com.obdaro.android.mln.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.push.ChannelSubscription;
import com.obdaro.android.mln.push.ChannelSubscriptionManager;
import com.obdaro.android.mln.push.PushManager;
import com.google.common.collect.Lists;

import java.util.List;

public class PushCustomizationActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private static final String EXTRA_PUSH_TYPE = "PushCustomizationActivity.PUSH_TYPE";

    public enum PushType { TOPIC, WX }

    private ChannelSubscriptionManager manager;
    private List<ChannelSubscription> subscriptions;

    public static Intent getLaunchIntent(Context context, PushType type) {
        return new Intent(context, PushCustomizationActivity.class).putExtra(EXTRA_PUSH_TYPE, type.name());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.customize_alerts_title);
        PushManager pushManager = MobileLocalNews.getPushModule().getPushManager();
        PushType type = PushType.valueOf(getIntent().getStringExtra(EXTRA_PUSH_TYPE));
        manager = type == PushType.WX ? pushManager.getWeatherManager() : pushManager.getTopicManager();
        subscriptions = manager.getAllSubscriptions();

        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice,
                Lists.transform(subscriptions, s -> s.getChannel().getName())));
        for (int i = 0; i < subscriptions.size(); i++) {
            list.setItemChecked(i, subscriptions.get(i).isSubscribed());
        }
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        boolean checked = ((ListView) parent).isItemChecked(position);
        manager.setSubscribed(subscriptions.get(position).getChannel().getId(), checked);
    }
}

package com.obdaro.android.mln.content.navigation;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.obdaro.android.mln.app.activity.MainActivity;
import com.obdaro.mlndata.content.impl.ClickAction;
import com.obdaro.mlndata.content.uri.MlnUri;

import java.util.ArrayList;
import java.util.List;

public final class MlnUriIntents {

    private MlnUriIntents() {
    }

    /**
     * The home screen first, then the uri's screen, then the click action's screen.
     */
    public static List<Intent> navStack(Context context, @Nullable ClickAction clickAction, @Nullable MlnUri uri) {
        List<Intent> intents = new ArrayList<>();
        intents.add(MainActivity.newIntent(context, null));
        if (uri != null) {
            intents.add(MainActivity.newIntent(context, uri));
        }
        if (clickAction != null) {
            MlnUri contentUri = clickAction.getContentUri();
            if (clickAction.getScreenType() == ClickAction.ScreenType.WEB) {
                intents.add(new Intent(Intent.ACTION_VIEW, Uri.parse(contentUri.toString())));
            } else {
                intents.add(MainActivity.newIntent(context, contentUri));
            }
        }
        return intents;
    }

    public static void launchIntents(Context context, List<Intent> intents) {
        context.startActivities(intents.toArray(new Intent[0]));
    }
}

package com.obnomex.epaper;

import android.app.Activity;
import android.content.Context;

import com.obnomex.p4p.App;
import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.pushlib.PushService;
import com.branetra.epaper.levz.R;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class BaseGCMIntentService extends PushService {
    /**
     * Weak keys let activities that are no longer referenced drop out of the map without being
     * removed.
     */
    private static WeakHashMap<Activity, Boolean> activeActivities = new WeakHashMap<>();

    @Override
    public Class<?> getActivityClass() {
        return MainActivity.class;
    }

    @Override
    public boolean isAppInForeground() {
        // The app counts as foreground when any tracked activity maps to TRUE; with an empty map,
        // when one of its started activities has not stopped yet (GlobalAppMonitor).
        if (activeActivities.size() > 0) {
            return activeActivities.containsValue(Boolean.TRUE);
        }
        return GlobalAppMonitor.isAnyComponentActive();
    }

    @Override
    public void onPushMessage(String source, Map<String, String> data) {
        // A push message only triggers a state refresh, and is skipped while the app or its state
        // does not yet exist.
        if (App.getInstance() != null && App.getInstance().getState() != null) {
            App.getInstance().getState().refresh();
        }
    }

    @Override
    public int getSmallIconResId() {
        return R.drawable.ic_stat_name;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.app_name);
    }
}

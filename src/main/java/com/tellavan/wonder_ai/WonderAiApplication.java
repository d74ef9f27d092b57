/*
 * Finishes a newly created activity when it looks like a second copy of one just launched. Each
 * fresh creation, with no saved state, is compared with the last accepted one. It is a copy if it
 * has the same exact class, is a different instance, the earlier one is alive and not finishing,
 * and the two are under 800 ms apart. A rejected activity is not recorded, so the window is
 * measured from the surviving instance.
 */
package com.tellavan.wonder_ai;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import java.lang.ref.WeakReference;

public class WonderAiApplication extends Application {
    /**
     * Example: first copy at 1000 ms, second at 1500 ms gives 500 < 800, so the second is
     * finished; at 1900 ms it would stay.
     */
    private static final long DUPLICATE_ACTIVITY_WINDOW_MS = 800;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new DuplicateActivityGuard());
    }

    private static class DuplicateActivityGuard implements ActivityLifecycleCallbacks {
        /**
         * Weak, so the guard never keeps an activity alive; a cleared reference disables the
         * check.
         */
        private WeakReference<Activity> lastCreatedActivity;
        private Class<?> lastCreatedActivityClass;
        private long lastCreatedTime;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Recreated activities carry saved state and always pass.
            if (savedInstanceState == null && isDuplicateActivity(activity)) {
                activity.finish();
                return;
            }

            lastCreatedActivity = new WeakReference<>(activity);
            lastCreatedActivityClass = activity.getClass();
            lastCreatedTime = SystemClock.elapsedRealtime();
        }

        private boolean isDuplicateActivity(Activity activity) {
            Activity previousActivity = lastCreatedActivity == null ? null : lastCreatedActivity.get();
            // elapsedRealtime is monotonic, so wall-clock changes cannot shift the window.
            long now = SystemClock.elapsedRealtime();

            return previousActivity != null
                    && previousActivity != activity
                    && !previousActivity.isFinishing()
                    && lastCreatedActivityClass == activity.getClass()
                    && now - lastCreatedTime < DUPLICATE_ACTIVITY_WINDOW_MS;
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}

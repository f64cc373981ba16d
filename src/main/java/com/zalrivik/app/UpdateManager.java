package com.zalrivik.app;

import android.content.Context;

public class UpdateManager {

    public interface UpdateCallback {
        void onNoUpdate();
    }

    /**
     * لا تتحقق من أي تحديث، وتستدعي onNoUpdate() دائماً.
     */
    public static void checkForUpdates(Context context, UpdateCallback callback) {
        // A null callback is ignored. Otherwise onNoUpdate runs immediately on the caller's
        // thread.
        if (callback != null) {
            callback.onNoUpdate();
        }
    }
}

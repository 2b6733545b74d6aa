/*
 * Stand-in for the uni-app/Weex host runtime's page instance (not the real Weex SDK, which is not
 * served here): it holds the page's Context, runs work on the main looper and is the point where a
 * component's event leaves for the page's JS. There is no JS engine here, so fireEvent does nothing;
 * whoever plays the host (the example, the tests) overrides it to receive the events.
 */
package com.taobao.weex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class WXSDKInstance {
    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void fireEvent(String ref, String type, Map<String, Object> params) {
    }
}

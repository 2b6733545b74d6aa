package com.solsavik.agoravoice;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The host's part for the tests: an Activity with the project's manifest, a WXSDKInstance on it that
 * records the events that components fire, and JS callbacks that record what they receive.
 */
class Page {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /** Each fired event as {ref, type, detail}. */
    final List<Object[]> events = new ArrayList<>();
    final WXSDKInstance instance = new WXSDKInstance(activity) {
        @Override
        public void fireEvent(String ref, String type, Map<String, Object> params) {
            events.add(new Object[]{ref, type, params.get("detail")});
        }
    };

    Page grantAll() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return this;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The JS arguments of a user of a channel. */
    static JSONObject user(String channelName, int uid) {
        return JSONObject.parseObject("{\"channelName\":\"" + channelName + "\",\"uid\":" + uid + "}");
    }

    /** The detail of the last event of that type fired by ref, or null. */
    @SuppressWarnings("unchecked")
    Map<String, Object> event(String ref, String type) {
        Map<String, Object> found = null;
        for (Object[] event : events) {
            if (event[0].equals(ref) && event[1].equals(type)) {
                found = (Map<String, Object>) event[2];
            }
        }
        return found;
    }

    /** A JS callback that records each answer. */
    static class Answers implements JSCallback {
        final List<Map<String, Object>> got = new ArrayList<>();

        @SuppressWarnings("unchecked")
        @Override
        public void invoke(Object data) {
            got.add((Map<String, Object>) data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }

        Map<String, Object> last() {
            return got.get(got.size() - 1);
        }
    }
}

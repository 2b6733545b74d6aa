/*
 * Stand-in for the uni-app/Weex host runtime: the base of a component. The host builds the host
 * view with createView() and takes it with getHostView(); fireEvent hands an event to the instance
 * under this component's ref; updateAttrs merges new attributes into the component's data; destroy
 * releases the host view.
 */
package com.taobao.weex.ui.component;

import android.content.Context;
import android.view.View;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

import java.util.Map;

public abstract class WXComponent<T extends View> {
    private final WXSDKInstance mInstance;
    private final BasicComponentData mBasicComponentData;
    private T mHost;

    public WXComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        mInstance = instance;
        mBasicComponentData = basicComponentData;
    }

    public Context getContext() {
        return mInstance.getContext();
    }

    public void fireEvent(String type, Map<String, Object> params) {
        mInstance.fireEvent(mBasicComponentData.getRef(), type, params);
    }

    public void updateAttrs(Map<String, Object> attrs) {
        mBasicComponentData.getAttrs().putAll(attrs);
    }

    protected abstract T initComponentHostView(Context context);

    public void createView() {
        mHost = initComponentHostView(getContext());
    }

    public T getHostView() {
        return mHost;
    }

    public void destroy() {
        mHost = null;
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityDestroy() {
    }
}

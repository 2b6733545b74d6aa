/*
 * Stand-in for the uni-app/Weex host runtime: the base of a module. The host sets mWXSDKInstance
 * when it makes the module.
 */
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public class WXModule {
    public WXSDKInstance mWXSDKInstance;
}

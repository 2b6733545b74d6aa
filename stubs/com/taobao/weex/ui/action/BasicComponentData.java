/*
 * Stand-in for the uni-app/Weex host runtime: what the page says of a component, its ref and its
 * attributes.
 */
package com.taobao.weex.ui.action;

import java.util.HashMap;
import java.util.Map;

public class BasicComponentData {
    private final String mRef;
    private final Map<String, Object> mAttrs;

    public BasicComponentData(String ref, Map<String, Object> attrs) {
        mRef = ref;
        mAttrs = new HashMap<>(attrs);
    }

    public String getRef() {
        return mRef;
    }

    public Map<String, Object> getAttrs() {
        return mAttrs;
    }
}

/*
 * Stand-in for the uni-app/Weex host runtime: a callback that the page's JS hands in with a call.
 * invoke answers once; invokeAndKeepAlive keeps the callback usable for later answers.
 */
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}

/*
 * Static holder sharing a message string and two script callbacks process-wide.
 */
package com.solsavik.agoravoice.utils;

import com.taobao.weex.bridge.JSCallback;

public class Msg {
    public  static String msg="";
   public  static JSCallback globalCallBack;   //全局的回调
   public  static JSCallback stopCallBack;   //全局的，用于结束语音时回调
}

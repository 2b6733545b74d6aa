/*
 * Connects one Agora voice call to Weex JavaScript: JS checks permissions, starts a call, toggles
 * local mute and the speakerphone, and leaves. startCall saves its callback in the shared
 * Msg.globalCallBack, creates the RtcEngine if none exists yet, and joins a channel. Engine events
 * arrive on SDK threads, are posted to the UI thread, and are reported through that same saved
 * callback with invokeAndKeepAlive, so it can fire many times. closeCall saves its own callback in
 * Msg.stopCallBack before leaving. changeMute and changeSpeaker need the engine that startCall
 * creates.
 */
package com.solsavik.agoravoice;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.solsavik.agoravoice.utils.Msg;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import java.util.HashMap;

/**
 * Weex module that bridges Agora voice calls to JS. Status codes sent to JS: 200 success or
 * joined, 203 audio permission denied, 204 exception or no call yet, 300 remote user joined, 301
 * remote mute changed, 302 remote user left.
 */
public class VoiceChatModel extends WXModule {

    /**
     * startCall and checkAudioPermission check only index 0, RECORD_AUDIO; ischeckSelfPermission
     * checks all three entries.
     */
    private static final String[] REQUESTED_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static final int PERMISSION_REQ_ID_RECORD_AUDIO = 22;
    /**
     * Both names hold 22, so every permission request from this module uses the same request code.
     */
    private static final int PERMISSION_REQ_ID = PERMISSION_REQ_ID_RECORD_AUDIO;

    private RtcEngine mRtcEngine;

    @JSMethod
    public void ischeckSelfPermission(JSCallback callback) {
        Boolean flag = false;
        // The && chain stops at the first permission not granted, and that check has already
        // requested it. If RECORD_AUDIO is denied, the camera and storage permissions are neither
        // checked nor requested in this call, and flag stays false.
        if (checkSelfPermission(REQUESTED_PERMISSIONS[0], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[1], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[2], PERMISSION_REQ_ID)) {
            flag = true;
        }
        HashMap<String, Object> booleanHashMap = new HashMap<>();
        booleanHashMap.put("flag",flag);
        callback.invokeAndKeepAlive(booleanHashMap);
    }

    @JSMethod
    public void checkAudioPermission() {
        // The result is ignored, so this only shows the system prompt when audio is not granted
        // and sends nothing back to JS.
        checkSelfPermission(REQUESTED_PERMISSIONS[0], PERMISSION_REQ_ID);
    }

    @JSMethod
    public void startCall(JSONObject jsonObject, JSCallback globalCallBack) {
        Log.d("SimpleComponentHolder", "startCall: ===============");
        // The callback is saved before the permission check, so the 203 reply, an engine init
        // error and every later engine event reach it. A later startCall replaces it.
        Msg.globalCallBack = globalCallBack;
        /**
         * 入参 channelName = 频道名
         *       accessToken = 动态token（传空或者"#YOUR ACCESS TOKEN#" 默认使用appID加入频道）
         *       注意：安卓强要求权限，若未加权限，请自行添加
         *
         * promise返回，通知前台数据
         * status:200
         * msg：
         */
        String channelName = (String) jsonObject.get("channelName");
        // A missing key gives null. A null accessToken differs from both placeholders in
        // joinChannel, so null is passed on as the token anyway.
        String accessToken = (String) jsonObject.get("accessToken");
        // When audio is not granted, the request runs asynchronously and 203 is sent at once. The
        // call does not start after the user grants it, so JS must call startCall again.
        if (checkSelfPermission(REQUESTED_PERMISSIONS[0], PERMISSION_REQ_ID_RECORD_AUDIO)) {
            initializeAgoraEngine();
            joinChannel(channelName, accessToken);

        } else if (Msg.globalCallBack != null) {
            JSONObject stringAgoraMap = new JSONObject();
            stringAgoraMap.put("status", 203);
            stringAgoraMap.put("msg", "通话录音或本地录音权限设置拒绝");
            Msg.globalCallBack.invokeAndKeepAlive(stringAgoraMap);
        }
    }

    @JSMethod
    public void changeMute(Boolean flag, JSCallback globalCallBack) {
        /**
         * 入参 flag = Boolean（true/false）
         *
         * promise返回，通知前台数据
         * status:200
         * mute：传入状态返回
         */
        // changeMute and changeSpeaker use mRtcEngine, so before startCall has created the engine
        // they answer 204. Their reply uses invoke, not invokeAndKeepAlive.
        if (answerNoCall(globalCallBack)) {
            return;
        }
        mRtcEngine.muteLocalAudioStream(flag);
        JSONObject stringAgoraMap = new JSONObject();
        stringAgoraMap.put("status", 200);
        stringAgoraMap.put("mute", flag);
        globalCallBack.invoke(stringAgoraMap);

    }

    @JSMethod
    public void changeSpeaker(Boolean flag, JSCallback globalCallBack) {
        /**
         * 入参 flag = Boolean（true/false）
         *
         * promise返回，通知前台数据
         * status:200
         * speaker:传入状态返回
         */
        if (answerNoCall(globalCallBack)) {
            return;
        }
        mRtcEngine.setEnableSpeakerphone(flag);
        JSONObject stringAgoraMap = new JSONObject();
        stringAgoraMap.put("status", 200);
        stringAgoraMap.put("speaker", flag);
        globalCallBack.invoke(stringAgoraMap);
    }

    @JSMethod
    public void closeCall(JSCallback callBack) {
        /**
         * 入参 callBack 用于接收退出结果
         * promise返回，通知前台数据
         * status:200
         */
        Msg.stopCallBack = callBack;
        // With no engine yet, the leave inside leaveChannel throws, and its catch sends 204 to
        // this callback before rethrowing.
        leaveChannel();
    }

    /**
     * Answers 204 and returns true when no startCall has created the engine yet.
     */
    private boolean answerNoCall(JSCallback callBack) {
        // leaveChannel does not clear mRtcEngine, so after a call has ended, mute and speaker
        // changes still reach the engine and reply 200.
        if (mRtcEngine != null) {
            return false;
        }
        JSONObject stringAgoraMap = new JSONObject();
        stringAgoraMap.put("status", 204);
        stringAgoraMap.put("msg", "未开始通话");
        callBack.invoke(stringAgoraMap);
        return true;
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it starts the request
     * and returns false at once, without waiting for the user's answer. The Weex context must be
     * an Activity for the cast.
     */
    public boolean checkSelfPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(mWXSDKInstance.getContext(),
                permission)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(((Activity)mWXSDKInstance.getContext()), new String[]{permission}, requestCode);
            return false;
        }
        return true;
    }

    /**
     * 初始化 {@link RtcEngine} 对象，appId 读取自 meta-data 中的 agora_appId
     * 执行这个方法的先决条件是录音权限已经激活
     */

    private void initializeAgoraEngine() {
        try {
            // GET_META_DATA is needed for metaData to be filled. If the app has no meta-data at
            // all, metaData is null and getString throws into the catch below.
            ApplicationInfo appInfo = mWXSDKInstance.getContext().getPackageManager().getApplicationInfo(mWXSDKInstance.getContext().getPackageName(), PackageManager.GET_META_DATA);
            String appId = appInfo.metaData.getString("agora_appId");
            Log.d("TAG", " appId == " + appId);
            // Created by the first start and reused by every later one.
            if (mRtcEngine == null) mRtcEngine = RtcEngine.create(mWXSDKInstance.getContext(), appId, mRtcEventHandler);
        } catch (Exception e) {
            if (Msg.globalCallBack != null) {
                JSONObject stringAgoraMap = new JSONObject();
                stringAgoraMap.put("status", 204);
                stringAgoraMap.put("Exception", "NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
                Msg.globalCallBack.invokeAndKeepAlive(stringAgoraMap);
            }
            // Rethrowing stops startCall before joinChannel, so a failed init never joins.
            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }

    private void joinChannel(String channelName, String accessToken) {
        String token = null;
        // A worked case: "" gives null, "#YOUR ACCESS TOKEN#" gives null, "abc" gives "abc", and
        // null stays null.
        if (!TextUtils.equals(accessToken, "") && !TextUtils.equals(accessToken, "#YOUR ACCESS TOKEN#"))
            token = accessToken;
        // 设置频道场景为通信
        mRtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_COMMUNICATION);
        // Success is not reported here. The 200 "joined" reply comes later from
        // onJoinChannelSuccess.
        mRtcEngine.joinChannel(token, channelName, "Extra Optional Data", 0);

    }

    private void leaveChannel() {
        /**
         * 入参空
         * promise返回，通知前台数据
         * status:200
         */
        Log.d("离开频道", "leaveChannel: ");
        try {

            // 离开频道
            mRtcEngine.leaveChannel();
            // The 200 reply is sent as soon as the engine's leaveChannel returns, not on a leave
            // event from the SDK.
            if (Msg.stopCallBack != null) {
                JSONObject stringAgoraMap = new JSONObject();
                stringAgoraMap.put("status", 200);
                Msg.stopCallBack.invokeAndKeepAlive(stringAgoraMap);
            }
        } catch (Exception e) {
            if (Msg.stopCallBack != null) {
                JSONObject stringAgoraMap = new JSONObject();
                stringAgoraMap.put("status", 204);
                stringAgoraMap.put("Exception", Log.getStackTraceString(e));
                Msg.stopCallBack.invokeAndKeepAlive(stringAgoraMap);
            }
            // Rethrows after the 204 reply, so closeCall ends with this exception.
            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }


    private final IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {
        // 其他用户离开当前频道回调
        @Override
        public void onUserOffline(final int uid, final int reason) {
            // The SDK calls these methods on its own thread. Each one posts its work so that
            // replies to JS are built on the UI thread.
            mWXSDKInstance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onRemoteUserLeft(uid, reason);
                }
            });
        }

        /**
         *  加入频道回调
         */
        @Override
        public void onJoinChannelSuccess(final String channel, final int uid, int elapsed) {
            mWXSDKInstance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JoinChannelSuccess(channel, uid);
                }
            });

        }

        // 其他用户加入当前频道回调
        @Override
        public void onUserJoined(final int uid, final int elapsed) {
            mWXSDKInstance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UserJoinedSuccess(uid, elapsed);
                }
            });

        }

        // 对方静音或取消静音回调
        @Override
        public void onUserMuteAudio(final int uid, final boolean muted) {
            // VoiceChatModel.this.mWXSDKInstance is the same instance used by the other handlers.
            VoiceChatModel.this.mWXSDKInstance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onRemoteUserVoiceMuted(uid, muted);
                }
            });
        }
    };

    private void JoinChannelSuccess(String channel, int uid) {
        Log.e("1111", "加入频道回调");
        // Each event reply is dropped silently when no global callback is stored.
        if (Msg.globalCallBack != null) {
            JSONObject stringAgoraMap = new JSONObject();
            stringAgoraMap.put("status", 200);
            stringAgoraMap.put("msg", "加入频道");
            Msg.globalCallBack.invokeAndKeepAlive(stringAgoraMap);
        }

    }

    /**
     * uid and elapsed are not put into the reply, so JS receives only the status and a message.
     */
    private void UserJoinedSuccess(int uid, int elapsed) {
        Log.e("1111", "远端用户（通信场景）/主播（直播场景）加入当前频道回调");
        if (Msg.globalCallBack != null) {
            JSONObject stringAgoraMap = new JSONObject();
            stringAgoraMap.put("status", 300);
            stringAgoraMap.put("msg", "对方加入频道");
            Msg.globalCallBack.invokeAndKeepAlive(stringAgoraMap);
        }

    }

    private void onRemoteUserLeft(int uid, int reason) {
        if (Msg.globalCallBack != null) {
            JSONObject stringAgoraMap = new JSONObject();
            stringAgoraMap.put("status", 302);
            // The reply carries uid so JS can tell which remote user left. reason is not sent.
            stringAgoraMap.put("uid", uid);
            stringAgoraMap.put("msg", "对方离开频道");
            Msg.globalCallBack.invokeAndKeepAlive(stringAgoraMap);
        }
    }

    /*
     * uid = 对方用户的userID
     *
     * */
    private void onRemoteUserVoiceMuted(int uid, boolean muted) {

        if (Msg.globalCallBack != null) {
            JSONObject stringAgoraMap = new JSONObject();
            stringAgoraMap.put("status", 301);
            stringAgoraMap.put("muted", muted);
            stringAgoraMap.put("uid", uid);
            // The muted flag picks one of two message texts. The same text is logged below.
            stringAgoraMap.put("msg", "监听对方是否静音--" + (muted ? "用户已静音音频" : "已取消音频静音"));
            Msg.globalCallBack.invokeAndKeepAlive(stringAgoraMap);
        }

        Log.e("1111", "监听对方是否静音--" + (muted ? "用户已静音音频" : "已取消音频静音"));
    }


    /**
     * 显示一个长 Toast 吐司
     */

    public final void showLongToast(final String msg) {
        // Toasts must be shown from the UI thread, so showing one is posted there even when called
        // from another thread.
        this.mWXSDKInstance.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(mWXSDKInstance.getContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

}

/*
 * Exposes a real-time audio/video engine to Weex script as a component whose host view is a
 * RelativeLayout. Script calls create first, because every other script method uses mRtcEngine,
 * which only create assigns. Engine callbacks arrive off the main thread; each one builds a map of
 * the form {"detail": params} and posts fireEvent to the main looper. The setup methods put
 * renderer SurfaceViews into the layout built by initComponentHostView. Most script methods pass
 * the engine's return code and a message back through their callback.
 */
package com.solsavik.agoravoice;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.BeautyOptions;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.HashMap;
import java.util.Map;

/**
 * Weex component that owns one engine reference and the two renderer views, local and remote,
 * inside a single RelativeLayout host.
 */
public class voideComponent extends WXComponent<RelativeLayout> {
    /**
     * Null until create succeeds; every script method except the permission check dereferences it
     * without a null check.
     */
    private RtcEngine mRtcEngine;
    private VideoCanvas mLocalVideo;
    /**
     * Holds the canvas currently rendering a remote user. setupRemoteVideo replaces it on each
     * call, and onRemoteUserLeft clears it when its uid leaves.
     */
    private VideoCanvas mRemoteVideo;
    /**
     * Host view returned by initComponentHostView and parent of both renderer views, so it must
     * exist before either setup method runs.
     */
    private RelativeLayout relativeLayout;
    private SurfaceView videoView;
    private SurfaceView remoteVideoView;
    /**
     * Request code passed to every permission request this class makes.
     */
    private static final int PERMISSION_REQ_ID = 22;
    /**
     * Whenever any one of these is missing, checkSelfPermission requests all three together.
     */
    private static final String[] REQUESTED_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    // Handle SDK Events
    @JSMethod(uiThread = true)
    public void create(JSCallback callback){
        // Result map for the script callback, filled by the success line or by the catch branch.
        Map<String,Object> map = new HashMap<String,Object>();
        try {
            // Reads the app id from the application's manifest meta-data. If the manifest has no
            // meta-data block, metaData is null, the call throws, and the catch branch reports
            // code -1.
            ApplicationInfo appInfo = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
            String  appId= appInfo.metaData.getString("agora_appId");
            // Logs only whether the id is present, never its value.
            Log.d("appId", appId != null ? "set" : "null");
            // Any exception thrown while creating the engine, including one from an invalid id, is
            // caught below rather than reaching the script.
            mRtcEngine = RtcEngine.create(getContext(), appId, new IRtcEngineEventHandler() {

                // Reports the channel name and the uid the engine assigned. This event, not the
                // return code of joinChannel, confirms that the join took place.
                @Override
                public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
                    Map<String,Object> params = new HashMap<String,Object>();
                    params.put("channelName",channel);
                    params.put("uid",uid);
                    Map<String,Object> map=new HashMap<String,Object>();
                    map.put("detail",params);
                    // fireEvent is posted to the main looper because the handler callbacks run on
                    // an engine thread. The map captured by the Runnable is built completely
                    // before posting and is never changed afterwards.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            fireEvent("onJoinChannelSuccess",map);
                        }
                    });
                }

                @Override
                public void onUserJoined(final int uid, int elapsed) {
                    Map<String,Object> params = new HashMap<String,Object>();
                    params.put("uid",uid);
                    Map<String,Object> map=new HashMap<String,Object>();
                    map.put("detail",params);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            fireEvent("onUserJoined",map);
                        }
                    });

                }

                // Passes the engine's raw state and reason integers straight through; script code
                // has to read them with the engine's own constants.
                @Override
                public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
                    Map<String,Object> params = new HashMap<String,Object>();
                    params.put("uid",uid);
                    params.put("state",state);
                    params.put("reason",reason);
                    Map<String,Object> map=new HashMap<String,Object>();
                    map.put("detail",params);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            fireEvent("onRemoteVideoStateChanged",map);
                        }
                    });
                }

                // Sends only the total duration and the user count out of the stats object.
                @Override
                public void onLeaveChannel(RtcStats stats) {
                    Map<String,Object> params = new HashMap<String,Object>();
                    params.put("totalDuration",stats.totalDuration);
                    params.put("users",stats.users);
                    Map<String,Object> map=new HashMap<String,Object>();
                    map.put("detail",params);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            fireEvent("onLeaveChannel",map);
                        }
                    });
                }

                // Both the view cleanup and the event run inside the posted Runnable, so
                // onRemoteUserLeft touches the view hierarchy on the main thread.
                @Override
                public void onUserOffline(final int uid, int reason) {
                    Map<String,Object> params = new HashMap<String,Object>();
                    params.put("uid",uid);
                    params.put("reason",reason);
                    Map<String,Object> map=new HashMap<String,Object>();
                    map.put("detail",params);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Removes the remote view before the event fires, so script code that
                            // handles onUserOffline already sees the view detached.
                            onRemoteUserLeft(uid);
                            fireEvent("onUserOffline",map);
                        }
                    });
                }

                // Carries no data beyond a constant true flag.
                @Override
                public void onTranscodingUpdated() {
                    Map<String,Object> params = new HashMap<String,Object>();
                    params.put("update",true);
                    Map<String,Object> map=new HashMap<String,Object>();
                    map.put("detail",params);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            fireEvent("onTranscodingUpdated",map);
                        }
                    });
                }

                // Sends the expiring token back so script code can request a new one.
                @Override
                public void onTokenPrivilegeWillExpire(final String token) {
                    Map<String,Object> params = new HashMap<String,Object>();
                    params.put("token",token);
                    Map<String,Object> map=new HashMap<String,Object>();
                    map.put("detail",params);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            fireEvent("onTokenPrivilegeWillExpire",map);
                        }
                    });

                }

                @Override
                public void onConnectionStateChanged(int state, int reason) {
                    Map<String,Object> params = new HashMap<String,Object>();
                    params.put("state",state);
                    params.put("reason",reason);
                    Map<String,Object> map=new HashMap<String,Object>();
                    map.put("detail",params);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            fireEvent("onConnectionStateChanged",map);
                        }
                    });
                }

                @Override
                public void onConnectionLost() {
                    Map<String,Object> params = new HashMap<String,Object>();
                    params.put("connectionLost",true);
                    Map<String,Object> map=new HashMap<String,Object>();
                    map.put("detail",params);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            fireEvent("onConnectionLost",map);
                        }
                    });

                }

                // Reduces each speaker entry to its uid; per-speaker volumes and totalVolume are
                // dropped. An empty speakers array yields an empty userIds array.
                @Override
                public void onAudioVolumeIndication(AudioVolumeInfo[] speakers,int totalVolume) {
                    Map<String,Object> params = new HashMap<String,Object>();
                    int[] userIds = new int[speakers.length];
                    for(int i = 0;i<speakers.length;i++) {
                        userIds[i] = speakers[i].uid;
                    }
                    params.put("userIds",userIds);
                    Map<String,Object> map=new HashMap<String,Object>();
                    map.put("detail",params);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            fireEvent("onAudioVolumeIndication",map);
                        }
                    });
                }

                // Forwards only the uid of the current active speaker.
                @Override
                public void onActiveSpeaker(int uid) {
                    Map<String,Object> params = new HashMap<String,Object>();
                    params.put("uid",uid);
                    Map<String,Object> map=new HashMap<String,Object>();
                    map.put("detail",params);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            fireEvent("onActiveSpeaker",map);
                        }
                    });

                }
            });
            // The success map carries only a message, while the failure branch sets code -1, a
            // failure code as the other methods send.
            map.put("message","RtcEngine create成功");
        }catch (Exception e){
            map.put("code",-1);
            map.put("message","RtcEngine create失败");
        }
        // invokeAndKeepAlive keeps the callback registered, so the same script function can be
        // called again.
        callback.invokeAndKeepAlive(map);
    }





    /**
     * Standard Weex component constructor; all state is set up later by initComponentHostView and
     * the script methods.
     */
    public voideComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    /**
     * Weex calls this to build the native view. Because && short-circuits, the first missing
     * permission triggers a request for all three and skips the remaining checks. The outcome is
     * ignored, and the layout is built whether or not permissions were granted.
     */
    @Override
    protected RelativeLayout initComponentHostView(@NonNull Context context) {
        // Permissions are checked one after another; each check requests them if missing
        if (checkSelfPermission(REQUESTED_PERMISSIONS[0], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[1], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[2], PERMISSION_REQ_ID)) {

        }

        relativeLayout= new RelativeLayout(context);
        // Sets a fixed 100 by 100 pixel size on the host layout.
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(100, 100);
        relativeLayout.setLayoutParams(relativeParams);
        return relativeLayout;
    }


    /**
     * Reports in "flag" whether all three permissions are granted. As a side effect, a missing
     * permission also opens the system request, so the flag reflects the state before the user
     * answers.
     */
    @JSMethod
    public void ischeckSelfPermission(JSCallback callback){
        Boolean flag=false;
        if (checkSelfPermission(REQUESTED_PERMISSIONS[0], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[1], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[2], PERMISSION_REQ_ID)) {
            flag=true;
        }
        Map<String,Object> map = new HashMap<String,Object>();
        map.put("flag",flag);
        callback.invokeAndKeepAlive(map);
    }
    /**
     * Returns true when this single permission is granted. Otherwise it requests the whole
     * REQUESTED_PERMISSIONS array and returns false without waiting for the user's answer.
     */
    private boolean checkSelfPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(getContext(), permission) !=
                PackageManager.PERMISSION_GRANTED) {

            // Casts the component context to Activity, so the component must be hosted directly by
            // an Activity or this cast throws.
            ActivityCompat.requestPermissions((Activity) getContext(), REQUESTED_PERMISSIONS, requestCode);
            return false;
        }

        return true;
    }


    /**
     * Enables video, then applies a 640x360 encoder profile at 15 fps with standard bitrate,
     * locked to portrait. Only the encoder call's return code is reported; the result of
     * enableVideo is discarded.
     */
    @JSMethod
    public void setVideoEncoderConfiguration(JSCallback callback) {
        // 设置视频配置
        mRtcEngine.enableVideo();
        int setVideoEncoderConfigurationCode = mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(
                VideoEncoderConfiguration.VD_640x360,
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                VideoEncoderConfiguration.STANDARD_BITRATE,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT));

        Map<String,Object> map = new HashMap<String,Object>();
        // The engine returns 0 on success and a non-zero code otherwise. Either way the code is
        // passed back unchanged, with only the message differing.
        if(setVideoEncoderConfigurationCode == 0) {
            map.put("code",setVideoEncoderConfigurationCode);
            map.put("message","setVideoEncoderConfiguration成功");
        }else {
            map.put("code",setVideoEncoderConfigurationCode);
            map.put("message","setVideoEncoderConfiguration失败");
        }
        callback.invokeAndKeepAlive(map);
    }



    /**
     * Same reply shape as the other setup methods: the engine code plus a success or failure
     * message.
     */
    @JSMethod
    public void enableVideo(JSCallback callback) {
        //开启视频
        int enableVideoCode = mRtcEngine.enableVideo();

        Map<String,Object> map = new HashMap<String,Object>();
        if(enableVideoCode == 0) {
            map.put("code",enableVideoCode);
            map.put("message","enableVideo成功");
        }else {
            map.put("code",enableVideoCode);
            map.put("message","enableVideo失败");
        }
        callback.invokeAndKeepAlive(map);
    }

    /**
     * Mirrors enableVideo for the audio module.
     */
    @JSMethod
    public void enableAudio(JSCallback callback) {
        int enableAudioCode = mRtcEngine.enableAudio();

        Map<String,Object> map = new HashMap<String,Object>();
        if(enableAudioCode == 0) {
            map.put("code",enableAudioCode);
            map.put("message","enableAudio成功");
        }else {
            map.put("code",enableAudioCode);
            map.put("message","enableAudio失败");
        }
        callback.invokeAndKeepAlive(map);
    }

    /**
     * Expects "channelName" and "uid" in paramsMap. A missing uid makes getInteger return null,
     * and unboxing it for the VideoCanvas constructor throws.
     */
    @JSMethod
    public void setupRemoteVideo(JSONObject paramsMap,JSCallback callback) {
        // Starts at 0, so if the engine call below throws, the reply reports success with code 0.
        int setupRemoteVideoCode = 0;

        // Each call creates and adds a fresh view in place of the earlier remote view.
        removeFromParent(mRemoteVideo);
        remoteVideoView = RtcEngine.CreateRendererView(getContext());
        // Media-overlay ordering places this surface relative to other SurfaceViews; the local
        // view uses setZOrderOnTop instead, which puts it above this one.
        remoteVideoView.setZOrderMediaOverlay(true);
        // Added without explicit layout parameters, unlike the local view, which gets a size and
        // placement.
        relativeLayout.addView(remoteVideoView);
        // Setup remote video to render
        mRemoteVideo = new VideoCanvas(remoteVideoView, VideoCanvas.RENDER_MODE_HIDDEN, paramsMap.getString("channelName"), paramsMap.getInteger("uid"));
        try {
            setupRemoteVideoCode = mRtcEngine.setupRemoteVideo(mRemoteVideo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String,Object> map = new HashMap<String,Object>();
        if(setupRemoteVideoCode == 0) {
            map.put("code",setupRemoteVideoCode);
            map.put("message","setupRemoteVideo成功");
        }else {
            map.put("code",setupRemoteVideoCode);
            map.put("message","setupRemoteVideo失败");
        }
        callback.invokeAndKeepAlive(map);
    }

    /**
     * Acts only when the departing uid is the one currently rendered; departures of any other uid
     * leave the view in place.
     */
    private void onRemoteUserLeft(int uid) {
        if (mRemoteVideo != null && mRemoteVideo.uid == uid) {
            removeFromParent(mRemoteVideo);
            // Detach remote view
            mRemoteVideo = null;
        }
    }

    /**
     * Detaches the canvas view from whatever parent holds it. It returns null for a null canvas or
     * an unattached view; otherwise it returns the former parent, which current callers ignore.
     */
    private ViewGroup removeFromParent(VideoCanvas canvas) {
        if (canvas != null) {
            ViewParent parent = canvas.view.getParent();
            if (parent != null) {
                ViewGroup group = (ViewGroup) parent;
                group.removeView(canvas.view);
                return group;
            }
        }
        return null;
    }

    /**
     * Builds the local preview from "channelName" and "uid" in paramsMap, the same way the remote
     * view is built. Unlike setupRemoteVideo, it adds a new view without first removing an earlier
     * one.
     */
    @JSMethod
    public void setupLocalVideo(JSONObject paramsMap,JSCallback callback) {

        videoView = RtcEngine.CreateRendererView(getContext());
        videoView.setZOrderMediaOverlay(false);
        // Z-order-on-top draws this surface above the window and above the remote surface, so the
        // preview appears as a small inset over the remote video.
        videoView.setZOrderOnTop(true);

        // A 270 by 360 pixel inset pinned to the top-right corner, with 24 px of right margin and
        // 28 px of top margin.
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(270,360);
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
        relativeParams.rightMargin=24;
        relativeParams.topMargin=28;
        videoView.setLayoutParams(relativeParams);
        relativeLayout.addView(videoView);

        // Setup local video to render your local camera preview
        mLocalVideo = new VideoCanvas(videoView, VideoCanvas.RENDER_MODE_HIDDEN, paramsMap.getString("channelName"), paramsMap.getInteger("uid"));
        int setupLocalVideoCode = mRtcEngine.setupLocalVideo(mLocalVideo);

        Map<String,Object> map = new HashMap<String,Object>();
        if(setupLocalVideoCode == 0) {
            map.put("code",setupLocalVideoCode);
            map.put("message","setupLocalVideo成功");
        }else {
            map.put("code",setupLocalVideoCode);
            map.put("message","setupLocalVideo失败");
        }
        callback.invokeAndKeepAlive(map);
    }


    @JSMethod
    public void joinChannel(JSONObject paramsMap,JSCallback callback) {
        // Takes the token, channel name and uid from paramsMap, with a fixed optional-info string.
        // A return of 0 only means the request was accepted.
        int joinChannelCode = mRtcEngine.joinChannel(paramsMap.getString("token"), paramsMap.getString("channelName"), "Extra Optional Data", paramsMap.getInteger("uid"));

        Map<String,Object> map = new HashMap<String,Object>();
        if(joinChannelCode == 0) {
            map.put("code",joinChannelCode);
            map.put("message","joinChannel成功");
        }else {
            map.put("code",joinChannelCode);
            map.put("message","joinChannel失败");
        }
        callback.invokeAndKeepAlive(map);

    }

    @JSMethod
    public void leaveChannel(JSCallback callback) {
        // The session statistics arrive later through the onLeaveChannel event, not in this reply.
        int leaveChannelCode =mRtcEngine.leaveChannel();

        Map<String,Object> map = new HashMap<String,Object>();
        if(leaveChannelCode == 0) {
            map.put("code",leaveChannelCode);
            map.put("message","leaveChannele成功");
        }else {
            map.put("code",leaveChannelCode);
            map.put("message","leaveChannel失败");
        }
        callback.invokeAndKeepAlive(map);
    }


    /**
     * Ignores the engine's return value and always answers with status 200 and the requested mute
     * flag. It uses invoke rather than invokeAndKeepAlive, so the callback fires once; a null mute
     * throws on unboxing.
     */
    @JSMethod
    public void onLocalAudioMuteClicked(Boolean mute,JSCallback callback) {
        mRtcEngine.muteLocalAudioStream(mute);
        JSONObject json_returnMessage = new JSONObject();
        json_returnMessage.put("status",200);//返回状态
        json_returnMessage.put("mute",mute);
        callback.invoke(json_returnMessage);


    }

    /**
     * When enabled, it reads "contrastLevel", "lightening", "smoothness" and "redness" from
     * beautyOptions; an absent contrastLevel throws on unboxing.
     */
    @JSMethod
    public void setBeautyEffectOptions(JSONObject beautyOptions,JSCallback callback) {
        // "enabled" false turns the effects off. When the key is absent, unboxing null throws.
        int setBeautyOptionsCode;
        if (beautyOptions.getBoolean("enabled")) {
            setBeautyOptionsCode = mRtcEngine.setBeautyEffectOptions(true, new BeautyOptions(beautyOptions.getInteger("contrastLevel"), beautyOptions.getFloat("lightening"), beautyOptions.getFloat("smoothness"), beautyOptions.getFloat("redness")));
        } else {
            // Disabling passes a default-constructed options object, so no script values are
            // needed.
            setBeautyOptionsCode = mRtcEngine.setBeautyEffectOptions(false, new BeautyOptions());
        }

        Map<String,Object> map = new HashMap<String,Object>();
        if(setBeautyOptionsCode == 0) {
            map.put("code",setBeautyOptionsCode);
            map.put("message","stopPreview成功");
        }else {
            map.put("code",setBeautyOptionsCode);
            map.put("message","stopPreview失败");
        }
        callback.invokeAndKeepAlive(map);
    }

    /**
     * Fire-and-forget: it takes no callback, and the engine's return code is discarded.
     */
    @JSMethod
    public void onSwitchCameraClicked() {
        mRtcEngine.switchCamera();
    }

    /**
     * Releases the engine through the static call and tears the component down.
     */
    @Override
    @JSMethod
    public void destroy() {
        // The static destroy releases the engine created in create; the mRtcEngine field keeps its
        // reference.
        RtcEngine.destroy();
        super.destroy();
    }

    /**
     * Lifecycle hooks only delegate to the superclass; the engine is not paused, resumed or
     * released here.
     */
    @Override
    public void onActivityResume() {
        super.onActivityResume();
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
    }
}

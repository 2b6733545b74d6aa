/*
 * Wraps the Agora RTC engine as a Weex component whose host view is a RelativeLayout that holds
 * renderer SurfaceViews. Script calls create() first to build the static engine. Its handler turns
 * each SDK callback into a page event of the same name, with the values under "detail", fired on
 * the main looper. setupLocalVideo, joinChannel and the other engine-calling JS methods then act
 * on that engine and answer through a callback carrying the SDK return code. Setting both the
 * remoteUid and channelName attributes builds a remote view and binds it to the engine, creating
 * the engine if none exists. destroy() releases the engine for every instance.
 */
package com.solsavik.agoravoice;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.HashMap;
import java.util.Map;

import static io.agora.rtc.video.VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15;
import static io.agora.rtc.video.VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT;
import static io.agora.rtc.video.VideoEncoderConfiguration.STANDARD_BITRATE;
import static io.agora.rtc.video.VideoEncoderConfiguration.VD_640x360;

public class AgoraViewMetting extends WXComponent<RelativeLayout> {

  //视频窗口
  private RelativeLayout relativeLayout;
  /**
   * Holds the renderer view created most recently. Both updateAttributes and setupLocalVideo
   * overwrite it, so after setupLocalVideo it refers to the local preview, not the remote view.
   */
  private SurfaceView videoView;

  /**
   * Static, so every instance shares one engine. Each call to create() replaces it, and an attribute
   * update carrying both keys creates it only when there is none.
   */
  public static RtcEngine mRtcEngine;

  // 用户数据
  private int remoteUid;

  // 本地视频
  private VideoCanvas mLocalVideo;

  // 远程视频
  private VideoCanvas mRemoteVideo;

  // 权限
  private static final int PERMISSION_REQ_ID = 22;
  /**
   * These are checked one at a time by index. When any single one is missing, checkSelfPermission
   * requests all three together under code 22.
   */
  private static final String[] REQUESTED_PERMISSIONS = {
    Manifest.permission.RECORD_AUDIO,
    Manifest.permission.CAMERA,
    Manifest.permission.WRITE_EXTERNAL_STORAGE
  };

  /**
   * Runs on the UI thread. Reads the app ID from this package's manifest meta-data key agora_appId
   * and creates the engine with the event handler below. The callback is kept alive, so script can
   * keep the same function for later calls.
   */
  @JSMethod(uiThread = true)
  public void create(
    JSCallback jsCallback
  ) {
    Map<String, Object> map = new HashMap<>();
    try {
      // If the package lookup or engine creation throws, control jumps to the catch before the
      // assignment, so mRtcEngine keeps whatever it held before.
      String appId = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA).metaData.getString("agora_appId");
      Log.d("appId", appId + "");
      // Every handler method follows one pattern: build a values map, wrap it under "detail", and
      // post fireEvent through a main-looper Handler. This moves the event onto the main thread
      // whatever thread the SDK calls back on.
      mRtcEngine = RtcEngine.create(getContext(), appId, new IRtcEngineEventHandler() {
        @Override
        public void onJoinChannelSuccess(String channel, final int uid, int elapsed) {
          Map<String, Object> joinChannelSuccessMap = new HashMap<>();
          joinChannelSuccessMap.put("channelName", channel);
          joinChannelSuccessMap.put("uid", uid);
          final Map<String, Object> param = new HashMap<>();
          param.put("detail", joinChannelSuccessMap);
          Handler handler = new Handler(Looper.getMainLooper());
          handler.post(new Runnable() {
            @Override
            public void run() {
              fireEvent("onJoinChannelSuccess", param);
            }
          });
        }

        @Override
        public void onUserJoined(final int uid, int elapsed) {
          Map<String, Object> onUserJoinedMap = new HashMap<>();
          onUserJoinedMap.put("uid", uid);
          final Map<String, Object> param = new HashMap<>();
          param.put("detail", onUserJoinedMap);
          Handler handler = new Handler(Looper.getMainLooper());
          handler.post(new Runnable() {
            @Override
            public void run() {
              fireEvent("onUserJoined", param);
            }
          });

        }

        /**
         * Occurs when the remote video state changes.
         *
         * @param uid The remote user ID.
         * @param state The state of the remote video.
         * @param reason The reason of the remote video state change.
         * @param elapsed Time elapsed (ms) from the local user calling the joinChannel method
         *                until the SDK triggers this callback.
         */
        @Override
        public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
          Map<String, Object> onRemoteVideoStateChangedMap = new HashMap<>();
          onRemoteVideoStateChangedMap.put("uid", uid);
          onRemoteVideoStateChangedMap.put("state", state);
          onRemoteVideoStateChangedMap.put("reason", reason);
          final Map<String, Object> param = new HashMap<>();
          param.put("detail", onRemoteVideoStateChangedMap);
          Handler handler = new Handler(Looper.getMainLooper());
          handler.post(new Runnable() {
            @Override
            public void run() {
              fireEvent("onRemoteVideoStateChanged", param);
            }
          });
        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
          Map<String, Object> onLeaveChannelMap = new HashMap<>();
          // Forwards two fields of RtcStats: the session length as totalDuration and the user
          // count as users.
          onLeaveChannelMap.put("totalDuration", stats.totalDuration);
          onLeaveChannelMap.put("users", stats.users);
          final Map<String, Object> param = new HashMap<>();
          param.put("detail", onLeaveChannelMap);
          Handler handler = new Handler(Looper.getMainLooper());
          handler.post(new Runnable() {
            @Override
            public void run() {
              fireEvent("onLeaveChannel", param);
            }
          });
        }

        @Override
        public void onUserOffline(int uid, int reason) {
          Map<String, Object> onUserOfflineMap = new HashMap<>();
          onUserOfflineMap.put("uid", uid);
          onUserOfflineMap.put("reason", reason);
          final Map<String, Object> param = new HashMap<>();
          param.put("detail", onUserOfflineMap);
          Handler handler = new Handler(Looper.getMainLooper());
          handler.post(new Runnable() {
            @Override
            public void run() {
              // Runs before the event fires, so the remote view is already detached when the page
              // hears of it. If the departed uid is not the bound remote user, the view stays.
              onRemoteUserLeft(uid);
              fireEvent("onUserOffline", param);
            }
          });
        }

        @Override
        public void onTranscodingUpdated() {
          Map<String, Object> onTranscodingUpdatedMap = new HashMap<>();
          // This callback carries no data, so a constant true is the only detail sent.
          onTranscodingUpdatedMap.put("update", true);
          final Map<String, Object> param = new HashMap<>();
          param.put("detail", onTranscodingUpdatedMap);
          Handler handler = new Handler(Looper.getMainLooper());
          handler.post(new Runnable() {
            @Override
            public void run() {
              fireEvent("onTranscodingUpdated", param);
            }
          });
        }

        @Override
        public void onTokenPrivilegeWillExpire(String token) {
          Map<String, Object> onTokenPrivilegeWillExpireMap = new HashMap<>();
          onTokenPrivilegeWillExpireMap.put("token", token);
          final Map<String, Object> param = new HashMap<>();
          param.put("detail", onTokenPrivilegeWillExpireMap);
          Handler handler = new Handler(Looper.getMainLooper());
          handler.post(new Runnable() {
            @Override
            public void run() {
              fireEvent("onTokenPrivilegeWillExpire", param);
            }
          });
        }

        @Override
        public void onConnectionStateChanged(int state, int reason) {
          Map<String, Object> onConnectionStateChangedMap = new HashMap<>();
          onConnectionStateChangedMap.put("state", state);
          onConnectionStateChangedMap.put("reason", reason);
          final Map<String, Object> param = new HashMap<>();
          param.put("detail", onConnectionStateChangedMap);
          Handler handler = new Handler(Looper.getMainLooper());
          handler.post(new Runnable() {
            @Override
            public void run() {
              fireEvent("onConnectionStateChanged", param);
            }
          });
        }

        @Override
        public void onConnectionLost() {
          Map<String, Object> onConnectionLostMap = new HashMap<>();
          onConnectionLostMap.put("connectionLost", true);
          final Map<String, Object> param = new HashMap<>();
          param.put("detail", onConnectionLostMap);
          Handler handler = new Handler(Looper.getMainLooper());
          handler.post(new Runnable() {
            @Override
            public void run() {
              fireEvent("onConnectionLost", param);
            }
          });
        }

        @Override
        public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
          Map<String, Object> onAudioVolumeIndicationMap = new HashMap<>();
          // Only the uids are forwarded; per-speaker volumes and totalVolume are dropped. For
          // example, speakers with uids 7 and 9 yield userIds [7, 9]. An empty array yields an
          // empty userIds array.
          int[] userIds = new int[speakers.length];
          for (int i = 0; i < speakers.length; i++) {
            userIds[i] = speakers[i].uid;
          }
          onAudioVolumeIndicationMap.put("userIds", userIds);
          final Map<String, Object> param = new HashMap<>();
          param.put("detail", onAudioVolumeIndicationMap);
          Handler handler = new Handler(Looper.getMainLooper());
          handler.post(new Runnable() {
            @Override
            public void run() {
              fireEvent("onAudioVolumeIndication", param);
            }
          });
        }

        @Override
        public void onActiveSpeaker(int uid) {
          Map<String, Object> onActiveSpeakerMap = new HashMap<>();
          onActiveSpeakerMap.put("uid", uid);
          final Map<String, Object> param = new HashMap<>();
          param.put("detail", onActiveSpeakerMap);
          Handler handler = new Handler(Looper.getMainLooper());
          handler.post(new Runnable() {
            @Override
            public void run() {
              fireEvent("onActiveSpeaker", param);
            }
          });
        }
      });
      // The success map carries only a message, so a missing code marks success for create().
      map.put("message", "RtcEngine create成功");
    } catch (Exception e) {
      // Only the failure map carries a code, -1, as the other methods send a failure's code.
      map.put("code", -1);
      map.put("message", "RtcEngine create失败");
    }
    jsCallback.invokeAndKeepAlive(map);
  }
  /**
   * Applies the initial attributes during construction, so a component declared with both
   * remoteUid and channelName binds its remote view right away.
   */
  public AgoraViewMetting(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
    super(instance, parent, basicComponentData);
    updateAttributes(basicComponentData.getAttrs());

  }

  @Override
  public void updateAttrs(Map<String, Object> attrs) {
    super.updateAttrs(attrs);
    updateAttributes(attrs);
  }

  /**
   * Acts only when both keys are present; otherwise nothing changes. remoteUid is parsed from its
   * string form, for example "1001" becomes 1001. A non-numeric value throws NumberFormatException
   * out of this method, because the parse sits outside the try.
   */
  private void updateAttributes(Map<String, Object> attrs) {
    if (attrs.containsKey("remoteUid") &&
      attrs.containsKey("channelName")) {
      String channelName = attrs.get("channelName").toString();
      remoteUid = Integer.parseInt(attrs.get("remoteUid").toString());
      Log.d("uid--", remoteUid + "");
      Log.d("channelName", channelName);

      // Makes sure relativeLayout exists before views are added to it. The layout is created only
      // on the first call, but each call also runs the permission checks, which may raise a
      // permission request.
      initComponentHostView(getContext());

      // 叠加视频部分
      // 创建渲染视图
      // Each update with both keys replaces the remote view of the update before it.
      removeFromParent(mRemoteVideo);
      videoView = RtcEngine.CreateRendererView(getContext());
      videoView.setZOrderMediaOverlay(false);
      // Puts the remote surface above the window's own surface, so the video is not hidden behind
      // the window content.
      videoView.setZOrderOnTop(true);
      relativeLayout.addView(videoView);

      // 设置远程视频,连接某个视频频道
      mRemoteVideo = new VideoCanvas(videoView, VideoCanvas.RENDER_MODE_HIDDEN, channelName, remoteUid);


      try {
        // The app ID is used only when no engine exists yet.
        String appId = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA).metaData.getString("agora_appId");
        // Reuses the shared engine, so the handler set in create() keeps receiving events. A new
        // engine's handler sends the user count as "romteUsers", not as "users".
        if (mRtcEngine == null) mRtcEngine = RtcEngine.create(getContext(), appId, new IRtcEngineEventHandler() {
          @Override
          public void onLeaveChannel(RtcStats stats) {
            Map<String, Object> onLeaveChannelMap = new HashMap<>();
            onLeaveChannelMap.put("romteUsers", stats.users);
            final Map<String, Object> param = new HashMap<>();
            param.put("detail", onLeaveChannelMap);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
              @Override
              public void run() {
                fireEvent("onLeaveChannel", param);
              }
            });
          }

          @Override
          public void onUserOffline(int uid, int reason) {
            Map<String, Object> onUserOfflineMap = new HashMap<>();
            onUserOfflineMap.put("uid", uid);
            onUserOfflineMap.put("reason", reason);
            final Map<String, Object> param = new HashMap<>();
            param.put("detail", onUserOfflineMap);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
              @Override
              public void run() {
                onRemoteUserLeft(uid);
                fireEvent("onUserOffline", param);
              }
            });
          }
        });

        // 调整定义
        mRtcEngine.enableVideo();
        // Fixes 640x360 at 15 fps, standard bitrate and portrait orientation, the same settings
        // the setVideoEncoderConfiguration JS method applies.
        mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(VD_640x360, FRAME_RATE_FPS_15,
          STANDARD_BITRATE, ORIENTATION_MODE_FIXED_PORTRAIT));

        // 搭建远程通话容器
        mRtcEngine.setupRemoteVideo(mRemoteVideo);
      } catch (Exception e) {
        // Failures are only logged. The view added above stays in the layout, and mRemoteVideo
        // still holds the new canvas.
        e.printStackTrace();
      }
    }
  }

  /**
   * Weex calls this to get the host view, and updateAttributes also calls it directly. Returning
   * the cached layout keeps a single RelativeLayout for each component however often it runs.
   */
  @Override
  protected RelativeLayout initComponentHostView(Context context) {
    // 这里先建父
    // 判断设备是否能打视频
    if (!checkSelfPermission(REQUESTED_PERMISSIONS[0], PERMISSION_REQ_ID)
      || !checkSelfPermission(REQUESTED_PERMISSIONS[1], PERMISSION_REQ_ID)
      || !checkSelfPermission(REQUESTED_PERMISSIONS[2], PERMISSION_REQ_ID)) {
    }
    // 判断视频容器是否存在
    if (relativeLayout == null) {
       relativeLayout = new RelativeLayout(context);
       relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(
         RelativeLayout.LayoutParams.MATCH_PARENT,
         RelativeLayout.LayoutParams.MATCH_PARENT));
     }
    return relativeLayout;
  }

  /**
   * Reports flag true only when all three permissions are granted. Because && short-circuits, the
   * first missing permission triggers the request and the later ones are not checked. Unlike
   * create(), this runs without the UI-thread flag.
   */
  @JSMethod
  public void ischeckSelfPermission( JSCallback jsCallback){
    Boolean flag = false ;
    if (checkSelfPermission(REQUESTED_PERMISSIONS[0], PERMISSION_REQ_ID)
      && checkSelfPermission(REQUESTED_PERMISSIONS[1], PERMISSION_REQ_ID)
      && checkSelfPermission(REQUESTED_PERMISSIONS[2], PERMISSION_REQ_ID))
      flag = true;
    Map<String,Object> param = new HashMap<>();
    param.put("flag",flag);
    jsCallback.invokeAndKeepAlive(param);
  }

  /**
   * Returns true when the permission is granted. Otherwise it asks for all three permissions at
   * once under the given code, so the answer goes to the host Activity's
   * onRequestPermissionsResult. The context is cast to Activity, so the component must run in an
   * Activity context.
   */
  private boolean checkSelfPermission(String permission, int requestCode) {
    if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions((Activity) getContext(), REQUESTED_PERMISSIONS, requestCode);
      return false;
    }
    return true;
  }

  /**
   * Turns video on, then applies the fixed encoder settings. Only the encoder call's return code
   * is reported, 0 meaning success; the enableVideo result is not checked.
   */
  @JSMethod
  public void setVideoEncoderConfiguration(JSCallback jsCallback) {
    mRtcEngine.enableVideo();
    int code = mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(VD_640x360, FRAME_RATE_FPS_15,
      STANDARD_BITRATE, ORIENTATION_MODE_FIXED_PORTRAIT));
    Map<String, Object> map = new HashMap<>();
    if (code == 0) {
      map.put("code", code);
      map.put("message", "setVideoEncoderConfiguration成功");
    } else {
      map.put("code", code);
      map.put("message", "setVideoEncoderConfiguration失败");
    }
    jsCallback.invokeAndKeepAlive(map);
  }

  @JSMethod
  public void enableVideo(JSCallback jsCallback) {
    int code = mRtcEngine.enableVideo();
    Map<String, Object> map = new HashMap<>();
    // Both branches store the SDK code; only the message text tells them apart.
    if (code == 0) {
      map.put("code", code);
      map.put("message", "enableVideo成功");
    } else {
      map.put("code", code);
      map.put("message", "enableVideo失败");
    }
    jsCallback.invokeAndKeepAlive(map);
  }

  @JSMethod
  public void enableAudio(JSCallback jsCallback ){
    int code = mRtcEngine.enableAudio();
    Map<String, Object> map = new HashMap<>();
    // As in enableVideo, the raw return code is passed to script in both branches.
    if (code == 0) {
      map.put("code", code);
      map.put("message", "enableAudio成功");
    } else {
      map.put("code", code);
      map.put("message", "enableAudio失败");
    }
    jsCallback.invokeAndKeepAlive(map);
  }

  /**
   * Removes the remote view only if it shows the departed uid. For example, when the bound
   * remoteUid is 1001, an offline event for 1002 leaves the view in place. Setting mRemoteVideo to
   * null makes the next removal a no-op.
   */
  private void onRemoteUserLeft(int uid) {
    if (mRemoteVideo != null && mRemoteVideo.uid == uid) {
      removeFromParent(mRemoteVideo);
      mRemoteVideo = null; // Clean up the cached remote video.
    }

  }
  /**
   * Detaches the canvas's view from the ViewGroup that holds it and returns that group. Returns
   * null when the canvas is null or its view is not attached.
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
   * Reads channelName and uid from config and adds a full-size local preview to the layout. A
   * later attribute update removes only the remote view, so this preview stays in the layout.
   */
  @JSMethod
  public void setupLocalVideo(JSONObject config, JSCallback jsCallback) {
    // 本地视频预览
    videoView = RtcEngine.CreateRendererView(getContext());
    videoView.setZOrderMediaOverlay(true);
    relativeLayout.addView(videoView, new RelativeLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // 加载本地视频
    mLocalVideo = new VideoCanvas(videoView, VideoCanvas.RENDER_MODE_HIDDEN,
      config.getString("channelName"), config.getInteger("uid"));
    // Only the setupLocalVideo code is reported; startPreview's result is not checked.
    int code = mRtcEngine.setupLocalVideo(mLocalVideo);
    // 启动预览
    mRtcEngine.startPreview();
    Map<String, Object> map = new HashMap<>();
    if (code == 0) {
      map.put("code", code);
      map.put("message", "setupLocalVideo成功");
    } else {
      map.put("code", code);
      map.put("message", "setupLocalVideo失败");
    }
    jsCallback.invokeAndKeepAlive(map);
  }

  @JSMethod
  public void joinChannel(JSONObject config, JSCallback jsCallback) {
    // The token argument is an empty string. A return of 0 means the request was accepted; the
    // actual join is reported later through the onJoinChannelSuccess event.
    int code = mRtcEngine.joinChannel("", config.getString("channelName"),
      "Extra Optional Data", config.getInteger("uid"));

    Map<String, Object> map = new HashMap<>();
    if (code == 0) {
      map.put("code", code);
      map.put("message", "joinChannel成功");
    } else {
      map.put("code", code);
      map.put("message", "joinChannel失败");
    }
    jsCallback.invokeAndKeepAlive(map);
  }


  @JSMethod
  public void leaveChannel(JSCallback jsCallback) {
    // 退出频道
    int code = mRtcEngine.leaveChannel();
    Map<String, Object> map = new HashMap<>();
    if (code == 0) {
      map.put("code", code);
      map.put("message", "leaveChannele成功");
    } else {
      map.put("code", code);
      map.put("message", "leaveChannel失败");
    }
    jsCallback.invokeAndKeepAlive(map);
  }

  @JSMethod
  public void onLocalAudioMuteClicked(Boolean muted,
                                      JSCallback jsCallback){
    // Stops or resumes sending local audio. The SDK return code is ignored, so status 200 is
    // reported either way. invoke, unlike invokeAndKeepAlive, releases the callback after this one
    // call.
    mRtcEngine.muteLocalAudioStream(muted);
    JSONObject object = new JSONObject();
    object.put("status",200);
    object.put("mute",muted);
    jsCallback.invoke(object);
  }

  @JSMethod
  public void onSwitchCameraClicked(){
    // Switches between the device's cameras; nothing is sent back to script.
    mRtcEngine.switchCamera();
  }

  /**
   * Calls the static RtcEngine.destroy, drops the shared reference and tears the component down.
   */
  @JSMethod
  @Override
  public void destroy() {
    RtcEngine.destroy();
    mRtcEngine = null;
    super.destroy();
  }

  /**
   * The activity lifecycle overrides only delegate to the base class; the engine is neither paused
   * nor released in them.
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

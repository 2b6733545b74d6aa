/*
 * Shows one remote user's video in a Weex component. When both the remoteUid and channelName
 * attributes are present, a new renderer view replaces the previous one in the host
 * RelativeLayout. It is then bound to that user through an RTC engine that this instance holds.
 * Unlike the meeting component, the engine here is an instance field with an empty event handler,
 * so no events reach the page. This class never joins a channel itself. The engine is created on
 * first need and reused by later updates.
 */
package com.solsavik.agoravoice;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.Map;

import static io.agora.rtc.video.VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15;
import static io.agora.rtc.video.VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT;
import static io.agora.rtc.video.VideoEncoderConfiguration.STANDARD_BITRATE;
import static io.agora.rtc.video.VideoEncoderConfiguration.VD_640x360;

public class AgoraViewMettingPlayer extends WXComponent< RelativeLayout > {

    private RelativeLayout relativeLayout;
    private SurfaceView videoView;

    private VideoCanvas mRemoteVideo;
    /**
     * Null until the first update that carries both keys, then kept for this instance.
     */
    private RtcEngine mRtcEngine;

    public AgoraViewMettingPlayer(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        updateAttributes( basicComponentData.getAttrs() );
    }

    @Override
    public void updateAttrs(Map<String, Object> attrs) {
        super.updateAttrs(attrs);
        updateAttributes(attrs);
    }

    /**
     * Runs only when both keys are present. remoteUid must parse as an int, for example "42"
     * becomes 42. A bad value throws out of this method, because the parse sits outside the try.
     */
    private void updateAttributes(Map<String, Object> attrs) {
        if( attrs.containsKey("remoteUid") &&
            attrs.containsKey("channelName")) {
            String channelName = attrs.get("channelName").toString();
            int uid = Integer.parseInt(attrs.get("remoteUid").toString());
            Log.d("uid--",uid + "");
            Log.d("channelName",channelName) ;

            // Creates the layout on first use, so the removeView and addView calls below always
            // have a container.
            initComponentHostView(getContext());

            // 叠加视频部分
            // 创建渲染视图
            // Every update carrying both keys replaces the view and reuses the engine.
            relativeLayout.removeView(videoView);
            videoView = RtcEngine.CreateRendererView(getContext());
            videoView.setZOrderMediaOverlay(false);
            videoView.setZOrderOnTop(true);
            relativeLayout.addView(videoView);

            // 设置远程视频,连接某个视频频道
            mRemoteVideo = new VideoCanvas(videoView, VideoCanvas.RENDER_MODE_HIDDEN, channelName,
                    uid);

            try {
                String appId = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA).metaData.getString("agora_appId");
                // The handler overrides no callbacks, so every engine event is ignored here.
                if (mRtcEngine == null) mRtcEngine = RtcEngine.create(getContext(), appId, new IRtcEngineEventHandler() {});

                // 调整定义
                mRtcEngine.enableVideo();
                mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(VD_640x360, FRAME_RATE_FPS_15,
                        STANDARD_BITRATE, ORIENTATION_MODE_FIXED_PORTRAIT));

                // 搭建远程通话容器
                mRtcEngine.setupRemoteVideo(mRemoteVideo);
            } catch (Exception e) {
                // Errors are only logged; the new view stays in the layout even when the engine is
                // never bound to it.
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the same cached layout on every call, whether Weex calls it or updateAttributes
     * does.
     */
    @Override
    protected RelativeLayout initComponentHostView(Context context) {
        // 这里先建父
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
     * Tears the component down. The engine created above is not released here.
     */
    @JSMethod
    @Override
    public void destroy() {
        super.destroy();
    }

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

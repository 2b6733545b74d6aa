/*
 * Stand-in for the Agora RTC SDK (3.x API). The real engine is native Android code that can't load
 * on the JVM, and its channels live in Agora's cloud, which is out of reach. This one keeps its
 * channels in this process: engines that join the same channel name see each other and get each
 * other's join, mute and leave events, on the calling thread. Media (camera, microphone, renderer)
 * is not rebuilt: the video calls check their arguments and do no more.
 * Return codes: 0 on success, ERR_INVALID_ARGUMENT for a bad argument, ERR_NOT_INITIALIZED once the
 * engine is destroyed, ERR_JOIN_CHANNEL_REJECTED for a join while already in a channel.
 */
package io.agora.rtc;

import android.content.Context;
import android.os.SystemClock;
import android.view.SurfaceView;

import io.agora.rtc.video.BeautyOptions;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RtcEngine {
    private static final int ERR_INVALID_ARGUMENT = -2;
    private static final int ERR_NOT_INITIALIZED = -7;
    private static final int ERR_JOIN_CHANNEL_REJECTED = -17;
    private static final int CONNECTION_STATE_CONNECTED = 3;
    private static final int CONNECTION_CHANGED_JOIN_SUCCESS = 1;
    private static final int REMOTE_VIDEO_STATE_STARTING = 1;
    private static final int REMOTE_VIDEO_STATE_REASON_REMOTE_UNMUTED = 6;
    private static final int USER_OFFLINE_QUIT = 0;

    /** The engines in each channel, by channel name. */
    private static final Map<String, List<RtcEngine>> CHANNELS = new HashMap<>();
    private static RtcEngine sLastCreated;

    private final IRtcEngineEventHandler mHandler;
    private boolean mReleased;
    private boolean mVideoEnabled;
    private String mChannel;
    private int mUid;
    private long mJoinedAt;

    private RtcEngine(IRtcEngineEventHandler handler) {
        mHandler = handler;
    }

    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        if (appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("no App ID");
        }
        sLastCreated = new RtcEngine(handler);
        return sLastCreated;
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    /** Releases the engine created last: it leaves its channel and answers every later call with an error. */
    public static void destroy() {
        if (sLastCreated != null) {
            sLastCreated.leaveChannel();
            sLastCreated.mReleased = true;
            sLastCreated = null;
        }
    }

    private int check(Object argument) {
        return mReleased ? ERR_NOT_INITIALIZED : argument == null ? ERR_INVALID_ARGUMENT : 0;
    }

    public int enableVideo() {
        int code = check(this);
        mVideoEnabled |= code == 0;
        return code;
    }

    public int enableAudio() {
        return check(this);
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        return check(config);
    }

    public int setupLocalVideo(VideoCanvas local) {
        return check(local);
    }

    public int setupRemoteVideo(VideoCanvas remote) {
        return check(remote);
    }

    public int startPreview() {
        return check(this);
    }

    public int switchCamera() {
        return check(this);
    }

    public int setBeautyEffectOptions(boolean enabled, BeautyOptions options) {
        return check(options);
    }

    public int setEnableSpeakerphone(boolean enabled) {
        return check(this);
    }

    public int setChannelProfile(int profile) {
        return check(this);
    }

    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        if (mReleased) {
            return ERR_NOT_INITIALIZED;
        }
        if (channelName == null || channelName.isEmpty()) {
            return ERR_INVALID_ARGUMENT;
        }
        if (mChannel != null) {
            return ERR_JOIN_CHANNEL_REJECTED;
        }
        List<RtcEngine> members = CHANNELS.computeIfAbsent(channelName, name -> new ArrayList<>());
        List<RtcEngine> others = new ArrayList<>(members);
        mUid = optionalUid;
        if (mUid == 0) {
            // A free uid: one above every uid in the channel.
            mUid = 1;
            for (RtcEngine other : others) {
                mUid = Math.max(mUid, other.mUid + 1);
            }
        }
        mChannel = channelName;
        mJoinedAt = SystemClock.elapsedRealtime();
        members.add(this);
        mHandler.onConnectionStateChanged(CONNECTION_STATE_CONNECTED, CONNECTION_CHANGED_JOIN_SUCCESS);
        mHandler.onJoinChannelSuccess(channelName, mUid, 0);
        for (RtcEngine other : others) {
            other.seeJoined(this);
            seeJoined(other);
        }
        return 0;
    }

    private void seeJoined(RtcEngine remote) {
        mHandler.onUserJoined(remote.mUid, 0);
        if (remote.mVideoEnabled) {
            mHandler.onRemoteVideoStateChanged(remote.mUid, REMOTE_VIDEO_STATE_STARTING,
                    REMOTE_VIDEO_STATE_REASON_REMOTE_UNMUTED, 0);
        }
    }

    private List<RtcEngine> others() {
        List<RtcEngine> others = new ArrayList<>(CHANNELS.getOrDefault(mChannel, new ArrayList<>()));
        others.remove(this);
        return others;
    }

    public int muteLocalAudioStream(boolean muted) {
        for (RtcEngine other : others()) {
            other.mHandler.onUserMuteAudio(mUid, muted);
        }
        return check(this);
    }

    public int leaveChannel() {
        if (mReleased || mChannel == null) {
            return check(this);
        }
        List<RtcEngine> others = others();
        IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
        stats.totalDuration = (int) ((SystemClock.elapsedRealtime() - mJoinedAt) / 1000);
        stats.users = others.size() + 1;
        CHANNELS.get(mChannel).remove(this);
        if (others.isEmpty()) {
            CHANNELS.remove(mChannel);
        }
        mChannel = null;
        mHandler.onLeaveChannel(stats);
        for (RtcEngine other : others) {
            other.mHandler.onUserOffline(mUid, USER_OFFLINE_QUIT);
        }
        return 0;
    }
}

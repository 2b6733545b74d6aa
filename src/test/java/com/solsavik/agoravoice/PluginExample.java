/*
 * Plays the host from start to finish in a single Robolectric test. It makes an Activity with the
 * audio, camera and storage permissions granted and a WXSDKInstance whose fireEvent prints each
 * event. It then calls the JS methods of VoiceChatModel, voideComponent, AgoraViewMetting and
 * AgoraViewMettingPlayer in the order a page would, printing every callback answer through
 * print(). The main looper is idled after each call whose answers or events are expected to be
 * posted there. Nothing is asserted; the output is meant to be read.
 */
package com.solsavik.agoravoice;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.solsavik.agoravoice.view.AgoraVideoView;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import top.jalveza.www.wxapi.WXEntryActivity;
import top.jalveza.www.wxapi.WXPayEntryActivity;

/**
 * The host's part, played here under Robolectric since the uni-app runtime is not: it makes the
 * module and the components as the host does and calls their JS methods as a page's JS would,
 * printing every answer and event. Run with: mvn -q test -Dtest=PluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    /**
     * Makes a callback that labels each answer with the caller's name; invokeAndKeepAlive prints
     * the same way, so repeated answers look just like single ones.
     */
    private static JSCallback print(final String who) {
        return new JSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(who + " <- " + data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }

    /**
     * Runs everything queued on the main looper, where WXSDKInstance.runOnUiThread posts its work;
     * without this step, posted answers and events would never print.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Overriding fireEvent is how events show up here, because the instance's own fireEvent
        // does nothing.
        WXSDKInstance instance = new WXSDKInstance(activity) {
            @Override
            public void fireEvent(String ref, String type, Map<String, Object> params) {
                System.out.println("event " + ref + "." + type + " " + params);
            }
        };

        System.out.println("== VoiceChatModel: alice and bob in channel 'room'");
        VoiceChatModel alice = new VoiceChatModel();
        // The module is given the instance directly, since no host is present to hand it one.
        alice.mWXSDKInstance = instance;
        VoiceChatModel bob = new VoiceChatModel();
        bob.mWXSDKInstance = instance;
        alice.ischeckSelfPermission(print("alice ischeckSelfPermission"));
        JSONObject call = JSONObject.parseObject("{\"channelName\":\"room\",\"accessToken\":\"\"}");
        alice.startCall(call, print("alice startCall"));
        idle();
        // The module keeps one startCall callback for the process: bob's replaces alice's.
        bob.startCall(call, print("bob startCall"));
        idle();
        alice.changeMute(true, print("alice changeMute"));
        alice.changeSpeaker(true, print("alice changeSpeaker"));
        idle();
        alice.closeCall(print("alice closeCall"));
        idle();
        // The toast is read after idling, because it is expected to be shown from the main looper.
        alice.showLongToast("call ended");
        idle();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        System.out.println("== voideComponent 'video' (uid 1) and 'guest' (uid 2) in channel 'meeting'");
        // Each voideComponent gets a ref, which becomes the first argument of its fired events,
        // plus empty attributes.
        voideComponent guest = new voideComponent(instance, null, new BasicComponentData("guest", new HashMap<>()));
        guest.createView();
        guest.create(print("guest create"));
        voideComponent video = new voideComponent(instance, null, new BasicComponentData("video", new HashMap<>()));
        video.createView();
        video.create(print("video create"));
        video.ischeckSelfPermission(print("video ischeckSelfPermission"));
        video.enableVideo(print("video enableVideo"));
        video.enableAudio(print("video enableAudio"));
        video.setVideoEncoderConfiguration(print("video setVideoEncoderConfiguration"));
        video.setBeautyEffectOptions(JSONObject.parseObject("{\"enabled\":true,\"contrastLevel\":1,"
                + "\"lightening\":0.7,\"smoothness\":0.5,\"redness\":0.1}"), print("video setBeautyEffectOptions"));
        video.setupLocalVideo(JSONObject.parseObject("{\"channelName\":\"meeting\",\"uid\":1}"), print("video setupLocalVideo"));
        // Here the token is given as JSON null, while the other joins leave it out.
        video.joinChannel(JSONObject.parseObject("{\"token\":null,\"channelName\":\"meeting\",\"uid\":1}"), print("video joinChannel"));
        idle();
        guest.joinChannel(JSONObject.parseObject("{\"channelName\":\"meeting\",\"uid\":2}"), print("guest joinChannel"));
        idle();
        // Shows guest's video, uid 2, inside video's host view; the count printed next is expected
        // to be 2, the local view plus the remote one.
        video.setupRemoteVideo(JSONObject.parseObject("{\"channelName\":\"meeting\",\"uid\":2}"), print("video setupRemoteVideo"));
        System.out.println("video host view children: " + video.getHostView().getChildCount());
        video.onLocalAudioMuteClicked(true, print("video onLocalAudioMuteClicked"));
        video.onSwitchCameraClicked();
        guest.leaveChannel(print("guest leaveChannel"));
        idle();
        // Once guest has left and the looper has idled, the remote view is expected to be gone,
        // leaving only the local one.
        System.out.println("video host view children after guest left: " + video.getHostView().getChildCount());
        video.leaveChannel(print("video leaveChannel"));
        idle();
        video.destroy();
        // Called after destroy so that the failing answer prints, with the negative code the tests
        // expect.
        video.enableVideo(print("video enableVideo after destroy"));

        System.out.println("== AgoraViewMetting 'metting' showing uid 1 of channel 'meeting'");
        Map<String, Object> attrs = new HashMap<>();
        // Attribute values are strings, so remoteUid is "1" rather than a number.
        attrs.put("remoteUid", "1");
        attrs.put("channelName", "meeting");
        AgoraViewMetting metting = new AgoraViewMetting(instance, null, new BasicComponentData("metting", attrs));
        metting.createView();
        System.out.println("metting host view children: " + metting.getHostView().getChildCount());
        metting.create(print("metting create"));
        metting.enableVideo(print("metting enableVideo"));
        metting.setupLocalVideo(JSONObject.parseObject("{\"channelName\":\"meeting\",\"uid\":3}"), print("metting setupLocalVideo"));
        metting.joinChannel(JSONObject.parseObject("{\"channelName\":\"meeting\",\"uid\":3}"), print("metting joinChannel"));
        idle();
        metting.leaveChannel(print("metting leaveChannel"));
        idle();

        System.out.println("== AgoraViewMettingPlayer 'player' showing uid 1 of channel 'meeting'");
        // The player reuses the same attribute map, which points at uid 1 of 'meeting'.
        AgoraViewMettingPlayer player = new AgoraViewMettingPlayer(instance, null, new BasicComponentData("player", attrs));
        player.createView();
        System.out.println("player host view children: " + player.getHostView().getChildCount());

        System.out.println("== AgoraVideoView");
        System.out.println("children: " + new AgoraVideoView(activity).getChildCount());

        System.out.println("== WeChat callback activities");
        // Both WeChat callback activities are started to print whether they finish at once; the
        // pay activity's result code 0 is Activity.RESULT_CANCELED.
        Activity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        System.out.println("WXEntryActivity finishing: " + entry.isFinishing());
        Activity pay = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        System.out.println("WXPayEntryActivity finishing: " + pay.isFinishing()
                + ", result (0 = unpaid): " + shadowOf(pay).getResultCode());
    }
}

/*
 * Exercises voideComponent through making it, its JS methods and its fired events. Making a
 * component asks for three permissions with request code 22 and sizes the host view 100 by 100.
 * create answers without a code, and each engine call answers with a code and a message. Events
 * are fired only once the main looper runs. Several components in one channel stand for users, so
 * the tests can check which remote view remains as users leave.
 */
package com.solsavik.agoravoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.ui.action.BasicComponentData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VoideComponentTest {
    private final Page page = new Page();
    private final Page.Answers answers = new Page.Answers();

    /**
     * Makes, lays out and creates a component in one step, sharing this test's answers, so every
     * call's answer can be read from answers.last().
     */
    private voideComponent component(String ref) {
        voideComponent component = new voideComponent(page.instance, null, new BasicComponentData(ref, new HashMap<>()));
        component.createView();
        component.create(answers);
        return component;
    }

    private static void assertAnswer(Map<String, Object> answer, int code, String message) {
        assertEquals(code, answer.get("code"));
        assertEquals(message, answer.get("message"));
    }

    @Test
    public void hostViewAsksPermissionsAndCreateForwardsEventsOnTheMainLooper() {
        // Permissions are not granted in this test, and making the component is expected to
        // request all three at once.
        voideComponent video = component("video");
        ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
        assertEquals(3, request.requestedPermissions.length);
        assertEquals(22, request.requestCode);
        RelativeLayout host = video.getHostView();
        assertEquals(100, host.getLayoutParams().width);
        assertEquals(100, host.getLayoutParams().height);
        assertEquals("RtcEngine create成功", answers.last().get("message"));
        // The create answer has a message but no code key, unlike the later engine calls.
        assertFalse(answers.last().containsKey("code"));

        video.ischeckSelfPermission(answers);
        assertEquals(false, answers.last().get("flag"));
        page.grantAll();
        video.ischeckSelfPermission(answers);
        assertEquals(true, answers.last().get("flag"));

        video.joinChannel(Page.user("events", 5), answers);
        // The join event is not fired synchronously; it appears only after the main looper idles.
        assertTrue(page.events.isEmpty());
        Page.idle();
        Map<String, Object> joined = page.event("video", "onJoinChannelSuccess");
        assertEquals("events", joined.get("channelName"));
        assertEquals(5, joined.get("uid"));
    }

    @Test
    public void engineCallsAnswerCodeAndMessage() {
        page.grantAll();
        voideComponent video = component("video");
        video.enableVideo(answers);
        assertAnswer(answers.last(), 0, "enableVideo成功");
        video.enableAudio(answers);
        assertAnswer(answers.last(), 0, "enableAudio成功");
        video.setVideoEncoderConfiguration(answers);
        assertAnswer(answers.last(), 0, "setVideoEncoderConfiguration成功");
        video.setBeautyEffectOptions(JSONObject.parseObject("{\"enabled\":true,\"contrastLevel\":1,"
                + "\"lightening\":0.7,\"smoothness\":0.5,\"redness\":0.1}"), answers);
        assertAnswer(answers.last(), 0, "stopPreview成功");
        // Clearing the answers ensures that the next check sees the disabled call's own answer.
        answers.got.clear();
        video.setBeautyEffectOptions(JSONObject.parseObject("{\"enabled\":false}"), answers);
        assertAnswer(answers.last(), 0, "stopPreview成功");

        video.onLocalAudioMuteClicked(true, answers);
        assertEquals(200, answers.last().get("status"));
        assertEquals(true, answers.last().get("mute"));
        video.onSwitchCameraClicked();
    }

    @Test
    public void videoViewsAndTheRemoteViewLeavesWithItsUser() {
        page.grantAll();
        voideComponent video = component("video");
        voideComponent guest = component("guest");
        voideComponent other = component("other");
        video.setupLocalVideo(Page.user("views", 1), answers);
        assertAnswer(answers.last(), 0, "setupLocalVideo成功");
        RelativeLayout.LayoutParams local = (RelativeLayout.LayoutParams) video.getHostView().getChildAt(0).getLayoutParams();
        // The local preview is a 270 by 360 box pinned to the host view's top right corner.
        assertEquals(270, local.width);
        assertEquals(360, local.height);
        assertEquals(RelativeLayout.TRUE, local.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
        assertEquals(RelativeLayout.TRUE, local.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);

        video.joinChannel(Page.user("views", 1), answers);
        guest.joinChannel(Page.user("views", 2), answers);
        other.joinChannel(Page.user("views", 3), answers);
        video.setupRemoteVideo(Page.user("views", 2), answers);
        assertAnswer(answers.last(), 0, "setupRemoteVideo成功");
        assertEquals(2, video.getHostView().getChildCount());
        assertTrue(video.getHostView().getChildAt(1) instanceof SurfaceView);
        // A second remote user takes the remote slot instead of adding a view, so the count stays
        // at 2 with uid 3 shown.
        video.setupRemoteVideo(Page.user("views", 3), answers);
        assertEquals(2, video.getHostView().getChildCount());

        guest.leaveChannel(answers);
        Page.idle();
        // uid 2 is no longer the one shown, so its leaving changes nothing, while uid 3 leaving
        // removes the remote view.
        assertEquals(2, video.getHostView().getChildCount());
        other.leaveChannel(answers);
        Page.idle();
        assertEquals(3, page.event("video", "onUserOffline").get("uid"));
        assertEquals(1, video.getHostView().getChildCount());
    }

    @Test
    public void joinLeaveAndDestroy() {
        page.grantAll();
        voideComponent video = component("video");
        video.joinChannel(Page.user("leave", 1), answers);
        assertAnswer(answers.last(), 0, "joinChannel成功");
        // Joining again while already in the channel answers with the failure message.
        video.joinChannel(Page.user("leave", 1), answers);
        assertEquals("joinChannel失败", answers.last().get("message"));

        // Sleeping three seconds on Robolectric's clock makes the leave event report a
        // totalDuration of 3.
        SystemClock.sleep(3000);
        video.leaveChannel(answers);
        assertAnswer(answers.last(), 0, "leaveChannele成功");
        Page.idle();
        Map<String, Object> left = page.event("video", "onLeaveChannel");
        assertEquals(3, left.get("totalDuration"));
        assertEquals(1, left.get("users"));

        video.destroy();
        // After destroy, engine calls answer with a negative code and the failure message instead
        // of throwing.
        video.enableVideo(answers);
        assertEquals("enableVideo失败", answers.last().get("message"));
        assertTrue((Integer) answers.last().get("code") < 0);
        assertNull(video.getHostView());
    }

    @Test
    public void createWithoutAppIdFails() {
        // Without agora_appId in the manifest meta-data, create answers with code -1.
        shadowOf(page.activity.getPackageManager()).getInternalMutablePackageInfo(page.activity.getPackageName())
                .applicationInfo.metaData.remove("agora_appId");
        component("video");
        assertAnswer(answers.last(), -1, "RtcEngine create失败");
    }
}

/*
 * Drives AgoraViewMetting as a host would, with all permissions granted. Attributes that hold both
 * remoteUid and channelName make a remote SurfaceView and the shared static engine, and a later
 * attribute change reuses that engine. The JS methods answer through a recording callback. A
 * voideComponent that joins and then leaves the same channel plays the remote user whose leaving
 * the metting reports.
 */
package com.solsavik.agoravoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceView;
import android.view.ViewGroup;

import com.taobao.weex.ui.action.BasicComponentData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AgoraViewMettingTest {
    private final Page page = new Page().grantAll();
    private final Page.Answers answers = new Page.Answers();

    private AgoraViewMetting metting(Map<String, Object> attrs) {
        // mRtcEngine is static, so it is cleared before each component is made; otherwise a test
        // could see an engine left by another test.
        AgoraViewMetting.mRtcEngine = null;
        AgoraViewMetting metting = new AgoraViewMetting(page.instance, null, new BasicComponentData("metting", attrs));
        metting.createView();
        return metting;
    }

    static Map<String, Object> attrs(String remoteUid, String channelName) {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("remoteUid", remoteUid);
        attrs.put("channelName", channelName);
        // values().remove(null) drops a single null-valued entry, so attrs(null, "attrs") holds
        // only channelName; the tests pass at most one null.
        attrs.values().remove(null);
        return attrs;
    }

    @Test
    public void attributesMakeARemoteViewAndAnEngineThatReportsLeaving() {
        AgoraViewMetting metting = metting(attrs("9", "attrs"));
        assertTrue(metting.getHostView().getChildAt(0) instanceof SurfaceView);
        Object first = AgoraViewMetting.mRtcEngine;
        assertNotNull(first);
        metting.updateAttrs(attrs("2", "attrs"));
        assertEquals(1, metting.getHostView().getChildCount());
        // The update keeps one child and the same engine object, so changing attributes does not
        // make a second engine.
        assertSame(first, AgoraViewMetting.mRtcEngine);

        metting.joinChannel(Page.user("attrs", 1), answers);
        voideComponent guest = new voideComponent(page.instance, null, new BasicComponentData("guest", new HashMap<>()));
        guest.createView();
        guest.create(answers);
        guest.joinChannel(Page.user("attrs", 2), answers);
        guest.leaveChannel(answers);
        // The offline and leave events are read only after the main looper is idled, which is
        // where they are expected to arrive.
        Page.idle();
        assertEquals(2, page.event("metting", "onUserOffline").get("uid"));
        // uid 2 leaving is expected to take the remote view away, which leaves the host view with
        // no children.
        assertEquals(0, metting.getHostView().getChildCount());

        metting.leaveChannel(answers);
        Page.idle();
        assertEquals(1, page.event("metting", "onLeaveChannel").get("romteUsers"));
    }

    @Test
    public void attributesMissingOneKeyMakeNothing() {
        AgoraViewMetting metting = metting(attrs(null, "attrs"));
        metting.updateAttrs(attrs("2", null));
        assertEquals(0, metting.getHostView().getChildCount());
        assertNull(AgoraViewMetting.mRtcEngine);
    }

    @Test
    public void createThenTheJsMethods() {
        // With empty attributes no engine exists yet, so create is what makes one here.
        AgoraViewMetting metting = metting(new HashMap<>());
        metting.create(answers);
        assertEquals("RtcEngine create成功", answers.last().get("message"));
        metting.updateAttrs(attrs("4", "create"));
        metting.enableVideo(answers);
        assertEquals("enableVideo成功", answers.last().get("message"));
        metting.enableAudio(answers);
        assertEquals("enableAudio成功", answers.last().get("message"));
        metting.setVideoEncoderConfiguration(answers);
        assertEquals("setVideoEncoderConfiguration成功", answers.last().get("message"));
        metting.setupLocalVideo(Page.user("create", 3), answers);
        assertEquals("setupLocalVideo成功", answers.last().get("message"));
        // Index 1 is the local view, placed after the view that the attribute update added, and it
        // fills the parent's width.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, metting.getHostView().getChildAt(1).getLayoutParams().width);
        metting.onLocalAudioMuteClicked(true, answers);
        assertEquals(200, answers.last().get("status"));
        metting.onSwitchCameraClicked();
        metting.ischeckSelfPermission(answers);
        assertEquals(true, answers.last().get("flag"));

        metting.joinChannel(Page.user("create", 3), answers);
        assertEquals("joinChannel成功", answers.last().get("message"));
        Page.idle();
        assertEquals(3, page.event("metting", "onJoinChannelSuccess").get("uid"));
        metting.leaveChannel(answers);
        Page.idle();
        assertEquals(1, page.event("metting", "onLeaveChannel").get("users"));

        metting.destroy();
        // destroy clears the shared static engine as well as the host view.
        assertNull(AgoraViewMetting.mRtcEngine);
        assertNull(metting.getHostView());
    }

    @Test
    public void createWithoutAppIdFails() {
        // Removing agora_appId from the package's manifest meta-data makes create answer with code
        // -1.
        shadowOf(page.activity.getPackageManager()).getInternalMutablePackageInfo(page.activity.getPackageName())
                .applicationInfo.metaData.remove("agora_appId");
        metting(new HashMap<>()).create(answers);
        assertEquals(-1, answers.last().get("code"));
        assertEquals("RtcEngine create失败", answers.last().get("message"));
    }
}

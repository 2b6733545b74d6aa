/*
 * Checks that an AgoraViewMettingPlayer built from remoteUid and channelName attributes shows one
 * SurfaceView without setting the shared static AgoraViewMetting.mRtcEngine. It also checks that
 * the player keeps one child when the attributes change, drops its host view on destroy, and shows
 * nothing when either key is missing.
 */
package com.solsavik.agoravoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.SurfaceView;

import com.taobao.weex.ui.action.BasicComponentData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AgoraViewMettingPlayerTest {
    private final Page page = new Page().grantAll();

    private AgoraViewMettingPlayer player(Map<String, Object> attrs) {
        // The static engine is cleared first, so the later null check reflects only this player
        // and not an engine left by another test.
        AgoraViewMetting.mRtcEngine = null;
        AgoraViewMettingPlayer player = new AgoraViewMettingPlayer(page.instance, null, new BasicComponentData("player", attrs));
        player.createView();
        return player;
    }

    @Test
    public void attributesMakeAViewOnlyRemoteStreamOnItsOwnEngine() {
        AgoraViewMettingPlayer player = player(AgoraViewMettingTest.attrs("2", "player"));
        assertEquals(1, player.getHostView().getChildCount());
        assertTrue(player.getHostView().getChildAt(0) instanceof SurfaceView);
        assertNull(AgoraViewMetting.mRtcEngine);
        player.updateAttrs(AgoraViewMettingTest.attrs("3", "player"));
        assertEquals(1, player.getHostView().getChildCount());
        player.destroy();
        assertNull(player.getHostView());
    }

    @Test
    public void attributesMissingOneKeyMakeNoView() {
        assertEquals(0, player(AgoraViewMettingTest.attrs("2", null)).getHostView().getChildCount());
    }
}

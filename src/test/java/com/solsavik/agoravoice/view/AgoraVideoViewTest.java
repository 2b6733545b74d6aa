/*
 * Checks that an AgoraVideoView built from a plain application Context inflates its layout into
 * itself, leaving a single FrameLayout child.
 */
package com.solsavik.agoravoice.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgoraVideoViewTest {

    @Test
    public void inflatesItsLayoutIntoItself() {
        AgoraVideoView view = new AgoraVideoView(RuntimeEnvironment.getApplication());
        assertEquals(1, view.getChildCount());
        assertTrue(view.getChildAt(0) instanceof FrameLayout);
    }
}

/*
 * Checks the status codes that VoiceChatModel's JS methods answer. 200 means a call was done, and
 * 203 means the microphone is not granted. 204 means there is no app id or no call. 300, 301 and
 * 302 are what a second user's callback receives when someone joins, mutes or leaves. Two modules
 * in one channel stand for two users. Permissions start ungranted in each test unless grantAll is
 * called.
 */
package com.solsavik.agoravoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VoiceChatModelTest {
    private final Page page = new Page();
    /**
     * alice is built along with the test object, so each test starts with a fresh module on a
     * fresh page.
     */
    private final VoiceChatModel alice = module();

    private VoiceChatModel module() {
        VoiceChatModel module = new VoiceChatModel();
        module.mWXSDKInstance = page.instance;
        return module;
    }

    private static JSONObject call(String channelName, String accessToken) {
        JSONObject call = new JSONObject();
        call.put("channelName", channelName);
        call.put("accessToken", accessToken);
        return call;
    }

    /** Alice joins, then bob; the module's one startCall callback is bob's from then on. */
    private Page.Answers aliceAndBobIn(String channelName) {
        // The microphone must be granted first; otherwise startCall answers 203 instead of
        // joining.
        page.grantAll();
        alice.startCall(call(channelName, ""), new Page.Answers());
        Page.idle();
        Page.Answers bob = new Page.Answers();
        // bob's callback is the one the later tests read for alice's mute and leave notices, 301
        // and 302.
        module().startCall(call(channelName, "#YOUR ACCESS TOKEN#"), bob);
        Page.idle();
        return bob;
    }

    private static int status(Map<String, Object> answer) {
        return (Integer) answer.get("status");
    }

    @Test
    public void startCallJoinsAndHearsWhoJoins() {
        page.grantAll();
        Page.Answers answers = new Page.Answers();
        alice.startCall(call("start", null), answers);
        Page.idle();
        assertEquals(200, status(answers.last()));

        module().startCall(call("start", "#YOUR ACCESS TOKEN#"), answers);
        Page.idle();
        // The same answers object, now also the second call's callback, is expected to receive 300
        // once the second user has joined.
        assertEquals(300, status(answers.last()));
    }

    @Test
    public void changeMuteTellsThePeerAndChangeSpeakerAnswers() {
        Page.Answers bob = aliceAndBobIn("mute");
        Page.Answers answers = new Page.Answers();
        alice.changeMute(true, answers);
        assertEquals(200, status(answers.last()));
        assertEquals(true, answers.last().get("mute"));
        // alice's own answer arrived synchronously, but the peer's notice reaches bob only after
        // the main looper idles.
        Page.idle();
        assertEquals(301, status(bob.last()));
        assertEquals(true, bob.last().get("muted"));

        alice.changeSpeaker(false, answers);
        assertEquals(200, status(answers.last()));
        assertEquals(false, answers.last().get("speaker"));
    }

    @Test
    public void closeCallLeavesAndThePeerHearsIt() {
        Page.Answers bob = aliceAndBobIn("close");
        Page.Answers answers = new Page.Answers();
        alice.closeCall(answers);
        assertEquals(200, status(answers.last()));
        Page.idle();
        // bob's callback hears alice leave as status 302 with uid 1.
        assertEquals(302, status(bob.last()));
        assertEquals(1, bob.last().get("uid"));
    }

    @Test
    public void permissionChecksAndToast() {
        Page.Answers answers = new Page.Answers();
        alice.ischeckSelfPermission(answers);
        // With nothing granted, the check answers false and requests permissions, with
        // RECORD_AUDIO first.
        assertEquals(false, answers.last().get("flag"));
        ShadowActivity activity = shadowOf(page.activity);
        assertEquals(Manifest.permission.RECORD_AUDIO, activity.getLastRequestedPermission().requestedPermissions[0]);

        page.grantAll();
        alice.ischeckSelfPermission(answers);
        assertEquals(true, answers.last().get("flag"));

        alice.showLongToast("hello");
        Page.idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkAudioPermissionAsksForTheMicrophoneAlone() {
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        alice.checkAudioPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
        assertEquals(1, request.requestedPermissions.length);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // CAMERA is granted beforehand, and only RECORD_AUDIO is requested, with request code 22.
        assertEquals(22, request.requestCode);
    }

    @Test
    public void startCallWithoutMicrophoneAnswers203AndAsks() {
        Page.Answers answers = new Page.Answers();
        alice.startCall(call("denied", ""), answers);
        Page.idle();
        // Exactly one answer, 203, arrives even after idling, and the microphone is requested.
        assertEquals(1, answers.got.size());
        assertEquals(203, status(answers.last()));
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void startCallWithoutAppIdAnswers204() {
        page.grantAll();
        shadowOf(page.activity.getPackageManager()).getInternalMutablePackageInfo(page.activity.getPackageName())
                .applicationInfo.metaData.remove("agora_appId");
        Page.Answers answers = new Page.Answers();
        // startCall is expected to throw a RuntimeException after answering 204, so the answer is
        // checked after the throw.
        assertThrows(RuntimeException.class, () -> alice.startCall(call("noAppId", ""), answers));
        assertEquals(204, status(answers.last()));
    }

    @Test
    public void callsWithNoCallAnswer204() {
        Page.Answers answers = new Page.Answers();
        // With no call, closeCall throws after answering 204 with an Exception entry, while
        // changeMute and changeSpeaker answer 204 without throwing.
        assertThrows(RuntimeException.class, () -> alice.closeCall(answers));
        assertEquals(204, status(answers.last()));
        assertTrue(answers.last().containsKey("Exception"));
        alice.changeMute(true, answers);
        assertEquals(204, status(answers.last()));
        alice.changeSpeaker(true, answers);
        assertEquals(204, status(answers.last()));
    }
}

/*
 * A frame layout that builds its whole content at construction by inflating the video chat layout
 * resource into itself.
 */
package com.solsavik.agoravoice.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solsavik.agoravoice.R;

import io.agora.rtc.video.VideoCanvas;

public class AgoraVideoView extends FrameLayout {

    private ImageView mCallBtn;
    private ImageView mMuteBtn;
    private ImageView mSwitchCameraBtn;
    private FrameLayout mLocalContainer;
    private RelativeLayout mRemoteContainer;
    private VideoCanvas mLocalVideo;
    private VideoCanvas mRemoteVideo;
    private LoggerRecyclerView mLogView;

    public AgoraVideoView(Context context) {
        super(context);
        // The inflater is taken from the given context's system services, so the view's look
        // follows that context.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this view as the root attaches the inflated views directly as its children.
        inflater.inflate(R.layout.activity_video_chat_view, this);
    }
}

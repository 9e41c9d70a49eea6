package com.evtenia.dingdinglaoshi.ui.replay;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.OutlineInfo;
import com.evtenia.dingdinglaoshi.network.ApiUrls;

/**
 * Replay of a lesson that was recorded as a video: plays the lesson's video_url. The course
 * screens start it with the extras "lesson" (OutlineInfo) and "detail_info" (CourseDetailInfo)
 * instead of ReplayActivity when the lesson has a video URL.
 */
public class ReplayVideoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_replay_video);
        OutlineInfo lesson = (OutlineInfo) getIntent().getSerializableExtra("lesson");
        findViewById(R.id.left_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.title)).setText(lesson.getTitle());
        VideoView videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse(ApiUrls.decodeUrl(lesson.getVideo_url())));
        videoView.start();
    }
}

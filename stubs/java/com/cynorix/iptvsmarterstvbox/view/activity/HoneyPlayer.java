// Stand-in for the host's player screen: plays the Intent's VIDEO_URL in its video view (mVideoView), under a
// control row holding the crop (aspect ratio) and cast buttons.
package com.cynorix.iptvsmarterstvbox.view.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.cynorix.iptvsmarterstvbox.view.ijkplayer.widget.media.IjkVideoView;
import com.cynorix.priv8cast.R;

public class HoneyPlayer extends Activity {
    public IjkVideoView mVideoView;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_honey_player);
        mVideoView = findViewById(R.id.video_view);
        mVideoView.l0 = new IjkVideoView.Controller(findViewById(R.id.pb_loader), findViewById(R.id.seekbar));
        View crop = findViewById(R.id.ll_crop);
        crop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mVideoView.toggleAspectRatio();
            }
        });
        crop.setOnFocusChangeListener(new k(crop));
        View cast = findViewById(R.id.ll_chromecast_click);
        cast.setOnFocusChangeListener(new k(cast));
        mVideoView.setVideoPath(getIntent().getStringExtra("VIDEO_URL"));
    }

    @Override
    protected void onDestroy() {
        mVideoView.stopPlayback();
        super.onDestroy();
    }

    /** Focus listener of the control row's buttons: the focused button grows a little. */
    public class k implements View.OnFocusChangeListener {
        private final View button;

        public k(View button) {
            this.button = button;
        }

        public void onFocusChange(View v, boolean focused) {
            button.setScaleX(focused ? 1.1f : 1f);
            button.setScaleY(focused ? 1.1f : 1f);
        }
    }
}

// Stand-in for the host's video view (an ijkplayer IjkVideoView with obfuscated members: S the render view,
// p the video's own rotation, k the media player, l0 the control bar, E1 open again): opens the path in an
// IjkMediaPlayer and holds the render view.
package com.cynorix.iptvsmarterstvbox.view.ijkplayer.widget.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import com.melnofen.VodCache;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class IjkVideoView extends FrameLayout {
    public static final int RENDER_SURFACE_VIEW = 1;
    public static final int RENDER_TEXTURE_VIEW = 2;

    /** The render view: a TextureRenderView, or a SurfaceView. */
    public View S;
    /** The video's own rotation in degrees (the stand-in reads none from the file). */
    public int p;
    public IMediaPlayer k;
    public Controller l0;
    private String path;
    private boolean adjustViewBounds = true;

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setRender(RENDER_TEXTURE_VIEW);
    }

    public void setRender(int render) {
        if (S != null) removeView(S);
        S = render == RENDER_SURFACE_VIEW ? new SurfaceView(getContext()) : new TextureRenderView(getContext());
        if (S instanceof TextureRenderView && k != null) {
            ((TextureRenderView) S).setVideoSize(k.getVideoWidth(), k.getVideoHeight());
        }
        addView(S, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setVideoPath(String path) {
        this.path = path;
        E1();
    }

    /** Opens the video again from the start in a new player. */
    public void E1() {
        stopPlayback();
        IjkMediaPlayer player = new IjkMediaPlayer();
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);
        player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            public void onPrepared(IMediaPlayer mp) {
                setProgress(false);
                if (l0 != null) l0.position.setMax((int) mp.getDuration());
                mp.start();
            }
        });
        player.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
            public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
                if (S instanceof TextureRenderView) ((TextureRenderView) S).setVideoSize(width, height);
                requestLayout();
            }
        });
        player.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                setProgress(false);
                Toast.makeText(getContext(), "Can't play this video", Toast.LENGTH_LONG).show();
                return true;
            }
        });
        k = player;
        setProgress(true);
        // The data source opens here, through the app's VOD entry.
        player.setDataSource(VodCache.wrap(this, path));
        player.prepareAsync();
    }

    public void stopPlayback() {
        if (k == null) return;
        k.release();
        k = null;
        VodCache.close(this);
    }

    public boolean isPlaying() {
        return k != null && k.isPlaying();
    }

    public int getCurrentPosition() {
        return k == null ? 0 : (int) k.getCurrentPosition();
    }

    public int getDuration() {
        return k == null ? 0 : (int) k.getDuration();
    }

    public void seekTo(int ms) {
        if (k != null) k.seekTo(ms);
    }

    /** The crop button: the next aspect ratio (fit, fill, wrap, match, 16:9, 4:3). */
    public void toggleAspectRatio() {
        if (S instanceof TextureRenderView) {
            TextureRenderView render = (TextureRenderView) S;
            render.setAspectRatio((render.b.i + 1) % 6);
        }
    }

    /** As ImageView's: when on, the view's height follows the video's proportion where its size is free. */
    public void setAdjustViewBounds(boolean adjust) {
        adjustViewBounds = adjust;
        requestLayout();
    }

    public void setProgress(boolean loading) {
        if (l0 != null) l0.setProgress(loading);
    }

    public void setCurrentPositionSeekbar(int ms) {
        if (l0 != null) l0.setCurrentPositionSeekbar(ms);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = k == null ? 0 : k.getVideoWidth();
        int h = k == null ? 0 : k.getVideoHeight();
        if (adjustViewBounds && w > 0 && h > 0 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int height = MeasureSpec.getSize(widthMeasureSpec) * h / w;
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /** The control bar's loading sign and position bar. */
    public static final class Controller {
        private final ProgressBar loading;
        private final SeekBar position;

        public Controller(ProgressBar loading, SeekBar position) {
            this.loading = loading;
            this.position = position;
        }

        public void setProgress(boolean on) {
            loading.setVisibility(on ? View.VISIBLE : View.GONE);
        }

        public void setCurrentPositionSeekbar(int ms) {
            position.setProgress(ms);
        }
    }
}

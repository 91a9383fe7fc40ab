// Stand-in for the host's TextureView render view (ijkplayer's TextureRenderView, obfuscated: b is its
// MeasureHelper, whose i is the aspect ratio): turns the picture and sizes it by the aspect ratio.
package com.cynorix.iptvsmarterstvbox.view.ijkplayer.widget.media;

import android.content.Context;
import android.view.TextureView;

public class TextureRenderView extends TextureView {
    public final MeasureHelper b = new MeasureHelper();

    public TextureRenderView(Context context) {
        super(context);
    }

    public void setVideoSize(int width, int height) {
        b.videoWidth = width;
        b.videoHeight = height;
        requestLayout();
    }

    public void setVideoRotation(int degrees) {
        b.rotation = degrees;
        setRotation(degrees);
        requestLayout();
    }

    public void setAspectRatio(int aspectRatio) {
        b.i = aspectRatio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        b.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(b.width, b.height);
    }

    /** The render view's size for the video size, its turn and the aspect ratio. */
    public static final class MeasureHelper {
        public static final int AR_ASPECT_FIT_PARENT = 0;
        public static final int AR_ASPECT_FILL_PARENT = 1;
        public static final int AR_ASPECT_WRAP_CONTENT = 2;
        public static final int AR_MATCH_PARENT = 3;
        public static final int AR_16_9_FIT_PARENT = 4;
        public static final int AR_4_3_FIT_PARENT = 5;

        /** The aspect ratio, one of the AR_ values. */
        public int i;
        int videoWidth;
        int videoHeight;
        int rotation;
        int width;
        int height;

        void measure(int widthMeasureSpec, int heightMeasureSpec) {
            boolean turned = rotation % 180 != 0;
            // Turned 90° or 270°, the view is measured sideways.
            int w = MeasureSpec.getSize(turned ? heightMeasureSpec : widthMeasureSpec);
            int h = MeasureSpec.getSize(turned ? widthMeasureSpec : heightMeasureSpec);
            if (videoWidth > 0 && videoHeight > 0 && i != AR_MATCH_PARENT && w > 0 && h > 0) {
                if (i == AR_ASPECT_WRAP_CONTENT) {
                    w = Math.min(w, videoWidth);
                    h = Math.min(h, videoHeight);
                } else {
                    float ratio = i == AR_16_9_FIT_PARENT ? 16f / 9 : i == AR_4_3_FIT_PARENT ? 4f / 3
                            : (float) videoWidth / videoHeight;
                    // Fit keeps the whole picture inside the view; fill covers the view, cutting the edges.
                    boolean wider = (float) w / h > ratio;
                    if (wider == (i == AR_ASPECT_FILL_PARENT)) h = Math.round(w / ratio);
                    else w = Math.round(h * ratio);
                }
            }
            width = w;
            height = h;
        }
    }
}

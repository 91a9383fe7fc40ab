// Stand-in for ijkplayer's IjkMediaPlayer (the host's native player, which can't run here): it opens the
// data source (a file, or a loopback HTTP address whose MP4 body it saves), reads an MP4's tracks with
// isoparser, keeps the position on the clock while playing, and passes the selected video track's samples
// through the decoder it picks (a MediaCodec, or its own software path) to count the frames that come out.
// It draws no picture and plays no sound.
package tv.danmaku.ijk.media.player;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.melnofen.Decodificador;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MediaHeaderBox;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.SampleSizeBox;
import org.mp4parser.boxes.iso14496.part12.SampleTableBox;
import org.mp4parser.boxes.iso14496.part12.TimeToSampleBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.iso14496.part14.ESDescriptorBox;
import org.mp4parser.boxes.iso14496.part15.AvcConfigurationBox;
import org.mp4parser.boxes.iso14496.part15.HevcConfigurationBox;
import org.mp4parser.boxes.sampleentry.AbstractSampleEntry;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.mp4parser.tools.Path;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_PLAYER = 4;
    public static final int FFP_PROPV_DECODER_AVCODEC = 1;
    public static final int FFP_PROPV_DECODER_MEDIACODEC = 2;
    /** IjkMediaCodecInfo.RANK_LAST_CHANCE: a codec ranked lower is not used. */
    private static final int RANK_LAST_CHANCE = 600;
    private static final long TICK_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Long> options = new HashMap<>();
    /** Selected track index by track type (video, audio, timed text); -1 for none. */
    private final int[] selected = {-1, -1, -1, -1};
    /** When each frame of the last second came out of the decoder. */
    private final ArrayDeque<Long> frames = new ArrayDeque<>();
    private List<Track> tracks = new ArrayList<>();
    private String path;
    private OnPreparedListener onPrepared;
    private OnCompletionListener onCompletion;
    private OnErrorListener onError;
    private OnVideoSizeChangedListener onVideoSizeChanged;
    private File download;
    private RandomAccessFile input;
    private MediaCodec codec;
    private int nextSample;
    private long duration;
    private long position;
    private long since;
    private boolean prepared;
    private boolean playing;
    private boolean released;

    private final Runnable tick = new Runnable() {
        public void run() {
            if (!playing) return;
            long now = getCurrentPosition();
            decode(now);
            // Completion comes when the clock reaches the longest track's duration, checked once
            // per TICK_MS, so it can fire up to about 100 ms late; a source with no duration
            // (live) never completes, where the real player completes at end of stream.
            if (duration > 0 && now >= duration) {
                position = duration;
                playing = false;
                if (onCompletion != null) onCompletion.onCompletion(IjkMediaPlayer.this);
                return;
            }
            handler.postDelayed(this, TICK_MS);
        }
    };

    public void setOption(int category, String name, long value) {
        // Options are only stored, and only the player category's mediacodec is ever read (in
        // openDecoder), where the real player hands every option to its native core.
        options.put(category + ":" + name, value);
    }

    @Override
    public void setDataSource(String path) {
        this.path = path;
    }

    /** Opens and reads the source on its own thread, then reports prepared or an error on the main thread. */
    @Override
    public void prepareAsync() {
        final String source = path;
        new Thread(new Runnable() {
            public void run() {
                try {
                    final boolean http = source.startsWith("http://") || source.startsWith("https://");
                    // An HTTP source is downloaded in full before prepared is reported, where the
                    // real player starts from a streamed prefix; a non-MP4 body is not kept and
                    // plays as live.
                    final File file = http ? fetch(source) : local(source);
                    final List<Track> read = file == null ? new ArrayList<Track>() : read(file);
                    handler.post(new Runnable() {
                        public void run() {
                            if (http) download = file;
                            prepared(file, read);
                        }
                    });
                } catch (final Throwable t) {
                    handler.post(new Runnable() {
                        public void run() {
                            if (!released && onError != null) {
                                onError.onError(IjkMediaPlayer.this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
                            }
                        }
                    });
                }
            }
        }, "ijk-prepare").start();
    }

    /** The local file when it holds an MP4; null for any other stream, played as live without tracks. */
    private static File local(String source) throws IOException {
        File file = new File(source.startsWith("file:") ? Uri.parse(source).getPath() : source);
        if (!file.isFile()) throw new FileNotFoundException(source);
        try (InputStream in = new FileInputStream(file)) {
            return mp4(in.readNBytes(8)) ? file : null;
        }
    }

    /** An HTTP body that is an MP4, saved to a temporary file; null for any other stream. */
    private static File fetch(String source) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(source).openConnection();
        try (InputStream in = c.getInputStream()) {
            byte[] head = in.readNBytes(8);
            if (!mp4(head)) return null;
            File file = File.createTempFile("ijk", ".mp4");
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(head);
                in.transferTo(out);
            }
            return file;
        } finally {
            c.disconnect();
        }
    }

    private static boolean mp4(byte[] head) {
        return head.length == 8 && "ftyp".equals(new String(head, 4, 4, StandardCharsets.US_ASCII));
    }

    private static List<Track> read(File file) throws IOException {
        List<Track> list = new ArrayList<>();
        try (IsoFile iso = new IsoFile(file)) {
            MovieBox moov = iso.getMovieBox();
            if (moov != null) {
                for (TrackBox trak : moov.getBoxes(TrackBox.class)) list.add(new Track(trak));
            }
        }
        return list;
    }

    private void prepared(File file, List<Track> read) {
        if (released) {
            release();
            return;
        }
        tracks = read;
        // The first track of each type plays, as when the file is opened without a choice.
        for (int i = 0; i < read.size(); i++) {
            Track t = read.get(i);
            duration = Math.max(duration, t.durationMs);
            if (t.type != IjkTrackInfo.MEDIA_TRACK_TYPE_UNKNOWN && selected[t.type] < 0) selected[t.type] = i;
        }
        try {
            input = file == null ? null : new RandomAccessFile(file, "r");
        } catch (IOException e) {
            if (onError != null) onError.onError(this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
            return;
        }
        openDecoder();
        prepared = true;
        sizeChanged();
        if (onPrepared != null) onPrepared.onPrepared(this);
    }

    private Track video() {
        int i = selected[IjkTrackInfo.MEDIA_TRACK_TYPE_VIDEO];
        return i < 0 ? null : tracks.get(i);
    }

    private void sizeChanged() {
        if (onVideoSizeChanged != null && getVideoWidth() > 0) {
            // The sample aspect ratio is always reported as 1:1 here, where the real player
            // reports the stream's own.
            onVideoSizeChanged.onVideoSizeChanged(this, getVideoWidth(), getVideoHeight(), 1, 1);
        }
    }

    /**
     * The selected video track's decoder: a MediaCodec when the "mediacodec" option is on and the codec
     * selector names one that opens, otherwise the software path.
     */
    private void openDecoder() {
        releaseDecoder();
        Track v = video();
        if (v == null) return;
        nextSample = sampleAt(v, getCurrentPosition());
        Long mediacodec = options.get(OPT_CATEGORY_PLAYER + ":mediacodec");
        String name = v.mime == null || mediacodec == null || mediacodec == 0
                ? null : selectCodec(v.mime, v.profile, v.level);
        if (name == null) return;
        try {
            codec = MediaCodec.createByCodecName(name);
            codec.configure(MediaFormat.createVideoFormat(v.mime, v.width, v.height), null, null, 0);
            codec.start();
        } catch (Throwable t) {
            releaseDecoder();
        }
    }

    /**
     * The host's codec selector (ijkplayer's DefaultMediaCodecSelector as patched in the host): Decodificador
     * decides first (a null choice means the software decoder); otherwise the best ranked decoder for the
     * mime, if its rank reaches RANK_LAST_CHANCE.
     */
    private static String selectCodec(String mime, int profile, int level) {
        if (Decodificador.decidir(mime, profile, level)) return Decodificador.escolhido();
        String best = null;
        int bestRank = 0;
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                int rank = Decodificador.rank(info);
                if (type.equalsIgnoreCase(mime) && rank > bestRank) {
                    bestRank = rank;
                    best = info.getName();
                }
            }
        }
        return bestRank >= RANK_LAST_CHANCE ? best : null;
    }

    private void releaseDecoder() {
        if (codec != null) codec.release();
        codec = null;
        frames.clear();
    }

    private static int sampleAt(Track v, long ms) {
        int i = 0;
        while (i < v.times.length && v.times[i] < ms) i++;
        return i;
    }

    /** Passes the video samples due by this position through the decoder and counts the frames out. */
    private void decode(long upTo) {
        Track v = video();
        long now = SystemClock.uptimeMillis();
        try {
            while (v != null && nextSample < v.times.length && v.times[nextSample] <= upTo) {
                int sample = nextSample++;
                if (codec == null) {
                    frames.add(now);   // software path: each sample due is a frame shown
                    continue;
                }
                byte[] data = new byte[v.sizes[sample]];
                input.seek(v.offsets[sample]);
                input.readFully(data);
                int in = codec.dequeueInputBuffer(0);
                if (in < 0) break;
                codec.getInputBuffer(in).put(data);
                codec.queueInputBuffer(in, 0, data.length, v.times[sample] * 1000, 0);
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                for (int out; (out = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER; ) {
                    if (out < 0) continue;
                    if (info.size > 0) frames.add(now);
                    codec.releaseOutputBuffer(out, false);
                }
            }
        } catch (Exception e) {
            // a failing decoder delivers no frames
        }
    }

    private float framesPerSecond() {
        long now = SystemClock.uptimeMillis();
        while (!frames.isEmpty() && frames.peekFirst() <= now - 1000) frames.removeFirst();
        return frames.size();
    }

    /** The stand-in draws no picture, so the surface is not used. */
    public void setSurface(Surface surface) {
    }

    @Override
    public void start() {
        if (!prepared || playing) return;
        since = SystemClock.uptimeMillis();
        playing = true;
        handler.postDelayed(tick, TICK_MS);
    }

    @Override
    public void pause() {
        if (!playing) return;
        position = getCurrentPosition();
        playing = false;
        handler.removeCallbacks(tick);
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public long getCurrentPosition() {
        // Position follows the clock from start, not the decoded frames, so it advances even when
        // the decoder delivers nothing.
        long p = playing ? position + SystemClock.uptimeMillis() - since : position;
        return duration > 0 ? Math.min(p, duration) : p;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public void seekTo(long ms) {
        // The seek takes effect at once and signals nothing, where the real player seeks on its
        // native thread and then reports seek completion.
        position = Math.max(0, ms);
        since = SystemClock.uptimeMillis();
        Track v = video();
        if (v != null) nextSample = sampleAt(v, position);
        if (codec != null) codec.flush();
    }

    @Override
    public int getVideoWidth() {
        Track v = video();
        return v == null ? 0 : v.width;
    }

    @Override
    public int getVideoHeight() {
        Track v = video();
        return v == null ? 0 : v.height;
    }

    public int getVideoDecoder() {
        return video() == null ? 0 : codec != null ? FFP_PROPV_DECODER_MEDIACODEC : FFP_PROPV_DECODER_AVCODEC;
    }

    /**
     * Decode and output rates are the same count here (frames out of the decoder in the trailing
     * second), where the real player reports them separately.
     */
    public float getVideoDecodeFramesPerSecond() {
        return framesPerSecond();
    }

    public float getVideoOutputFramesPerSecond() {
        return framesPerSecond();
    }

    public IjkTrackInfo[] getTrackInfo() {
        IjkTrackInfo[] infos = new IjkTrackInfo[tracks.size()];
        for (int i = 0; i < infos.length; i++) {
            Track t = tracks.get(i);
            infos[i] = new IjkTrackInfo(t.type, t.language, t.infoInline());
        }
        return infos;
    }

    public int getSelectedTrack(int trackType) {
        return trackType > 0 && trackType < selected.length ? selected[trackType] : -1;
    }

    public void selectTrack(int track) {
        if (track < 0 || track >= tracks.size()) return;
        int type = tracks.get(track).type;
        if (type == IjkTrackInfo.MEDIA_TRACK_TYPE_UNKNOWN || selected[type] == track) return;
        // Choosing an audio or timed-text track only records it; only a video choice reopens the
        // decoder, and no audio or subtitles are ever produced.
        selected[type] = track;
        if (type == IjkTrackInfo.MEDIA_TRACK_TYPE_VIDEO && prepared) {
            openDecoder();
            sizeChanged();
        }
    }

    public void deselectTrack(int track) {
        if (track < 0 || track >= tracks.size()) return;
        int type = tracks.get(track).type;
        if (type == IjkTrackInfo.MEDIA_TRACK_TYPE_UNKNOWN || selected[type] != track) return;
        selected[type] = -1;
        if (type == IjkTrackInfo.MEDIA_TRACK_TYPE_VIDEO) openDecoder();
    }

    @Override
    public void release() {
        released = true;
        prepared = false;
        playing = false;
        handler.removeCallbacks(tick);
        releaseDecoder();
        try {
            if (input != null) input.close();
        } catch (IOException ignored) {
        }
        input = null;
        if (download != null) download.delete();
        download = null;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPrepared = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletion = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onError = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onVideoSizeChanged = listener;
    }

    /** One track of the MP4: what it is, and where and when each of its samples lies. */
    private static final class Track {
        final int type;
        final String language;
        final String codecName;
        final String mime;
        final long durationMs;
        int profile;
        int level;
        int width;
        int height;
        final long[] offsets;
        final int[] sizes;
        final long[] times;

        Track(TrackBox trak) {
            MediaHeaderBox mdhd = trak.getMediaBox().getMediaHeaderBox();
            String handler = trak.getMediaBox().getHandlerBox().getHandlerType();
            type = "vide".equals(handler) ? IjkTrackInfo.MEDIA_TRACK_TYPE_VIDEO
                    : "soun".equals(handler) ? IjkTrackInfo.MEDIA_TRACK_TYPE_AUDIO
                    : "sbtl".equals(handler) || "text".equals(handler) || "subt".equals(handler)
                    ? IjkTrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT : IjkTrackInfo.MEDIA_TRACK_TYPE_UNKNOWN;
            language = mdhd.getLanguage();
            long scale = Math.max(1, mdhd.getTimescale());
            durationMs = mdhd.getDuration() * 1000 / scale;

            SampleTableBox stbl = trak.getSampleTableBox();
            AbstractSampleEntry entry = stbl.getSampleDescriptionBox().getSampleEntry();
            if (entry instanceof VisualSampleEntry) {
                width = ((VisualSampleEntry) entry).getWidth();
                height = ((VisualSampleEntry) entry).getHeight();
            }
            AvcConfigurationBox avc = Path.getPath(entry, "avcC");
            HevcConfigurationBox hevc = Path.getPath(entry, "hvcC");
            ESDescriptorBox esds = Path.getPath(entry, "esds");
            int objectType = esds == null ? 0
                    : esds.getEsDescriptor().getDecoderConfigDescriptor().getObjectTypeIndication();
            if (avc != null) {
                profile = avc.getAvcProfileIndication();
                level = avc.getAvcLevelIndication();
            } else if (hevc != null) {
                profile = hevc.getHevcDecoderConfigurationRecord().getGeneral_profile_idc();
                level = hevc.getHevcDecoderConfigurationRecord().getGeneral_level_idc();
            }
            codecName = avc != null ? "h264" : hevc != null ? "hevc" : switch (objectType) {
                case 0x20 -> "mpeg4";
                case 0x40, 0x66, 0x67 -> "aac";
                case 0x69, 0x6B -> "mp3";
                case 0x6C -> "mjpeg";
                case 0x6D -> "png";
                default -> "tx3g".equals(entry.getType()) ? "mov_text" : entry.getType().trim();
            };
            mime = avc != null ? "video/avc" : hevc != null ? "video/hevc"
                    : objectType == 0x20 ? "video/mp4v-es" : null;

            // Sample places from the chunk offsets, samples per chunk and sizes; times from the durations.
            SampleSizeBox stsz = stbl.getSampleSizeBox();
            int count = (int) stsz.getSampleCount();
            long[] chunks = stbl.getChunkOffsetBox().getChunkOffsets();
            long[] perChunk = stbl.getSampleToChunkBox().blowup(chunks.length);
            long[] deltas = TimeToSampleBox.blowupTimeToSamples(stbl.getTimeToSampleBox().getEntries());
            offsets = new long[count];
            sizes = new int[count];
            times = new long[count];
            int s = 0;
            for (int c = 0; c < chunks.length && s < count; c++) {
                long at = chunks[c];
                for (long j = 0; j < perChunk[c] && s < count; j++, s++) {
                    sizes[s] = (int) stsz.getSampleSizeAtIndex(s);
                    offsets[s] = at;
                    at += sizes[s];
                }
            }
            long t = 0;
            for (int i = 0; i < count; i++) {
                times[i] = t * 1000 / scale;
                t += i < deltas.length ? deltas[i] : 0;
            }
        }

        /** As ijkplayer's: type and codec, then the picture size of a video or the language of the others. */
        String infoInline() {
            String kind = type == IjkTrackInfo.MEDIA_TRACK_TYPE_VIDEO ? "VIDEO"
                    : type == IjkTrackInfo.MEDIA_TRACK_TYPE_AUDIO ? "AUDIO"
                    : type == IjkTrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT ? "TIMEDTEXT" : "UNKNOWN";
            return kind + ", " + codecName + ", "
                    + (type == IjkTrackInfo.MEDIA_TRACK_TYPE_VIDEO ? width + "x" + height : language);
        }
    }
}

package com.brilelio.jjlp.trim;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.brilelio.jjlp.voice.VoicePreset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoTrimmerTest {

    /** Stands in for the MediaStore provider: rows are files in the cache dir. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { return Uri.withAppendedPath(uri, "1"); }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "out.mp4"),
                    ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void progressStaysWithinBoundsWhenSamplesStartBeforeTheInPoint() {
        Robolectric.setupContentProvider(Media.class, "media");
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 320, 240);
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/v.mp4"), video, new byte[1000]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/va.mp4"), video, new byte[1000]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/va.mp4"), audio, new byte[8192]);
        // Unshadowed getSampleTime() gives 0 for every sample, i.e. before the 1 s in-point.
        assertInBounds(progress("/v.mp4", null));
        assertInBounds(progress("/va.mp4", VoicePreset.byId("robot")));
    }

    private static List<Float> progress(String path, VoicePreset preset) {
        VideoTrimmer trimmer = new VideoTrimmer();
        List<Float> ratios = new ArrayList<>();
        trimmer.trim(RuntimeEnvironment.getApplication(), null, path, "a.mp4", 1000, 3000,
                preset, 1.0, ratio -> {
                    ratios.add(ratio);
                    // The shadow extractor's video track never reports its end, so the voice
                    // loop is cancelled at its first report.
                    if (preset != null) trimmer.cancel();
                });
        return ratios;
    }

    private static void assertInBounds(List<Float> ratios) {
        assertFalse(ratios.isEmpty());
        for (float r : ratios) assertTrue(ratios.toString(), r >= 0f && r <= 1f);
    }
}

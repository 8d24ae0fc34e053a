/*
 * Exercises the two edits the recordings list offers, trim and concat, on a TestMediaStore where
 * ShadowMediaExtractor supplies each recording's tracks, and checks VideoTrimmer's progress
 * reports directly. record() inserts a row and gives it a video track of a set size. list() hosts
 * VideoListFragment and waits for its rows. pick() opens the first row's menu and chooses an
 * action. assertPublished checks a saved row's file length. The trim test drags the range bar's
 * end handle and saves; the concat tests tick a second row in the dialog and wait for the result
 * toast.
 */
package com.brilelio.jjlp.trim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.brilelio.jjlp.MainActivity;
import com.brilelio.jjlp.R;
import com.brilelio.jjlp.TestMediaStore;
import com.brilelio.jjlp.playback.VideoListFragment;
import com.brilelio.jjlp.voice.VoicePreset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The two edits the recordings list offers, trim and concat, and the trimmer's progress. */
@RunWith(RobolectricTestRunner.class)
public class VideoTrimmerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TestMediaStore media;

    @Before
    public void setUp() {
        media = TestMediaStore.install();
    }

    /** A recording in the app's folder whose video track holds {@code bytes} bytes. */
    private Uri record(String name, int bytes) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/极简录屏");
        Uri uri = app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        // The extractor will report one video track holding these bytes for this uri; saved files
        // are later measured against these sizes.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, uri, null),
                MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[bytes]);
        return uri;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 10 ms; unlike the screenshot test's wait, a timeout fails here.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The recordings list with its rows shown. */
    private RecyclerView list(int rows) throws InterruptedException {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new VideoListFragment()).commitNow();
        RecyclerView list = host.findViewById(R.id.rv_media);
        // Waits until the expected number of rows has been bound.
        await(() -> list.getChildCount() == rows);
        return list;
    }

    /** Picks {@code action} from the first row's menu; returns the row's name. */
    private String pick(RecyclerView list, String action) {
        View row = list.getChildAt(0);
        row.findViewById(R.id.btn_more).performClick();
        // The row's menu opens as a popup whose content is a ListView of MenuItems.
        ListView items = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getCount(); i++) {
            // Clicks every item whose title matches; with no match nothing is clicked, and the
            // caller's later waits fail.
            if (action.contentEquals(((MenuItem) items.getItemAtPosition(i)).getTitle())) {
                items.performItemClick(null, i, 0);
            }
        }
        return ((TextView) row.findViewById(R.id.tv_name)).getText().toString();
    }

    private void assertPublished(String name, int bytes) {
        // Looks the row up by display name; assertTrue fails with the name if there is none, then
        // the file's length is compared with the expected bytes.
        try (Cursor c = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID}, "_display_name = ?", new String[]{name},
                null)) {
            assertTrue(name, c.moveToFirst());
            assertEquals(bytes, media.file(Uri.withAppendedPath(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, c.getString(0))).length());
        }
    }

    @Test
    public void trimFromTheListSavesANewVideo() throws Exception {
        Uri uri = record("a.mp4", 1000);
        RecyclerView list = list(1);
        pick(list, "剪辑");
        TrimActivity trim = Robolectric.buildActivity(TrimActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The player finds a 5 s video.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Calls the prepared listener directly with a player that reports 5000 ms, which gives the
        // range bar its duration.
        shadowOf((VideoView) trim.findViewById(R.id.trim_video_view))
                .getOnPreparedListener().onPrepared(MediaPlayer.create(app, uri));
        // The end handle dragged to the middle.
        View bar = trim.findViewById(R.id.trim_range_bar);
        // Pressing at the bar's right edge takes the end handle; releasing at half the width puts
        // the end near 2500 ms of the 5000 ms video.
        float end = bar.getWidth();
        float middle = end / 2;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, end, 0, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, middle, 0, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, middle, 0, 0));
        trim.findViewById(R.id.btn_trim_save).performClick();
        // Saving runs off the main thread; the activity finishes once the new file is written.
        await(trim::isFinishing);

        // The shadow track's one sample is at time 0, inside the kept range.
        assertEquals("已保存到相册：a_剪辑.mp4", ShadowToast.getTextOfLatestToast());
        assertPublished("a_剪辑.mp4", 1000);
        // After saving, the trimmer opens the main screen on its playback tab.
        assertEquals(MainActivity.TAB_PLAYBACK, shadowOf(trim).getNextStartedActivity()
                .getStringExtra(MainActivity.EXTRA_SHOW_TAB));
    }

    /** Concats the first row with the one ticked in the dialog; returns the first row's name. */
    private String concat(RecyclerView list) {
        String first = pick(list, "拼接");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Ticks the dialog's first entry, then confirms.
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return first;
    }

    @Test
    public void concatJoinsTwoRecordingsIntoANewVideo() throws Exception {
        record("a.mp4", 1000);
        record("b.mp4", 500);
        RecyclerView list = list(2);
        // The result is named after the first row, with _拼接 before the extension.
        String saved = concat(list).replace(".mp4", "_拼接.mp4");
        await(() -> ("已保存到相册：" + saved).equals(ShadowToast.getTextOfLatestToast()));

        // 1000 + 500 bytes: both video tracks are copied whole.
        assertPublished(saved, 1500);
        // The joined video shows up as a third row.
        await(() -> list.getChildCount() == 3);
    }

    @Test
    public void concatRefusesARecordingWhoseAudioDiffers() throws Exception {
        // The two audio tracks differ in sample rate and channel count, 44100 mono against 48000
        // stereo.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, record("a.mp4", 1000), null),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), new byte[100]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, record("b.mp4", 500), null),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2), new byte[100]);
        concat(list(2));
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .endsWith("」的音频格式与第一段不同，无法无损拼接"));
    }

    @Test
    public void progressStaysWithinBoundsWhenSamplesStartBeforeTheInPoint() {
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 320, 240);
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
        // /va.mp4 has video and audio, so the voice path has audio to process; /v.mp4 has video
        // only.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/v.mp4"), video, new byte[1000]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/va.mp4"), video, new byte[1000]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/va.mp4"), audio, new byte[8192]);
        // Unshadowed getSampleTime() gives 0 for every sample, i.e. before the 1 s in-point.
        assertInBounds(progress("/v.mp4", null));
        // The robot preset sends the audio through the voice effect.
        assertInBounds(progress("/va.mp4", VoicePreset.byId("robot")));
    }

    private static List<Float> progress(String path, VoicePreset preset) {
        VideoTrimmer trimmer = new VideoTrimmer();
        List<Float> ratios = new ArrayList<>();
        // Keeps 1000 ms to 3000 ms while every sample reports time 0; the ratios are read as soon
        // as trim returns, so the reports arrive during the call.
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
        // Each ratio must lie in 0..1, and on failure the whole list is printed.
        for (float r : ratios) assertTrue(ratios.toString(), r >= 0f && r <= 1f);
    }
}

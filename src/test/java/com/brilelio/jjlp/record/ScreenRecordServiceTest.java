/*
 * Drives whole recordings through the app's real ProjectionRequestActivity, ScreenRecordService
 * and capture pipeline under Robolectric. DeviceCodec plays the encoders, a Binder plays the
 * projection grant, a sine-tone AudioRecord source plays the microphone and TestMediaStore holds
 * the saved files. setUp installs these before each test. record() walks the request activity
 * through consent and countdown and then starts the service. awaitFinished polls RecordingStateBus
 * while idling the main looper, so work the finish thread posts gets run. Each test ends a
 * recording in its own way and checks the saved file, logs, toasts, notifications and prefs.
 */
package com.brilelio.jjlp.record;

import static com.brilelio.jjlp.TestViews.findByText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaCodec;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brilelio.jjlp.ErrorLogManager;
import com.brilelio.jjlp.R;
import com.brilelio.jjlp.TestMediaStore;
import com.brilelio.jjlp.floating.RecorderPanelService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A recording as the app runs it: the panel's 录制, the system consent, the countdown, the real
 * service and capture pipeline; the device's parts (projection, encoders, microphone, MediaStore)
 * are played here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenRecordServiceTest.DeviceCodec.class)
public class ScreenRecordServiceTest {

    /**
     * A device's encoders over Robolectric's pass-through ones: the screen encoder takes what the
     * virtual display draws into its input surface and ends when that input ends; and, as a
     * hardware encoder often is, each encoder is still busy at every other request for an input
     * buffer.
     */
    @Implements(MediaCodec.class)
    public static class DeviceCodec extends ShadowMediaCodec {
        /**
         * Set by the codec that creates an input surface, which is the screen encoder; tests call
         * queue on it to stand for a drawn frame. It is volatile so the test thread sees a value
         * written on another thread.
         */
        static volatile DeviceCodec screen;
        /**
         * Flips on every dequeue request, so every other request is answered as busy.
         */
        private boolean busy;

        /**
         * Returns no real surface; its only effect is to record which codec queue should target.
         */
        @Implementation protected Surface createInputSurface() {
            screen = this;
            return null;
        }

        /** The display draws a frame (size > 0) or the input ends. */
        synchronized void queue(int size, int flags) {
            int index;
            // Retries because every other dequeue answers INFO_TRY_AGAIN_LATER, and it keeps
            // looping if the pass-through codec also has no free index.
            do {
                index = native_dequeueInputBuffer(10_000);
            } while (index < 0);
            // Presentation time is in microseconds from the monotonic clock; a size of 0 with
            // END_OF_STREAM marks the end of input.
            native_queueInputBuffer(index, 0, size, System.nanoTime() / 1000, flags);
        }

        @Implementation protected void signalEndOfInputStream() {
            // Turns the service's end-of-input call into an end-of-stream buffer, so the video
            // track can drain to its end.
            queue(0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }

        /**
         * Synchronized together with queue, so callers on different threads can't race on the busy
         * toggle.
         */
        @Implementation @Override protected synchronized int native_dequeueInputBuffer(long us) {
            busy = !busy;
            // Example: the first call sets busy to true and returns INFO_TRY_AGAIN_LATER; the
            // second sets it to false and asks the pass-through codec for a real index.
            return busy ? MediaCodec.INFO_TRY_AGAIN_LATER : super.native_dequeueInputBuffer(us);
        }
    }

    /** The system's consent: a projection token that answers IMediaProjection's calls. */
    private static Intent consent() {
        Binder token = new Binder() {
            // Every transaction replies with no exception; only the listed queries also get an int
            // of 1, read as true.
            @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int f) {
                reply.writeNoException();
                // canProjectAudio, canProjectVideo, canProjectSecureVideo, isValid
                if (code == 3 || code == 4 || code == 5 || code == 13) reply.writeInt(1);
                return true;
            }
        };
        // Result data for the consent request, with the token stored under the extra key
        // MediaProjectionManager defines for the grant.
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION,
                (IBinder) token);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private TestMediaStore media;
    private ScreenRecordService service;
    /**
     * Frequency of the generated tone, where 0 gives silence; tests write it and the audio thread
     * reads it, hence volatile.
     */
    private volatile double toneHz;
    /**
     * Running count of generated samples; it sets the sine phase and lets tests wait until enough
     * audio has been read.
     */
    private volatile long toneSamples;

    @Before
    public void setUp() {
        // A fresh store for each test; the tests address the first saved video as id 1.
        media = TestMediaStore.install();
        // Reports ample free space for the app's files directory; lowSpaceStops lowers it later.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1_000_000, 1_000_000, 1_000_000);
        // Lets the panel and the saved notice add overlay windows.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The microphone and the played-back sound: a tone (silence at 0 Hz), ten times as fast
        // as it is heard.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] data, int offset, int size, boolean block) {
                // A non-blocking read gets nothing, so samples are produced only on blocking
                // reads.
                if (!block) return 0;
                // Writes 16-bit little-endian samples, low byte first; an odd trailing byte is
                // left as it was.
                for (int i = offset; i + 1 < offset + size; i += 2, toneSamples++) {
                    // Amplitude 10 000 out of the 16-bit range; with toneHz at 0 every sample is
                    // 0.
                    short s = (short) (10_000 * Math.sin(
                            2 * Math.PI * toneHz * toneSamples / AudioCapture.SAMPLE_RATE));
                    data[i] = (byte) s;
                    data[i + 1] = (byte) (s >> 8);
                }
                try {
                    // Sleeps one tenth of the buffer's real length: size / 2 bytes per sample /
                    // SAMPLE_RATE gives seconds, and × 100 instead of × 1000 gives milliseconds at
                    // ten times speed. A read worth 0.1 s of sound sleeps 10 ms.
                    Thread.sleep(size * 100L / (AudioCapture.SAMPLE_RATE * 2));
                } catch (InterruptedException e) {
                    // An interrupted sleep reports a failed read of -1 to the recorder.
                    return -1;
                }
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        // The bus is static, so this reset keeps one test's recording state out of the next.
        RecordingStateBus.setRecording(false);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * From ProjectionRequestActivity as the panel starts it: consent given, countdown run out, the
     * service started with the grant.
     */
    private void record() {
        // Builds the request activity from the intent that the panel or launch() started; on setup
        // it asks the system for consent with an activity-for-result.
        ActivityController<ProjectionRequestActivity> request = Robolectric.buildActivity(
                ProjectionRequestActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Answers that request with RESULT_OK and the Binder token, as a user's consent would.
        shadowOf(request.get()).receiveResult(
                shadowOf(request.get()).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, consent());
        idle();
        TextView number = request.get().findViewById(R.id.tv_countdown_number);
        // With no countdown set, the countdown first shows 3.
        assertEquals("3", number.getText().toString());
        // Four seconds run the three-second countdown out with room to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Uses the service intent the activity started, so the grant reaches the service by the
        // real start path.
        service = Robolectric.buildService(ScreenRecordService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        idle();
        // The request activity closes once the service has taken over.
        assertTrue(request.get().isFinishing());
    }

    private void recordFromRequest() {
        ProjectionRequestActivity.launch(app);
        record();
    }

    /** Waits for the finish thread, then runs what it posted to the main thread. */
    private void awaitFinished() throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 s; each idle runs whatever the finish thread posted
        // to the main looper.
        for (int i = 0; i < 1000 && RecordingStateBus.isRecording(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(RecordingStateBus.isRecording());
    }

    private List<View> windows() {
        // Windows added through the WindowManager, in the order they were added.
        return ((ShadowWindowManagerImpl) Shadow.extract(
                app.getSystemService(WindowManager.class))).getViews();
    }

    /** Published rows, as the gallery sees them. */
    private int publishedVideos() {
        try (Cursor c = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            return c.getCount();
        }
    }

    /** Waits for the finish; nothing was drawn, so the file is dropped and the reason logged. */
    private String discardedWithReason() throws InterruptedException {
        awaitFinished();
        // The newest log is the service's report of the discarded recording, and its detail holds
        // the stop reason.
        List<ErrorLogManager.ErrorLog> logs = new ErrorLogManager(app).getAllLogs();
        assertEquals("SERVICE", logs.get(0).tag);
        return logs.get(0).detail;
    }

    private static List<String> logTags(Context context) {
        List<String> tags = new ArrayList<>();
        for (ErrorLogManager.ErrorLog log : new ErrorLogManager(context).getAllLogs()) {
            tags.add(log.tag);
        }
        return tags;
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void panelRecordsAndSavesWhatTheScreenShows() throws Exception {
        ServiceController<RecorderPanelService> panel =
                Robolectric.buildService(RecorderPanelService.class).create().startCommand(0, 1);
        // The panel is the first window added.
        View root = windows().get(0);
        findByText(root, "录制").performClick();
        record();

        assertTrue(RecordingStateBus.isRecording());
        // The service runs with the projection type for the screen and the microphone type for
        // audio.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
                | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.getForegroundServiceType());
        // Robolectric can't capture what plays, so the recording goes on with the microphone.
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        String status = "系统声音：" + AudioSourceStatus.State.UNAVAILABLE.label + " · 麦克风：";
        assertEquals(status + AudioSourceStatus.State.CAPTURING.label,
                text(shadowOf(nm).getNotification(101)));
        // Four seconds of silence show in the notification.
        String quiet = status + AudioSourceStatus.State.QUIET.label;
        // Up to 500 rounds of 10 ms; since audio runs ten times fast, four heard seconds take
        // about 0.4 s of real time.
        for (int i = 0; i < 500 && !text(shadowOf(nm).getNotification(101)).equals(quiet); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(quiet, text(shadowOf(nm).getNotification(101)));

        // One frame is drawn, so the recording has content and is kept rather than discarded.
        DeviceCodec.screen.queue(100, 0);
        long stopAt = System.nanoTime();
        findByText(root, "停止").performClick();
        awaitFinished();
        // Both ends of stream get through: the stop doesn't wait out the 3 s join limit.
        assertTrue((System.nanoTime() - stopAt) / 1_000_000 < 3000);

        assertEquals(1, publishedVideos());
        assertEquals(1L, RecordPrefs.get(app).getLong(RecordPrefs.KEY_TOTAL_RECORDINGS, 0));
        // No tone was played, so the recording is flagged as silent under its id, and the notice
        // below says so.
        assertTrue(RecordPrefs.isSilentRecording(app, "id:1"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The saved notice opens the new file in the player.
        View notice = null;
        for (View window : windows()) {
            if (findByText(window, "录像已保存到相册（未录到声音）") != null) notice = window;
        }
        notice.performClick();
        // Clicking the notice starts the player with the new row's content uri as the "uri" extra.
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/1",
                String.valueOf(shadowOf(app).getNextStartedActivity().getParcelableExtra("uri")));
        panel.destroy();
    }

    @Test
    public void voiceEffectRecordsTheMicrophoneAtItsPitch() throws Exception {
        // The effect is set before the start, so the service picks it up for this recording.
        RecordPrefs.setVoiceEffectId(app, "loli");
        toneHz = 441;
        recordFromRequest();
        DeviceCodec.screen.queue(100, 0);
        // Waits until two seconds' worth of samples has been generated, giving over a second to
        // measure once the shifter's window has filled.
        for (int i = 0; i < 1000 && toneSamples < 2 * AudioCapture.SAMPLE_RATE; i++) {
            Thread.sleep(10);
        }
        ScreenRecordService.stop(app);
        awaitFinished();

        // The file holds the frame's bytes and the pass-through encoder's PCM; zero crossings
        // after the shifter's window has filled give the pitch.
        ShortBuffer pcm = ByteBuffer.wrap(Files.readAllBytes(media.file(Uri.withAppendedPath(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "1")).toPath()))
                .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        int first = -1, last = 0, crossings = 0;
        // Counts sign changes between neighbouring samples; first and last mark where the counted
        // stretch starts and ends.
        for (int i = 4096; i + 1 < pcm.limit(); i++) {
            if ((pcm.get(i) < 0) != (pcm.get(i + 1) < 0)) {
                if (first < 0) first = i;
                last = i;
                crossings++;
            }
        }
        // The crossings must span more than a second of samples, so the estimate rests on many
        // cycles.
        assertTrue(last - first > AudioCapture.SAMPLE_RATE);
        // The "loli" preset is 7 semitones up.
        assertEquals(441 * Math.pow(2, 7 / 12.0),
                (crossings - 1) / 2.0 * AudioCapture.SAMPLE_RATE / (last - first), 10);
    }

    @Test
    public void volumeKeyStopsAndARecordingWithNothingDrawnIsDiscarded() throws Exception {
        // With the option on, the accessibility service takes the volume keys while a recording
        // runs.
        RecordPrefs.setVolumeKeyStopEnabled(app, true);
        recordFromRequest();
        VolumeStopAccessibilityService keys =
                Robolectric.setupService(VolumeStopAccessibilityService.class);
        // onKeyEvent returns true, so the key is consumed, and the recording stops.
        assertTrue(keys.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        // Nothing was queued to the screen encoder, so the recording is discarded with reason
        // "user".
        assertEquals("user", discardedWithReason());

        assertEquals("录制失败，未能保存录像", ShadowToast.getTextOfLatestToast());
        assertEquals(0, publishedVideos());
        // The pending file for id 1 is deleted too, not just left unpublished.
        assertFalse(media.file(Uri.withAppendedPath(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "1")).exists());
        assertEquals(0L, RecordPrefs.get(app).getLong(RecordPrefs.KEY_TOTAL_RECORDINGS, 0));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void consentWithoutProjectionAnswersCanceledAndLogs() {
        // A countdown of 0 lets the service start right after consent.
        RecordPrefs.setCountdownSeconds(app, 0);
        ProjectionRequestActivity.launch(app);
        ActivityController<ProjectionRequestActivity> request = Robolectric.buildActivity(
                ProjectionRequestActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        shadowOf(request.get()).receiveResult(
                shadowOf(request.get()).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent());
        ScreenRecordService s = Robolectric.buildService(ScreenRecordService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        idle();

        assertTrue(request.get().isFinishing());
        assertFalse(RecordingStateBus.isRecording());
        assertEquals("录屏启动失败，请重试", ShadowToast.getTextOfLatestToast());
        assertEquals(0, publishedVideos());
        // The failed start leaves exactly one log, tagged SERVICE.
        assertEquals(List.of("SERVICE"), logTags(app));
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void notificationButtonStops() throws Exception {
        recordFromRequest();
        Notification n = shadowOf(service).getLastForegroundNotification();
        // The button's click only sends an intent to the service; the next line delivers it to the
        // running instance as the system would.
        n.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.btn_notif_stop)
                .performClick();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertEquals("notification", discardedWithReason());
    }

    @Test
    public void twoShakesStopButOneDoesNot() throws Exception {
        RecordPrefs.setShakeStopEnabled(app, true);
        SensorManager sm = app.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accelerometer);
        recordFromRequest();
        // Each run delivers a single accelerometer reading of 30 on the x axis.
        Runnable shake = () -> shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder
                .newBuilder().setSensor(accelerometer).setValues(new float[]{30f, 0f, 0f}).build());

        shake.run();
        // Only 100 ms after the first reading, the second counts as the same shake, so recording
        // goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        shake.run(); // the same shake, still swinging
        assertTrue(RecordingStateBus.isRecording());
        // After a further 500 ms the next reading counts as a second shake and stops the
        // recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        shake.run();
        assertEquals("shake", discardedWithReason());
    }

    @Test
    public void screenOffStops() throws Exception {
        RecordPrefs.setScreenOffStopEnabled(app, true);
        recordFromRequest();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals("screen_off", discardedWithReason());
    }

    @Test
    public void timeLimitRemindsThenAShorterLimitStopsAtOnce() throws Exception {
        RecordPrefs.setAutoStopMinutes(app, 10);
        recordFromRequest();
        // At four minutes into a 10-minute limit nothing has happened; one more minute, five
        // minutes before the limit, brings the reminder toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertTrue(RecordingStateBus.isRecording());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("约 5 分钟后自动停止录制", ShadowToast.getTextOfLatestToast());

        // Already 5 minutes in, so the new 5-minute limit ends the recording now.
        RecordPrefs.setAutoStopMinutes(app, 5);
        // The limit is checked when the pref changes, so no further looper time is needed for the
        // stop.
        assertEquals("time_limit", discardedWithReason());
    }

    @Test
    public void lowSpaceStops() throws Exception {
        recordFromRequest();
        // Free and available blocks drop to 1000; a periodic check within the next ten seconds
        // stops the recording.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1_000_000, 1_000, 1_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("low_space", discardedWithReason());
    }

    @Test
    public void killMarkerIsReportedOnceAndClearedByAFinish() throws Exception {
        recordFromRequest();
        ScreenRecordService.stop(app);
        awaitFinished();
        RecordingKillWatch.reportIfKilled(app);
        // A normal finish clears the marker, so the check adds nothing and the one SERVICE log is
        // the discard's.
        assertEquals(List.of("SERVICE"), logTags(app));

        recordFromRequest();
        // As if the process had died here and the app started again.
        RecordingKillWatch.reportIfKilled(app);
        // Starting again sets the marker; the first check reports it and the second adds no
        // further log.
        RecordingKillWatch.reportIfKilled(app);
        assertEquals(List.of("SERVICE", "SERVICE"), logTags(app));
    }
}

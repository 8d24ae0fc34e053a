package com.brilelio.jjlp.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.brilelio.jjlp.ErrorLogManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordServiceTest {

    /** Stands in for the projection pipeline, which needs a device. */
    static final class FakeCapture implements ScreenRecordService.Capture {
        boolean saves = true;
        boolean sound;

        @Override public boolean finish() {
            return saves;
        }

        @Override public boolean heardSound() {
            return sound;
        }
    }

    public static final class TestService extends ScreenRecordService {
        static FakeCapture capture;

        @Override Capture startCapture(int resultCode, Intent data, RecordingStorage storage,
                                       boolean audioGranted) {
            return capture;
        }
    }

    /** MediaStore stand-in: rows get id 7 and write to a temp file. */
    public static final class FakeMedia extends ContentProvider {
        static boolean deleted;

        @Override public boolean onCreate() {
            return true;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, 7);
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
                throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "rec.mp4"),
                    ParcelFileDescriptor.parseMode(mode));
        }

        @Override public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 1;
        }

        @Override public int delete(Uri uri, String s, String[] a) {
            deleted = true;
            return 1;
        }

        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override public String getType(Uri uri) {
            return null;
        }
    }

    private Application app;
    private final List<Integer> results = new ArrayList<>();
    private TestService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FakeMedia.class, "media");
        FakeMedia.deleted = false;
        TestService.capture = new FakeCapture();
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1_000_000, 1_000_000, 1_000_000);
    }

    @After
    public void tearDown() {
        RecordingStateBus.setRecording(false);
    }

    /** The intent ScreenRecordService.start sends, as ProjectionRequestActivity calls it. */
    private Intent startIntent() {
        ScreenRecordService.start(app, Activity.RESULT_OK, new Intent(), new ResultReceiver(null) {
            @Override protected void onReceiveResult(int code, Bundle data) {
                results.add(code);
            }
        });
        return shadowOf(app).getNextStartedService();
    }

    private TestService startRecording() {
        service = Robolectric.buildService(TestService.class, startIntent())
                .create().startCommand(0, 1).get();
        return service;
    }

    /** Waits for the finish thread, then runs what it posted to the main thread. */
    private void awaitFinished() throws InterruptedException {
        for (int i = 0; i < 1000 && RecordingStateBus.isRecording(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(RecordingStateBus.isRecording());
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
    public void startAnswersOkAndShowsStateInTheNotification() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RecordPrefs.setAudioSource(app, RecordPrefs.SOURCE_BOTH);
        TestService s = startRecording();

        assertEquals(List.of(Activity.RESULT_OK), results);
        assertTrue(RecordingStateBus.isRecording());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
                | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, s.getForegroundServiceType());
        assertEquals("系统声音：采集中 · 麦克风：采集中",
                text(shadowOf(s).getLastForegroundNotification()));

        s.onAudioStatus(false, AudioSourceStatus.State.SILENCED);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals("系统声音：" + AudioSourceStatus.State.SILENCED.label + " · 麦克风：采集中",
                text(shadowOf(nm).getNotification(101)));
    }

    @Test
    public void projectionFailureAnswersCanceledAndLogs() {
        // The real service: Robolectric hands out no MediaProjection. No audio permission either.
        ScreenRecordService s = Robolectric.buildService(ScreenRecordService.class,
                startIntent()).create().startCommand(0, 1).get();

        assertEquals(List.of(Activity.RESULT_CANCELED), results);
        assertFalse(RecordingStateBus.isRecording());
        assertTrue(FakeMedia.deleted);
        assertEquals(List.of("SERVICE", "PERMISSION"), logTags(app));
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void panelStopPublishesAndBooksASilentRecording() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        startRecording();
        ScreenRecordService.stop(app);
        awaitFinished();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ScreenRecordService.STOP_USER, service.stopReason);
        assertEquals(1L, RecordPrefs.get(app).getLong(RecordPrefs.KEY_TOTAL_RECORDINGS, 0));
        assertTrue(RecordPrefs.isSilentRecording(app, "id:7"));
        assertFalse(FakeMedia.deleted);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The saved notice opens the new file in the player.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(
                app.getSystemService(WindowManager.class))).getViews();
        ViewGroup notice = (ViewGroup) windows.get(windows.size() - 1);
        assertEquals("录像已保存到相册（未录到声音）", ((TextView) notice.getChildAt(0)).getText());
        notice.performClick();
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("content://media/external/video/media/7"),
                player.getParcelableExtra("uri"));
    }

    @Test
    public void failedFinishDiscardsTheFileAndLogs() throws Exception {
        TestService.capture.saves = false;
        TestService.capture.sound = true;
        startRecording();
        ScreenRecordService.stop(app);
        awaitFinished();

        assertTrue(FakeMedia.deleted);
        assertEquals(0L, RecordPrefs.get(app).getLong(RecordPrefs.KEY_TOTAL_RECORDINGS, 0));
        assertFalse(RecordPrefs.isSilentRecording(app, "id:7"));
        assertTrue(logTags(app).contains("SERVICE"));
    }

    @Test
    public void notificationButtonStops() throws Exception {
        startRecording();
        service.onStartCommand(new Intent(app, TestService.class)
                .setAction(ScreenRecordService.ACTION_STOP), 0, 2);
        awaitFinished();
        assertEquals(ScreenRecordService.STOP_NOTIFICATION, service.stopReason);
    }

    @Test
    public void volumeKeyStops() throws Exception {
        RecordPrefs.setVolumeKeyStopEnabled(app, true);
        startRecording();
        VolumeStopAccessibilityService keys =
                Robolectric.setupService(VolumeStopAccessibilityService.class);
        assertTrue(keys.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        awaitFinished();
        assertEquals(ScreenRecordService.STOP_USER, service.stopReason);
    }

    @Test
    public void twoShakesStopButOneDoesNot() throws Exception {
        RecordPrefs.setShakeStopEnabled(app, true);
        SensorManager sm = app.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accelerometer);
        startRecording();
        Runnable shake = () -> shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder
                .newBuilder().setSensor(accelerometer).setValues(new float[]{30f, 0f, 0f}).build());

        shake.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        shake.run(); // the same shake, still swinging
        assertTrue(RecordingStateBus.isRecording());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        shake.run();
        awaitFinished();
        assertEquals(ScreenRecordService.STOP_SHAKE, service.stopReason);
    }

    @Test
    public void screenOffStops() throws Exception {
        RecordPrefs.setScreenOffStopEnabled(app, true);
        startRecording();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        awaitFinished();
        assertEquals(ScreenRecordService.STOP_SCREEN_OFF, service.stopReason);
    }

    @Test
    public void timeLimitRemindsThenAShorterLimitStopsAtOnce() throws Exception {
        RecordPrefs.setAutoStopMinutes(app, 10);
        startRecording();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertTrue(RecordingStateBus.isRecording());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("约 5 分钟后自动停止录制", ShadowToast.getTextOfLatestToast());

        // Already 5 minutes in, so the new 5-minute limit ends the recording now.
        RecordPrefs.setAutoStopMinutes(app, 5);
        awaitFinished();
        assertEquals(ScreenRecordService.STOP_TIME_LIMIT, service.stopReason);
    }

    @Test
    public void lowSpaceStops() throws Exception {
        startRecording();
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1_000_000, 1_000, 1_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        awaitFinished();
        assertEquals(ScreenRecordService.STOP_LOW_SPACE, service.stopReason);
    }

    @Test
    public void killMarkerIsReportedOnceAndClearedByACleanFinish() throws Exception {
        RecordPrefs.setAudioSource(app, RecordPrefs.SOURCE_NONE);
        startRecording();
        ScreenRecordService.stop(app);
        awaitFinished();
        RecordingKillWatch.reportIfKilled(app);
        assertTrue(logTags(app).isEmpty());

        startRecording();
        // As if the process had died here and the app started again.
        RecordingKillWatch.reportIfKilled(app);
        RecordingKillWatch.reportIfKilled(app);
        assertEquals(List.of("SERVICE"), logTags(app));
    }
}

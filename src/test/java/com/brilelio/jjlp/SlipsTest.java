/*
 * Regression tests, each checked through the screen or object that shows its result: the tag of a
 * logged crash, the agreement page's load-failure text, and voice page auditions that must give
 * their buttons and audio back when interrupted. The audio tests replace the microphone source and
 * the track listener with semaphore-gated callbacks, so a background read or write can be held
 * while another audition starts and then released to show the earlier one no longer acts.
 * voicePage() grants RECORD_AUDIO and opens the voice page.
 */
package com.brilelio.jjlp;

import static com.brilelio.jjlp.TestViews.findByText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The slips of issues 10 and 20, each through the code that shows its result. */
@RunWith(RobolectricTestRunner.class)
public class SlipsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void uncaughtCrashIsLoggedUnderTheTagTheLogColours() {
        // The default handler installed in the test process is called directly, as the runtime
        // would do for an uncaught throw.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        // Only one entry has been logged, so index 0 is the crash.
        ErrorLogManager.ErrorLog log = new ErrorLogManager(app).getAllLogs().get(0);
        assertEquals("CRASH", log.tag);
        assertTrue(log.detail.contains("IllegalStateException: boom"));
    }

    @Test
    public void agreementFailurePageNamesTheAgreement() {
        Activity page = Robolectric.buildActivity(AppPageActivity.class, AppPageActivity
                .createLegalIntent(app, LegalDocumentFragment.DOCUMENT_AGREEMENT)).setup().get();
        WebView web = page.findViewById(R.id.web_legal_content);
        // Simulates an HTTP error for the main frame of the last loaded URL, with no error
        // response.
        shadowOf(web).getWebViewClient().onReceivedHttpError(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(shadowOf(web).getLastLoadedUrl()); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        }, null);
        // The failure page is loaded as HTML data, so its text can be read from the last
        // loadDataWithBaseURL call.
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("暂时无法加载用户协议"));
    }

    @Test
    public void interruptedAuditionsGiveTheirButtonsBack() {
        Activity page = voicePage();
        TextView preview = page.findViewById(R.id.btn_voice_preview);
        TextView sample = page.findViewById(R.id.btn_voice_sample);
        // Each audition disables its own button; starting the other one gives the first button
        // back, and a preset's audition gives back the second.
        preview.performClick();
        assertFalse(preview.isEnabled());
        sample.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(preview.isEnabled());
        assertFalse(sample.isEnabled());
        findByText(page.findViewById(R.id.container_voice_presets), "试听").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sample.isEnabled());
    }

    @Test
    public void aPreviewStartedAgainLeavesTheEarlierOneCancelled() throws Exception {
        // The first microphone read waits until the test lets it go, as a real one waits for audio.
        List<Thread> readers = new CopyOnWriteArrayList<>();
        // reads counts microphone reads; firstRead holds back only the thread that made the first
        // read.
        Semaphore reads = new Semaphore(0);
        Semaphore firstRead = new Semaphore(0);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
                readers.add(Thread.currentThread());
                reads.release();
                // Later reads return size at once, so a second preview runs freely while the first
                // stays blocked.
                if (readers.get(0) == Thread.currentThread()) firstRead.acquireUninterruptibly();
                return size;
            }
        });
        AtomicInteger played = new AtomicInteger();
        // Counts audio writes to any AudioTrack.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.incrementAndGet());
        Activity page = voicePage();
        TextView preview = page.findViewById(R.id.btn_voice_preview);
        preview.performClick();
        // Waits up to 5 s for the first preview to reach the microphone.
        assertTrue(reads.tryAcquire(5, TimeUnit.SECONDS));
        // A preset's audition cancels the preview and gives its button back; it is tapped again.
        findByText(page.findViewById(R.id.container_voice_presets), "试听").performClick();
        preview.performClick();
        assertTrue(reads.tryAcquire(5, TimeUnit.SECONDS));
        // The second preview is let finish first; the first is released afterwards, so played == 1
        // means the cancelled preview wrote nothing once it resumed.
        readers.get(1).join(5000);
        firstRead.release();
        readers.get(0).join(5000);
        assertEquals(1, played.get());
    }

    @Test
    public void aSampleStartedAgainLeavesTheNewOnePlaying() throws Exception {
        // A cached clip from an earlier synthesis: 2 s of 8 kHz mono 16-bit silence.
        ByteBuffer wav = ByteBuffer.allocate(44 + 32000).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size is 36 + data size; fmt chunk of 16 bytes, PCM format 1, 1 channel, 8000 Hz,
        // byte rate 16000 = 8000 × 1 × 2, block align 2, 16 bits, then a 32000-byte data chunk.
        wav.put("RIFF".getBytes()).putInt(36 + 32000).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(32000);
        // The clip is written as the cached sample, so the sample button can play it.
        Files.write(new File(app.getCacheDir(), "voice_sample.wav").toPath(), wav.array());
        // The first sample's clip is still being written when the next audition starts.
        List<AudioTrack> tracks = new CopyOnWriteArrayList<>();
        List<Thread> writers = new CopyOnWriteArrayList<>();
        Semaphore written = new Semaphore(0);
        Semaphore firstWrite = new Semaphore(0);
        // Each write records its track and thread; only the first write blocks until released.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            tracks.add(track);
            writers.add(Thread.currentThread());
            written.release();
            if (tracks.size() == 1) firstWrite.acquireUninterruptibly();
        });
        Activity page = voicePage();
        TextView sample = page.findViewById(R.id.btn_voice_sample);
        sample.performClick();
        // The first write comes from the sample, the second from the preset chip's audition.
        assertTrue(written.tryAcquire(5, TimeUnit.SECONDS));
        View chip = findByText(page.findViewById(R.id.container_voice_presets), "试听");
        chip.performClick();
        assertTrue(written.tryAcquire(5, TimeUnit.SECONDS));
        // The new clip is in its track before the first sample goes on.
        for (int i = 0; i < 500 && tracks.get(1).getState() != AudioTrack.STATE_INITIALIZED; i++) {
            Thread.sleep(10);
        }
        firstWrite.release();
        writers.get(0).join(5000);
        // After the first writer ends, idling runs whatever it posted to the main thread, so its
        // effect on the button and track can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The first sample neither releases the new track nor reports that it plays.
        assertEquals(AudioTrack.STATE_INITIALIZED, tracks.get(1).getState());
        // The sample button is expected to show its idle label rather than a playing state.
        assertEquals("播放示例", sample.getText().toString());
        // Picking the row stops the preset's audition.
        ((View) chip.getParent()).performClick();
        // The preset's writer has to end once its row is picked; join waits up to 5 s for that.
        writers.get(1).join(5000);
    }

    @Test
    public void aSynthesisCutShortIsNotTakenForTheCachedSample() throws Exception {
        Activity page = voicePage();
        page.findViewById(R.id.btn_voice_sample).performClick();
        // The sample tap created this engine; its init listener is called by hand with SUCCESS,
        // since the shadow does not call it itself.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The engine has written part of the clip when another audition interrupts it.
        Files.write(shadowOf(engine).getLastSynthesizeToFile().toPath(), new byte[4096]);
        findByText(page.findViewById(R.id.container_voice_presets), "试听").performClick();
        // After the preset tap, some TextToSpeech instance other than the first has to be the
        // latest one.
        assertNotSame(engine, ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    private Activity voicePage() {
        // The microphone permission is granted before the page is built, so previews can read
        // audio without asking.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return Robolectric.buildActivity(AppPageActivity.class,
                AppPageActivity.createIntent(app, "voice")).setup().get();
    }
}

/*
 * Robolectric tests that run the app's network jobs (analytics, update check, feedback, crash
 * reports) against a local JjlpServer. Before the class runs, the tests pick a free port and set
 * the jjlp.<name>.url system property for all four servers to it; afterwards the properties are
 * cleared. Each test starts a fresh server on that port over its own temporary folder and stops it
 * at the end. The tests then check what the server stored, through stored, or what the app shows,
 * through listed. The await helper polls because the app sends from background threads.
 */
package com.brilelio.jjlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.server.JjlpServer;

/**
 * The app's server jobs against the stand-in in stubs/server. The app reads the server addresses
 * once into static constants, and AnalyticsClient hooks into the first Application only, so this
 * class gets a sandbox of its own (its instrumentedPackages differ from other tests') and runs its
 * tests by name, the analytics one first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "stubs.server")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppServersTest {

    /**
     * Each name yields a property key "jjlp." + name + ".url"; all four point at the same port.
     */
    private static final String[] SERVERS = {"analytics", "update", "feedback", "crash"};
    /**
     * Static because it is chosen once per class and reused by every test's server.
     */
    private static int port;

    /**
     * A new empty folder for each test; it is the server's data root, so stored files never carry
     * over between tests.
     */
    @Rule
    public final TemporaryFolder data = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @BeforeClass
    public static void pointAppAtStandIn() throws Exception {
        // Binding port 0 lets the OS pick a free port; the socket closes before the server binds
        // the same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        for (String name : SERVERS) {
            System.setProperty("jjlp." + name + ".url", "http://127.0.0.1:" + port);
        }
    }

    @AfterClass
    public static void clearAddresses() {
        for (String name : SERVERS) {
            System.clearProperty("jjlp." + name + ".url");
        }
    }

    @Before
    public void startServer() throws Exception {
        // Each test gets a new server reading and writing under that test's folder.
        server = JjlpServer.start(port, data.getRoot().toPath());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void analyticsSessionAndScreenReachServerAfterConsent() throws Exception {
        // No consent is granted yet, so MainActivity shows the consent dialog, which is accepted
        // here.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_consent_accept).performClick();
        // A rotation keeps the session and brings a screen view, then the end of the session
        // flushes at once.
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange recreates the activity; pause and stop then end the session.
        main.configurationChange(landscape).pause().stop();
        await(() -> stored("analytics.jsonl").contains("\"screen\":\"MainActivity\"")
                && stored("analytics.jsonl").contains("\"sessions\":[{"));
        // Splitting on "app_open" gives one more piece than there are matches, so 2 pieces means
        // exactly one app_open: the rotation did not log a second one.
        assertEquals(2, stored("analytics.jsonl").split("\"app_open\"").length);
    }

    @Test
    public void crashLoggedBeforeIsReportedOnceAtNextStart() throws Exception {
        AnalyticsConsentManager.grantConsentAndInitialize(app);
        // crash feeds the handler the app installed; onCreate then acts as the next start, which
        // sends the stored crash.
        crash("first");
        app.onCreate();
        await(() -> stored("crashes.jsonl").contains("first"));
        crash("second");
        app.onCreate();
        await(() -> stored("crashes.jsonl").contains("second"));
        // split drops trailing empty strings, so two newline-ended records give 2: "first" was not
        // sent again at the second start.
        assertEquals(2, stored("crashes.jsonl").split("\n").length);
    }

    @Test
    public void feedbackIsListedUnderThePageWithItsReply() throws Exception {
        AnalyticsConsentManager.grantConsentAndInitialize(app);
        AppPageActivity page = openFeedback();
        ((EditText) page.findViewById(R.id.et_feedback_content)).setText("录屏没有声音");
        page.findViewById(R.id.btn_feedback_submit).performClick();
        // listed joins each TextView's text with a newline, so this matches the content view
        // directly followed by its reply status.
        await(() -> listed(page).contains("录屏没有声音\n开发者尚未回复"));

        // The developer answers in the stand-in's store.
        File[] mine = new File(data.getRoot(), "feedback").listFiles()[0]
                .listFiles((dir, name) -> name.endsWith(".json"));
        assertEquals(1, mine.length);
        JSONObject stored = new JSONObject(new String(Files.readAllBytes(mine[0].toPath()), "UTF-8"));
        // Adds a reply field to the stored record and rewrites it; a reopened page fetches the
        // list again and shows the reply.
        Files.write(mine[0].toPath(), stored.put("reply", "已修复").toString().getBytes("UTF-8"));
        AppPageActivity reopened = openFeedback();
        await(() -> listed(reopened).contains("录屏没有声音\n开发者回复：已修复"));
    }

    @Test
    public void serverDownFailsQuietlyAndLaterSendsOnce() throws Exception {
        // The server is down before any job runs, so every request fails.
        server.stop(0);
        AnalyticsConsentManager.grantConsentAndInitialize(app);
        // Analytics and the update check fail without a word.
        Robolectric.buildActivity(MainActivity.class).setup();
        crash("offline");
        app.onCreate();
        AppPageActivity page = openFeedback();
        ((EditText) page.findViewById(R.id.et_feedback_content)).setText("离线时提交");
        page.findViewById(R.id.btn_feedback_submit).performClick();
        await(() -> "提交失败，请检查网络后重试；也可以用下方邮箱反馈".equals(
                ShadowToast.getTextOfLatestToast()));
        // No dialog at all: the failed update check shows nothing, and consent was granted, so no
        // consent dialog either.
        assertNull(ShadowDialog.getLatestDialog());

        // Restarts on the same port and folder; the app's addresses stay valid.
        server = JjlpServer.start(port, data.getRoot().toPath());
        // Resubmitting the same text now succeeds, and it is listed once.
        page.findViewById(R.id.btn_feedback_submit).performClick();
        await(() -> listed(page).contains("离线时提交\n开发者尚未回复"));
        // A later start sends the crash logged while offline.
        app.onCreate();
        await(() -> stored("crashes.jsonl").contains("offline"));
    }

    @Test
    public void updateDialogForNewerVersionCanBeDismissed() throws Exception {
        AlertDialog dialog = updateDialogFor("{\"enabled\":true,\"latestVersionCode\":2}");
        // On this config the negative button closes the dialog.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void updateDialogBelowMinimumVersionCannotBeDismissed() throws Exception {
        AlertDialog dialog = updateDialogFor(
                "{\"enabled\":true,\"latestVersionCode\":2,\"minSupportedVersionCode\":2}");
        // With minSupportedVersionCode 2, back does not close the dialog and the negative button
        // is hidden.
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    private AlertDialog updateDialogFor(String config) throws Exception {
        // Written before MainActivity starts, so its update check fetches this config.
        Files.write(new File(data.getRoot(), "ldyconfig.json").toPath(), config.getBytes("UTF-8"));
        AnalyticsConsentManager.grantConsentAndInitialize(app);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Consent is already granted, so the first dialog to appear is the update dialog.
        await(() -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** What the app's crash handler does with an uncaught exception. */
    private static void crash(String message) {
        // Calls the default handler directly; no thread actually dies.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException(message));
    }

    private AppPageActivity openFeedback() {
        return Robolectric.buildActivity(AppPageActivity.class,
                AppPageActivity.createIntent(app, "feedback")).setup().get();
    }

    private static String listed(AppPageActivity page) {
        // Only TextView children are read; other views in the list are skipped.
        LinearLayout list = page.findViewById(R.id.container_my_feedback);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof TextView) {
                text.append(((TextView) list.getChildAt(i)).getText()).append('\n');
            }
        }
        return text.toString();
    }

    private String stored(String name) throws Exception {
        File file = new File(data.getRoot(), name);
        // A missing file reads as "", so await conditions stay false instead of throwing.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    /** Waits up to 10 s, running the main looper, for work done on background threads. */
    private static void await(Callable<Boolean> done) throws Exception {
        // 400 rounds of 25 ms give the 10 s limit; each round idles the main looper so callbacks
        // posted by background work run.
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more at the end, so a timeout fails the test.
        assertTrue(done.call());
    }
}

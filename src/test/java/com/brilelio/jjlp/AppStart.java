/*
 * Launches the app from a launcher intent, accepts the consent dialog, walks through the main
 * screens in a fixed order and writes a numbered PNG of each under target/screens. follow() builds
 * whatever activity the given one started last, idle() runs main-looper work due within one
 * simulated second, and shot() draws a view into a bitmap. The shots counter is shared by every
 * capture, so adding or moving a step renumbers every later file. Each follow() has to come
 * straight after the click that starts an activity, because it reads and removes that activity's
 * next started intent.
 */
package com.brilelio.jjlp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (start.sh): launches the app from its launcher activity, accepts the consent
 * dialog as a new user would, follows each activity the app starts and taps through its pages,
 * saving a PNG of every screen under target/screens/. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class AppStart {
    /**
     * Number of screens saved so far; it is incremented before use, so the first file is 01.
     */
    private int shots;

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.brilelio.jjlp", SplashActivity.class.getName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // The consent dialog is only fetched after idling, so that work posted during setup has
        // already run.
        idle();
        Dialog consent = ShadowDialog.getLatestDialog();
        // The dialog has its own window, so its decor view is drawn instead of the splash
        // activity's.
        shot("consent", consent.getWindow().getDecorView());
        consent.findViewById(R.id.btn_consent_accept).performClick();
        idle();

        // Accepting consent is expected to start the next activity from the splash; follow()
        // builds it from that intent.
        Activity main = follow(splash);
        shot("home", main);
        ((ViewPager2) main.findViewById(R.id.pager_home)).setCurrentItem(1, false);
        idle();
        shot("tutorial", main);
        BottomNavigationView nav = main.findViewById(R.id.bottom_nav);
        nav.setSelectedItemId(R.id.nav_playback);
        idle();
        shot("playback", main);
        nav.setSelectedItemId(R.id.nav_profile);
        idle();
        shot("profile", main);

        main.findViewById(R.id.item_settings).performClick();
        // Each row click records a started intent on settings, and each follow() consumes one, so
        // clicks and follows have to alternate.
        Activity settings = follow(main);
        shot("settings", settings);
        settings.findViewById(R.id.row_voice).performClick();
        shot("voice", follow(settings));
        settings.findViewById(R.id.row_licenses).performClick();
        shot("licenses", follow(settings));

        // The main activity is still alive here, so its profile items can be clicked after its
        // child screens have been captured.
        main.findViewById(R.id.item_about).performClick();
        Activity about = follow(main);
        shot("about", about);
        about.findViewById(R.id.item_about_privacy).performClick();
        shot("privacy", follow(about));
        about.findViewById(R.id.item_about_terms).performClick();
        shot("agreement", follow(about));
        about.findViewById(R.id.item_about_error_log).performClick();
        shot("error_log", follow(about));
        main.findViewById(R.id.item_feedback).performClick();
        shot("feedback", follow(main));
    }

    /** Builds the activity that {@code from} started last, as the system would. */
    private static Activity follow(Activity from) throws Exception {
        // The intent is taken off the shadow's queue; if nothing was started this is null and the
        // next line throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>)
                Class.forName(next.getComponent().getClassName());
        // The intent is passed on so the new activity sees the same extras the app sent.
        Activity activity = Robolectric.buildActivity(type, next).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // Moves the clock forward one second, so tasks posted with a delay of up to a second also
        // run; longer delays stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void shot(String name, Activity activity) throws Exception {
        shot(name, activity.getWindow().getDecorView());
    }

    private void shot(String name, View view) throws Exception {
        // The bitmap uses the laid-out size; a view that has not been laid out has zero width, and
        // createBitmap rejects that.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // For example, the third capture, after consent and home, is written as 03_tutorial.png.
        File file = new File(dir, String.format("%02d_%s.png", ++shots, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

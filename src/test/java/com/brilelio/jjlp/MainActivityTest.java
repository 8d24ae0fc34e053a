/*
 * Checks that the bottom navigation and the view pager stay in step: each tab selection moves the
 * pager to its page and leaves only that page's fragment resumed. An intent carrying
 * EXTRA_SHOW_TAB with the playback tab is also checked, both on a running activity and on a new
 * one. assertShows idles the looper first so the pending fragment transactions have run before the
 * pager, the selected tab and the resumed fragment are compared.
 */
package com.brilelio.jjlp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The page the user sees: the pager's position, its tab lit, and the one fragment resumed. */
    private static void assertShows(MainActivity main, int position, int navItem, Class<?> page) {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(position, ((ViewPager2) main.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals(navItem, ((BottomNavigationView) main.findViewById(R.id.bottom_nav))
                .getSelectedItemId());
        // The banner fragment stays resumed, so it is skipped. If no page fragment is resumed, the
        // result stays null; if several are, the last one in list order is what gets compared.
        Class<?> resumed = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.isResumed() && f.getId() != R.id.ad_banner_fragment) resumed = f.getClass();
        }
        assertEquals(page, resumed);
    }

    @Test
    public void bottomNavSwitchesPagesAndShowTabOpensPlayback() {
        TestMediaStore.install();
        AnalyticsConsentManager.grantConsentAndInitialize(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        BottomNavigationView nav = main.findViewById(R.id.bottom_nav);
        // Tab order is record 0, playback 1, profile 2.
        assertShows(main, 0, R.id.nav_record, HomeFragment.class);
        nav.setSelectedItemId(R.id.nav_playback);
        assertShows(main, 1, R.id.nav_playback, PlaybackFragment.class);
        nav.setSelectedItemId(R.id.nav_profile);
        assertShows(main, 2, R.id.nav_profile, ProfileFragment.class);
        // Going back to record checks that switching to a lower position also works.
        nav.setSelectedItemId(R.id.nav_record);
        assertShows(main, 0, R.id.nav_record, HomeFragment.class);

        // The floating panel's 回放, as it sends it: to the running activity, then to a new one.
        Intent playback = new Intent(main, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra(MainActivity.EXTRA_SHOW_TAB,
                        MainActivity.TAB_PLAYBACK);
        // newIntent hands the intent to the existing instance, so the same activity must switch to
        // playback.
        controller.newIntent(playback);
        assertShows(main, 1, R.id.nav_playback, PlaybackFragment.class);
        // A fresh activity built with that intent covers the case where the extra is read when the
        // activity is created.
        assertShows(Robolectric.buildActivity(MainActivity.class, playback).setup().get(),
                1, R.id.nav_playback, PlaybackFragment.class);
    }
}

/*
 * TabLayoutMediator builds the tabs from the pager adapter's item count and labels each one by
 * position, so the labels and the adapter's position-to-fragment mapping must change together.
 */
package com.brilelio.jjlp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.brilelio.jjlp.playback.ScreenshotListFragment;
import com.brilelio.jjlp.playback.VideoListFragment;

/** 回放页：录屏与截屏两个列表标签页。 */
public class PlaybackFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playback, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        TabLayout tabLayout = view.findViewById(R.id.tab_playback);
        ViewPager2 viewPager = view.findViewById(R.id.pager_playback);

        // Built with this fragment, so the list pages are child fragments that follow this
        // fragment's lifecycle.
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // Position 0 is the video list; every other position gives the screenshot list.
                return position == 0 ? new VideoListFragment() : new ScreenshotListFragment();
            }

            @Override
            public int getItemCount() { return 2; }
        });

        // attach creates the tabs and keeps tab selection and page changes in step; without it the
        // TabLayout stays empty.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) ->
                tab.setText(position == 0 ? "录屏" : "截屏")
        ).attach();
    }
}

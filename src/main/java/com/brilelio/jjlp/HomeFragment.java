/*
 * Hosts a two-tab pager: the first page is RecordFragment, the second TutorialFragment, and
 * TabLayoutMediator keeps tab titles and page selection in step.
 */
package com.brilelio.jjlp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

public class HomeFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        TabLayout tabLayout = view.findViewById(R.id.tab_home);
        ViewPager2 pager = view.findViewById(R.id.pager_home);
        // Passing this ties the pages to this fragment's child fragment manager and lifecycle; any
        // position other than 0 yields the tutorial page.
        pager.setAdapter(new FragmentStateAdapter(this) {
            @Override
            public Fragment createFragment(int position) {
                return position == 0 ? new RecordFragment() : new TutorialFragment();
            }

            @Override
            public int getItemCount() {
                return 2;
            }
        });
        // attach must come after setAdapter, since the mediator reads the pager's adapter when
        // attaching; page 0 gets the features title and the other the tutorial title.
        new TabLayoutMediator(tabLayout, pager,
                (tab, position) -> tab.setText(position == 0 ? "功能" : "教程")).attach();
    }
}

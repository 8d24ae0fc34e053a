package com.brilelio.jjlp.ads;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * 主页底部 Banner 位。容器默认隐藏，只有拿到广告才显示；
 * 同意隐私后由 MainActivity 调 {@link #loadIfNeeded()}，每个实例只请求一次。
 */
public class AdBannerFragment extends Fragment {

    private FrameLayout container;
    /** loadIfNeeded 可能早于 onCreateView，先记下，视图建好后再请求。 */
    private boolean loadWanted;
    private boolean requested;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                             @Nullable Bundle savedInstanceState) {
        container = new FrameLayout(inflater.getContext());
        container.setVisibility(View.GONE);
        return container;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (loadWanted) load();
    }

    @Override
    public void onDestroyView() {
        container = null;
        super.onDestroyView();
    }

    public void loadIfNeeded() {
        loadWanted = true;
        if (container != null) load();
    }

    private void load() {
        // The vivo route in BannerAdManager has no gate of its own, so ad-free and the build's
        // ad switch are checked here.
        if (requested || !AdIds.isEnabled(requireContext())) return;
        requested = true;
        BannerAdManager.getInstance().fetchAndShow(requireActivity(), container, null);
    }
}

/*
 * Shows recordings in a list and runs the chosen item action: play, trim, concat, share, rename or
 * delete. onResume and pull-to-refresh call reload, which queries the repository on a single
 * background thread and posts the result back to the main thread. Concat work uses that same
 * thread, and each action that changes storage ends with another reload. Every posted callback
 * first checks that the fragment is still added and has a view, because the view can be destroyed
 * while work is in flight.
 */
package com.brilelio.jjlp.playback;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brilelio.jjlp.R;
import com.brilelio.jjlp.analytics.MediaAnalytics;
import com.brilelio.jjlp.record.LegacyMediaStorage;
import com.brilelio.jjlp.trim.TrimActivity;
import com.brilelio.jjlp.trim.VideoConcatenator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The video list tab: lists recordings and offers play, trim, concat, share,
 * rename and delete.
 */
public class VideoListFragment extends Fragment implements RecordingAdapter.ItemListener {

    /**
     * These are set in onViewCreated, so they are usable only after the view exists. The adapter
     * is nulled again in onDestroyView.
     */
    private RecordingRepository repository;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private RecordingAdapter adapter;
    private View emptyState;

    /**
     * A single thread runs every list query and every concat, one at a time in submission order. A
     * reload queued during a concat therefore waits until the concat finishes. It is shut down
     * only in onDestroy, not when the view goes away.
     */
    private final ExecutorService loadExecutor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_media_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        repository = new RecordingRepository(requireContext());
        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        recyclerView = view.findViewById(R.id.rv_media);
        emptyState = view.findViewById(R.id.empty_state);

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new RecordingAdapter(this);
        recyclerView.setAdapter(adapter);

        swipeRefresh.setColorSchemeResources(R.color.primary);
        swipeRefresh.setOnRefreshListener(this::reload);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up files changed elsewhere, for example a trim saved by
        // TrimActivity, without a manual refresh.
        reload();
    }

    @Override
    public void onDestroyView() {
        // Nulling the adapter makes any result that is still posted skip submit, since those
        // callbacks test for null.
        if (adapter != null) { adapter.release(); adapter = null; }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        loadExecutor.shutdownNow();
        super.onDestroy();
    }

    private void reload() {
        // The query runs off the main thread. Only the view updates are posted back to the main
        // looper.
        loadExecutor.execute(() -> {
            final List<RecordingItem> items = repository.query();
            mainHandler.post(() -> {
                // A load can finish after the view is gone. This guard drops the result rather
                // than touching detached views.
                if (!isAdded() || getView() == null) return;
                if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                if (adapter != null) {
                    adapter.submit(items);
                    updateEmptyState(items.isEmpty());
                }
            });
        });
    }

    private void updateEmptyState(boolean empty) {
        // The empty placeholder and the list are always shown exclusively, never both at once.
        emptyState.setVisibility(empty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onPlay(RecordingItem item) {
        Uri uri = playableUri(item);
        // A path the FileProvider cannot map returns null, and the tap then does nothing.
        if (uri == null) return;
        PlayerActivity.start(requireContext(), uri, item.displayName);
    }

    @Override
    public void onMore(RecordingItem item, View anchor) {
        PopupMenu popup = new PopupMenu(requireContext(), anchor);
        popup.inflate(R.menu.recording_actions);
        popup.setOnMenuItemClickListener(mi -> {
            int id = mi.getItemId();
            if (id == R.id.action_play) {
                onPlay(item);
                return true;
            } else if (id == R.id.action_trim) {
                TrimActivity.start(requireContext(), item.uri, item.path, item.displayName);
                return true;
            } else if (id == R.id.action_concat) {
                showConcatPicker(item);
                return true;
            } else if (id == R.id.action_share) {
                share(item);
                return true;
            } else if (id == R.id.action_rename) {
                showRenameDialog(item);
                return true;
            } else if (id == R.id.action_delete) {
                confirmDelete(item);
                return true;
            }
            // Returning false leaves unknown menu ids unconsumed. Every handled id returns true.
            return false;
        });
        popup.show();
    }

    /**
     * Pick additional videos to stitch onto {@code anchor}. The anchor stays
     * first; the selected items follow in their current list order.
     */
    private void showConcatPicker(RecordingItem anchor) {
        // The picker works from what the adapter currently shows, so it needs the anchor plus at
        // least one other item.
        List<RecordingItem> all = adapter != null ? adapter.currentItems() : null;
        if (all == null || all.size() < 2) {
            Toast.makeText(requireContext(), "至少要有两条录像才能拼接", Toast.LENGTH_SHORT).show();
            return;
        }
        // Exclude the anchor itself.
        List<RecordingItem> others = new ArrayList<>();
        // This compares by reference, so only the exact anchor object is left out. With list [A,
        // B, C] and anchor B, others is [A, C].
        for (RecordingItem r : all) if (r != anchor) others.add(r);
        String[] names = new String[others.size()];
        for (int i = 0; i < others.size(); i++) names[i] = others.get(i).displayName;
        // The multi-choice listener writes into this array, and the positive button reads it
        // later. Index i in checked lines up with index i in others and names.
        boolean[] checked = new boolean[others.size()];
        new AlertDialog.Builder(requireContext(), R.style.AppLightMaterialDialog)
                .setTitle("拼接到「" + anchor.displayName + "」之后")
                .setMultiChoiceItems(names, checked, (d, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton("开始拼接", (d, w) -> {
                    List<RecordingItem> selected = new ArrayList<>();
                    selected.add(anchor);
                    for (int i = 0; i < others.size(); i++) {
                        if (checked[i]) selected.add(others.get(i));
                    }
                    // The anchor is always in selected, so a size below 2 means nothing was
                    // ticked. Ticking C with anchor B gives [B, C].
                    if (selected.size() < 2) {
                        Toast.makeText(requireContext(), "请至少勾选一条要接上的录像", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    runConcat(selected);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** Run the concat off the main thread, then report + refresh. */
    private void runConcat(List<RecordingItem> items) {
        // Without storage permission the result cannot be saved; decline.
        if (LegacyMediaStorage.needsPermission(requireContext())) {
            // The concat is refused before any work starts when LegacyMediaStorage reports that
            // permission is needed.
            Toast.makeText(requireContext(), "Android 7～9 需要存储权限才能保存拼接结果", Toast.LENGTH_LONG).show();
            return;
        }
        List<VideoConcatenator.Source> sources = new ArrayList<>();
        for (RecordingItem r : items) {
            sources.add(new VideoConcatenator.Source(r.uri, r.path, r.displayName));
        }
        Toast.makeText(requireContext(), "正在拼接 " + sources.size() + " 段…", Toast.LENGTH_SHORT).show();
        Context appCtx = requireContext().getApplicationContext();
        // The export event starts on the main thread before the work begins. It is finished
        // exactly once below with "success", "incompatible" or "failed".
        MediaAnalytics.Export export = MediaAnalytics.export("concat", "1.0x", false, sources.size());
        loadExecutor.execute(() -> {
            VideoConcatenator.Result result = null;
            String message = "拼接失败";
            String status = "failed";
            try {
                result = new VideoConcatenator().concat(appCtx, sources, null);
            } catch (VideoConcatenator.IncompatibleException e) {
                // An incompatible input shows the exception's own message when it has one. Other
                // exceptions keep the generic failure text.
                if (e.getMessage() != null) message = e.getMessage();
                status = "incompatible";
            } catch (Exception e) {
                message = "拼接失败";
            }
            // A non-null result overrides any earlier message, so the user sees the saved display
            // name.
            if (result != null) {
                message = "已保存到相册：" + result.displayName;
            }
            export.finish(result != null ? "success" : status);
            // The message is copied into a final local so the posted lambda can capture it.
            final String finalMessage = message;
            mainHandler.post(() -> {
                if (!isAdded() || getView() == null) return;
                Toast.makeText(requireContext(), finalMessage, Toast.LENGTH_LONG).show();
                // Reloading here shows the newly saved output. The reload is queued on the
                // executor after this task.
                reload();
            });
        });
    }

    private void share(RecordingItem item) {
        Uri uri = playableUri(item);
        // Share resolves its URI the same way as play, through playableUri.
        MediaShare.open(requireContext(), uri, null, "video_list", false);
    }

    /** The item's URI, or a FileProvider URI for a file path. */
    private Uri playableUri(RecordingItem item) {
        // MediaStore items already carry a content URI. Only file-path items need to be wrapped by
        // FileProvider.
        if (item.uri != null) {
            return item.uri;
        } else if (item.path != null) {
            try {
                // The authority must match the package name plus ".fileprovider". Any failure,
                // such as a path outside the configured roots, is caught and yields null.
                return FileProvider.getUriForFile(requireContext(),
                        requireContext().getPackageName() + ".fileprovider",
                        new File(item.path));
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    private void showRenameDialog(RecordingItem item) {
        // Only a ".mp4" suffix is stripped for editing, so "clip.mp4" becomes "clip". Other names
        // appear unchanged.
        String current = item.displayName.endsWith(".mp4")
                ? item.displayName.substring(0, item.displayName.length() - 4)
                : item.displayName;
        EditText input = new EditText(requireContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(current);
        // This places the cursor at the end of the prefilled name.
        input.setSelection(current.length());

        FrameLayout container = new FrameLayout(requireContext());
        // This turns 20dp into pixels. At density 2.75 that gives 55 px of horizontal padding on
        // each side of the input.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        container.setPadding(pad, 0, pad, 0);
        container.addView(input);

        new AlertDialog.Builder(requireContext(), R.style.AppLightMaterialDialog)
                .setTitle("重命名")
                .setView(container)
                .setPositiveButton("确定", (d, which) -> {
                    String newName = input.getText().toString().trim();
                    // A name that is blank after trim is rejected before the repository is called.
                    if (newName.isEmpty()) {
                        Toast.makeText(requireContext(), "名称不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The repository decides the final file name. The list reloads only when it
                    // reports success.
                    if (repository.rename(item, newName)) {
                        reload();
                    } else {
                        Toast.makeText(requireContext(), "重命名失败", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void confirmDelete(RecordingItem item) {
        new AlertDialog.Builder(requireContext(), R.style.AppLightMaterialDialog)
                .setTitle("删除录像")
                .setMessage("删除后无法恢复，确定删除「" + item.displayName + "」吗？")
                .setPositiveButton("删除", (d, which) -> {
                    // The delete runs on the main thread inside the click handler. The list
                    // reloads only when the repository reports success.
                    if (repository.delete(item)) {
                        Toast.makeText(requireContext(), "已删除", Toast.LENGTH_SHORT).show();
                        reload();
                    } else {
                        Toast.makeText(requireContext(), "删除失败", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}

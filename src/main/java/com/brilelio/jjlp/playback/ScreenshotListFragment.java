/*
 * Screenshot tab: lists items from ScreenshotRepository with RecordingAdapter in image mode, and
 * lets the user view, share, rename or delete them. reload runs the query on a single background
 * thread and hands the result to the UI thread, which fills the adapter and switches between the
 * list and the empty-state view. It runs on every resume, on pull-to-refresh, and after a
 * successful rename or delete. The adapter is released and nulled when the view is destroyed, and
 * posted results check for that and skip the update; the loader thread lasts until onDestroy.
 */
package com.brilelio.jjlp.playback;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brilelio.jjlp.R;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScreenshotListFragment extends Fragment implements RecordingAdapter.ItemListener {

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private android.view.View emptyState;
    /**
     * A single thread, so overlapping reloads finish in the order they were requested and the last
     * result is the one left showing.
     */
    private final ExecutorService loadExecutor = Executors.newSingleThreadExecutor();
    private ScreenshotRepository repository;
    private RecordingAdapter adapter;

    @Nullable
    @Override
    public android.view.View onCreateView(
            android.view.LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_media_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull android.view.View view, @Nullable Bundle savedInstanceState) {
        repository = new ScreenshotRepository(requireContext());
        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        recyclerView = view.findViewById(R.id.rv_media);
        emptyState = view.findViewById(R.id.empty_state);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // true selects image mode, so path-only items get a decoded image instead of a video
        // frame.
        adapter = new RecordingAdapter(this, true);
        recyclerView.setAdapter(adapter);
        TextView icon = view.findViewById(R.id.tv_empty_icon);
        TextView title = view.findViewById(R.id.tv_empty_title);
        TextView hint = view.findViewById(R.id.tv_empty_hint);
        icon.setText("🖼");
        title.setText("还没有截图");
        hint.setText("用「截屏器」截一张试试");
        swipeRefresh.setColorSchemeResources(R.color.primary);
        swipeRefresh.setOnRefreshListener(this::reload);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every return to the screen, so changes made elsewhere show up.
        reload();
    }

    @Override
    public void onDestroyView() {
        if (adapter != null) {
            // Nulling the field after release tells any pending reload result to skip touching the
            // destroyed views.
            adapter.release();
            adapter = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The load thread survives view recreation and stops only here, when the fragment itself
        // is destroyed.
        loadExecutor.shutdownNow();
        super.onDestroy();
    }

    private void reload() {
        loadExecutor.execute(() -> {
            List<RecordingItem> data = repository.query();
            // The activity is read once: the fragment can detach between a check and a second read.
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> {
                // Stopped before the adapter check, so the spinner clears whether or not the list
                // is updated.
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }
                if (adapter == null) {
                    return;
                }
                adapter.submit(data);
                updateEmptyState(data.isEmpty());
            });
        });
    }

    /**
     * Shows exactly one of the empty-state view and the list.
     */
    private void updateEmptyState(boolean empty) {
        emptyState.setVisibility(empty ? android.view.View.VISIBLE : android.view.View.GONE);
        recyclerView.setVisibility(empty ? android.view.View.GONE : android.view.View.VISIBLE);
    }

    @Override
    public void onPlay(RecordingItem item) {
        // A missing URI does nothing, and an intent that no app accepts shows a toast; the MIME
        // type is always image/png, with read access granted on the URI.
        Uri uri = viewableUri(item);
        if (uri == null) {
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "image/png")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception e) {
            Toast.makeText(requireContext(), "未找到可用的看图应用", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onMore(RecordingItem item, android.view.View anchor) {
        // Each known menu id runs one action and consumes the click; any other id returns false.
        PopupMenu popup = new PopupMenu(requireContext(), anchor);
        popup.inflate(R.menu.screenshot_actions);
        popup.setOnMenuItemClickListener(menuItem -> {
            int id = menuItem.getItemId();
            if (id == R.id.action_view) {
                onPlay(item);
                return true;
            }
            if (id == R.id.action_share) {
                share(item);
                return true;
            }
            if (id == R.id.action_rename) {
                showRenameDialog(item);
                return true;
            }
            if (id == R.id.action_delete) {
                confirmDelete(item);
                return true;
            }
            return false;
        });
        popup.show();
    }

    private void share(RecordingItem item) {
        Uri uri = viewableUri(item);
        MediaShare.open(requireContext(), uri, null, "screenshot_list", true);
    }

    /**
     * Returns the content URI when there is one; otherwise it wraps the path in a FileProvider URI
     * under "<package>.fileprovider" and returns null if that throws, for example when the path
     * lies outside the provider's configured roots.
     */
    private Uri viewableUri(RecordingItem item) {
        if (item.uri != null) {
            return item.uri;
        }
        if (item.path != null) {
            try {
                return FileProvider.getUriForFile(
                        requireContext(),
                        requireContext().getPackageName() + ".fileprovider",
                        new File(item.path));
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    private void showRenameDialog(RecordingItem item) {
        // Strips a trailing ".png" (4 characters) so that only the base name is edited: "shot.png"
        // shows as "shot", with the cursor placed at the end.
        String base = item.displayName.endsWith(".png")
                ? item.displayName.substring(0, item.displayName.length() - 4)
                : item.displayName;
        android.widget.EditText input = new android.widget.EditText(requireContext());
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        input.setText(base);
        input.setSelection(base.length());
        android.widget.FrameLayout container = new android.widget.FrameLayout(requireContext());
        // 20 dp of side padding converted to pixels: at density 2.75 this is 55 px.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        container.setPadding(pad, 0, pad, 0);
        container.addView(input);
        new AlertDialog.Builder(requireContext(), R.style.AppLightMaterialDialog)
                .setTitle("重命名")
                .setView(container)
                .setPositiveButton("确定", (d, w) -> {
                    // A name that is blank after trimming is rejected before the repository is
                    // called.
                    String name = input.getText().toString().trim();
                    if (name.isEmpty()) {
                        Toast.makeText(requireContext(), "名称不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The repository settles the final file name; the list reloads only when the
                    // rename succeeds.
                    if (repository.rename(item, name)) {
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
                .setTitle("删除截图")
                .setMessage("删除后无法恢复，确定删除「" + item.displayName + "」吗？")
                .setPositiveButton("删除", (d, w) -> {
                    // On success the list reloads so the removed item disappears; on failure the
                    // list is left as it was.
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

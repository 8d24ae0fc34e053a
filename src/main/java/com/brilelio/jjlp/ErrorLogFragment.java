/*
 * Shows the stored run log as a list and lets the user clear it or share it as plain text.
 * ErrorLogManager is the only data source: refreshLogs reads every entry and either hands the list
 * to the nested adapter or swaps the list for an empty-state view. The adapter keeps at most one
 * row expanded to reveal its detail and calls back into the fragment to share a single entry,
 * while the toolbar shares everything; both paths go through buildLogText and the same system
 * share chooser.
 */
package com.brilelio.jjlp;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ErrorLogFragment extends Fragment {
    /**
     * Set in onViewCreated together with the view fields below, so refreshLogs can only run after
     * that callback.
     */
    private ErrorLogManager logManager;
    private RecyclerView recyclerView;
    private LinearLayout emptyState;
    private ErrorLogAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_error_log, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {

        logManager = new ErrorLogManager(requireContext());

        recyclerView = view.findViewById(R.id.rv_error_logs);
        emptyState = view.findViewById(R.id.empty_state);


        ImageView btnBack = view.findViewById(R.id.btn_back);
        // Finishes the host activity rather than popping this fragment.
        btnBack.setOnClickListener(v -> requireActivity().finish());


        TextView btnShare = view.findViewById(R.id.btn_share_logs);
        btnShare.setOnClickListener(v -> shareAllLogs());


        TextView btnClear = view.findViewById(R.id.btn_clear_logs);
        btnClear.setOnClickListener(v -> {
            // Clearing needs confirmation; only the positive button deletes, and the refresh after
            // it shows the empty state because the stored list is gone.
            new AlertDialog.Builder(requireContext(), R.style.AppLightMaterialDialog)
                    .setTitle("清空日志")
                    .setMessage("确定要清空所有运行记录吗？")
                    .setPositiveButton("清空", (dialog, which) -> {
                        logManager.clearAll();
                        refreshLogs();
                    })
                    .setNegativeButton("取消", null)
                    .show();
        });


        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Starts empty; the real entries arrive through updateData in the refreshLogs call below.
        adapter = new ErrorLogAdapter(new ArrayList<>(), this);
        recyclerView.setAdapter(adapter);

        refreshLogs();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads storage each time the screen returns to the foreground, so entries written
        // while it was hidden appear without a manual reload.
        refreshLogs();
    }

    /**
     * When storage is empty the adapter is not updated; its old rows are only hidden, and the next
     * non-empty read replaces them.
     */
    private void refreshLogs() {
        List<ErrorLogManager.ErrorLog> logs = logManager.getAllLogs();
        if (logs.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyState.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyState.setVisibility(View.GONE);
            adapter.updateData(logs);
        }
    }

    private void shareAllLogs() {
        List<ErrorLogManager.ErrorLog> logs = logManager.getAllLogs();
        if (logs.isEmpty()) {
            Toast.makeText(requireContext(), "暂无日志可分享", Toast.LENGTH_SHORT).show();
            return;
        }
        shareText(buildLogText(logs));
    }

    /**
     * Called from the adapter's per-row share button; a one-element list lets the same formatter
     * produce the report with the same header.
     */
    private void shareSingleLog(ErrorLogManager.ErrorLog log) {
        List<ErrorLogManager.ErrorLog> single = new ArrayList<>();
        single.add(log);
        shareText(buildLogText(single));
    }

    private void shareText(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "极简录屏运行记录");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser offers every app that accepts plain-text ACTION_SEND, with the report as
        // body and a fixed subject.
        startActivity(Intent.createChooser(intent, "分享运行记录"));
    }

    /**
     * Report layout: a title line and a separator, then per entry "[TAG] time", the message, the
     * detail only when non-empty, and a blank line. An entry with no detail therefore gives three
     * lines: tag and time, message, empty line.
     */
    private String buildLogText(List<ErrorLogManager.ErrorLog> logs) {
        StringBuilder sb = new StringBuilder();
        sb.append("极简录屏运行记录\n");
        sb.append("==========\n\n");
        for (ErrorLogManager.ErrorLog log : logs) {
            sb.append("[").append(log.tag).append("] ")
                    .append(log.formatTime()).append("\n");
            sb.append(log.message).append("\n");
            if (log.detail != null && !log.detail.isEmpty()) {
                sb.append(log.detail).append("\n");
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Being static, it reaches the fragment only through the explicit field, used for
     * shareSingleLog.
     */
    private static class ErrorLogAdapter extends RecyclerView.Adapter<ErrorLogAdapter.ViewHolder> {
        private final ErrorLogFragment fragment;
        private List<ErrorLogManager.ErrorLog> logs;
        /**
         * Only one row can be open at a time, since the whole expansion state is this single index
         * into logs.
         */
        private int expandedPosition = -1; // -1 =全部收起

        ErrorLogAdapter(List<ErrorLogManager.ErrorLog> logs, ErrorLogFragment fragment) {
            this.logs = logs;
            this.fragment = fragment;
        }

        /**
         * Swaps the list reference without copying and resets expansion, since an old index would
         * point at a different entry in the new list; then redraws every row.
         */
        void updateData(List<ErrorLogManager.ErrorLog> newLogs) {
            this.logs = newLogs;
            this.expandedPosition = -1;
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_error_log, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            ErrorLogManager.ErrorLog log = logs.get(position);

            holder.tvTag.setText(log.tag);
            holder.tvTime.setText(log.formatTime());
            holder.tvMessage.setText(log.message);

            // The badge counts message plus detail characters: a 12-character message with a
            // 300-character detail shows 312, and a null detail counts as 0.
            int bodyChars = log.message.length() + (log.detail != null ? log.detail.length() : 0);
            holder.tvLength.setText(bodyChars + "字");

            int tagBgColor;
            // Each tag picks an opaque ARGB badge background; tags outside the five listed share
            // the default.
            switch (log.tag) {
                case "CRASH":
                    tagBgColor = 0xFFD32F2F;
                    break;
                case "PERMISSION":
                    tagBgColor = 0xFF1976D2;
                    break;
                case "FGS":
                    tagBgColor = 0xFF5E35B1;
                    break;
                case "SERVICE":
                    tagBgColor = 0xFFFF9800;
                    break;
                case "FLOATING":
                    tagBgColor = 0xFF00897B;
                    break;
                default:
                    tagBgColor = 0xFF757575;
                    break;
            }
            holder.tvTag.setBackgroundColor(tagBgColor);


            final boolean isExpanded = position == expandedPosition;

            // The toggle only exists for entries with non-empty detail; other rows always stay
            // collapsed with no toggle.
            if (log.detail != null && !log.detail.isEmpty()) {
                holder.layoutDetail.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
                holder.tvExpand.setText(isExpanded ? "收起" : "详情");
                holder.tvExpand.setVisibility(View.VISIBLE);
            } else {
                holder.layoutDetail.setVisibility(View.GONE);
                holder.tvExpand.setVisibility(View.GONE);
            }
            // Detail text is set only when expanded; a collapsed recycled row may still hold an
            // older entry's detail, but its container is hidden.
            if (isExpanded && log.detail != null) {
                holder.tvDetail.setText(log.detail);
            }


            // Uses the holder's current adapter position, since the bound position may be stale
            // after list changes; NO_POSITION means the row is being removed. Example: row 2 open
            // and row 5 tapped sets expandedPosition to 5 and rebinds rows 2 and 5, so 2
            // collapses; tapping 5 again sets -1 and rebinds only 5.
            View.OnClickListener toggle = v -> {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                if (log.detail == null || log.detail.isEmpty()) return;
                int previous = expandedPosition;
                if (previous == pos) {
                    expandedPosition = -1;
                } else {
                    expandedPosition = pos;
                    if (previous != -1) {
                        notifyItemChanged(previous);
                    }
                }
                notifyItemChanged(pos);
            };
            holder.tvExpand.setOnClickListener(toggle);
            // The whole row and the text toggle share one listener, so a tap anywhere on the item
            // expands or collapses it.
            holder.itemView.setOnClickListener(toggle);


            holder.btnShareItem.setOnClickListener(v -> {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                // Looks up the entry by position at click time, so the shared entry matches the
                // row even if the list shifted since binding.
                fragment.shareSingleLog(logs.get(pos));
            });
        }

        @Override
        public int getItemCount() {
            return logs.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            final TextView tvTag;
            final TextView tvTime;
            final TextView tvMessage;
            final TextView tvDetail;
            final TextView tvLength;
            final TextView tvExpand;
            final TextView btnShareItem;
            final LinearLayout layoutDetail;

            ViewHolder(View itemView) {
                super(itemView);
                tvTag = itemView.findViewById(R.id.tv_log_tag);
                tvTime = itemView.findViewById(R.id.tv_log_time);
                tvMessage = itemView.findViewById(R.id.tv_log_message);
                tvDetail = itemView.findViewById(R.id.tv_log_detail);
                tvLength = itemView.findViewById(R.id.tv_log_length);
                tvExpand = itemView.findViewById(R.id.tv_log_expand);
                layoutDetail = itemView.findViewById(R.id.layout_detail);
                btnShareItem = itemView.findViewById(R.id.btn_share_item);
            }
        }
    }
}

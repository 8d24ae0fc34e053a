/*
 * Collects user feedback and sends it with a diagnostics snapshot through FeedbackClient, then
 * lists the user's past submissions with any developer replies. submit ignores repeat taps through
 * the submitting flag and keeps one submission id across failed attempts; a success clears the
 * text and reloads the list. Both network calls answer through callbacks that check isAdded before
 * touching views, since the fragment may be gone by then. FeedbackHelper supplies the email
 * fallback.
 */
package com.brilelio.jjlp;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.brilelio.jjlp.analytics.AnalyticsClient;
import com.brilelio.jjlp.common.DiagnosticsSnapshot;
import com.brilelio.jjlp.feedback.FeedbackClient;

import java.util.List;

public class FeedbackFragment extends Fragment {

    private EditText contentInput;
    private EditText contactInput;
    private TextView submitButton;
    private LinearLayout myFeedbackContainer;

    /**
     * Created on the first attempt and cleared only after success, so a retry after a failure
     * resends the same id.
     */
    private String pendingSubmissionId;
    /**
     * True while a request is in flight; repeat taps return early and the button stays disabled
     * meanwhile.
     */
    private boolean submitting;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feedback, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        View btnBack = view.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> requireActivity().finish());

        contentInput = view.findViewById(R.id.et_feedback_content);
        contactInput = view.findViewById(R.id.et_feedback_contact);
        submitButton = view.findViewById(R.id.btn_feedback_submit);
        myFeedbackContainer = view.findViewById(R.id.container_my_feedback);

        submitButton.setOnClickListener(v -> submit());

        TextView emailValue = view.findViewById(R.id.tv_feedback_email);
        emailValue.setText(FeedbackHelper.EMAIL);
        View btnMail = view.findViewById(R.id.btn_feedback_mail);
        btnMail.setOnClickListener(v -> {
            AnalyticsClient.trackFeedbackEmail("mail");
            FeedbackHelper.sendMail(requireContext());
        });
        View btnCopyEmail = view.findViewById(R.id.btn_feedback_copy);
        btnCopyEmail.setOnClickListener(v -> {
            AnalyticsClient.trackFeedbackEmail("copy");
            FeedbackHelper.copyEmail(requireContext());
        });

        loadMine();
    }

    private void submit() {
        if (submitting) {
            return;
        }
        String content = contentInput.getText().toString().trim();
        // Content is trimmed first, so whitespace-only input counts as empty and nothing is sent.
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(requireContext(), "请先写点什么", Toast.LENGTH_SHORT).show();
            return;
        }
        String contact = contactInput.getText().toString().trim();

        if (pendingSubmissionId == null) {
            pendingSubmissionId = FeedbackClient.newSubmissionId();
        }

        submitting = true;
        submitButton.setEnabled(false);
        submitButton.setText("提交中…");

        // Diagnostics are gathered on this thread before the request starts.
        String diagnostics = DiagnosticsSnapshot.collectJson(requireContext());
        FeedbackClient.submit(requireContext(), pendingSubmissionId, content, contact, diagnostics, success -> {
            // Analytics records the outcome and whether contact text was given even when the
            // fragment is already detached, because it runs before the isAdded check.
            AnalyticsClient.trackFeedbackSubmit(success, !contact.isEmpty());
            if (!isAdded()) {
                return;
            }
            submitting = false;
            submitButton.setEnabled(true);
            submitButton.setText("提交");
            if (success) {
                // Clearing the id gives the next submission a new one; the contact field is left
                // filled for reuse.
                pendingSubmissionId = null;
                contentInput.setText("");
                Toast.makeText(requireContext(), "已收到，开发者回复后可在下方查看", Toast.LENGTH_LONG).show();
                loadMine();
            } else {
                Toast.makeText(requireContext(), "提交失败，请检查网络后重试；也可以用下方邮箱反馈", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Called on view creation and after each successful submit; results render only while the
     * fragment is attached and its container exists.
     */
    private void loadMine() {
        FeedbackClient.loadMine(requireContext(), entries -> {
            if (!isAdded() || myFeedbackContainer == null) {
                return;
            }
            render(entries);
        });
    }

    /**
     * Rebuilds the container from scratch, so repeated loads never duplicate rows. Each entry adds
     * its content and a reply line, with a divider before every entry except the first.
     */
    private void render(List<FeedbackClient.Entry> entries) {
        myFeedbackContainer.removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        if (entries == null || entries.isEmpty()) {
            myFeedbackContainer.addView(hintText("还没有提交过反馈。提交后，开发者的回复会显示在这里。", density));
            return;
        }
        for (int i = 0; i < entries.size(); i++) {
            FeedbackClient.Entry entry = entries.get(i);
            if (i > 0) {
                View divider = new View(requireContext());
                divider.setBackgroundColor(requireContext().getColor(R.color.divider));
                LinearLayout.LayoutParams dividerLp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, Math.round(density)));
                dividerLp.topMargin = Math.round(12 * density);
                dividerLp.bottomMargin = Math.round(12 * density);
                myFeedbackContainer.addView(divider, dividerLp);
            }

            TextView content = new TextView(requireContext());
            content.setText(entry.content);
            content.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            content.setTextColor(requireContext().getColor(R.color.text_primary));
            myFeedbackContainer.addView(content);

            TextView reply = new TextView(requireContext());
            // A reply of only whitespace counts as none and shows the not-yet-replied text in the
            // hint color.
            boolean replied = entry.reply != null && !entry.reply.trim().isEmpty();
            reply.setText(replied ? ("开发者回复：" + entry.reply) : "开发者尚未回复");
            reply.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            reply.setLineSpacing(2 * density, 1f);
            reply.setTextColor(requireContext().getColor(replied ? R.color.accent : R.color.text_hint));
            LinearLayout.LayoutParams replyLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            replyLp.topMargin = Math.round(6 * density);
            myFeedbackContainer.addView(reply, replyLp);
        }
    }

    /**
     * Builds the hint-styled text used for the empty-list message, with the same size and spacing
     * as reply lines.
     */
    private TextView hintText(String text, float density) {
        TextView view = new TextView(requireContext());
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        view.setLineSpacing(2 * density, 1f);
        view.setTextColor(requireContext().getColor(R.color.text_hint));
        return view;
    }
}

/*
 * Settings screen that lists the presets from VoicePreset.all() and stores the chosen one in
 * RecordPrefs. It offers three ways to audition an effect: a mic preview that records and plays
 * back with the saved preset, a sample played with the saved preset, and a chip on each row that
 * plays any preset. render() rebuilds the whole list after each pick, and refreshAudioScope()
 * keeps the explanation text and the enable-microphone button in line with the current audio
 * source. The two players are fields shared by every audition. Both sample paths cancel the mic
 * preview first, every path is refused while RecordingStateBus reports a recording, and
 * onDestroyView cancels both players.
 */
package com.brilelio.jjlp;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.brilelio.jjlp.analytics.AnalyticsClient;
import com.brilelio.jjlp.record.NextRecordingNotice;
import com.brilelio.jjlp.record.PermissionDenialRouter;
import com.brilelio.jjlp.record.RecordPrefs;
import com.brilelio.jjlp.record.RecordingStateBus;
import com.brilelio.jjlp.voice.VoicePreset;
import com.brilelio.jjlp.voice.VoicePreview;
import com.brilelio.jjlp.voice.VoiceSample;

public class VoiceSettingsFragment extends Fragment {

    private LinearLayout container;
    private TextView previewButton;
    private TextView sampleButton;
    /**
     * One instance of each lives as long as the fragment, so a new audition can stop an earlier
     * one and onDestroyView can cancel both.
     */
    private final VoicePreview voicePreview = new VoicePreview();
    private final VoiceSample voiceSample = new VoiceSample();

    /**
     * Registered as a field initializer because the launcher has to exist before the fragment is
     * started. A grant re-enters startPreview, which checks the recording state again.
     */
    private final ActivityResultLauncher<String> recordAudioPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) {
                    startPreview();
                } else if (isAdded()) {
                    PermissionDenialRouter.handleDenied(
                            (AppCompatActivity) requireActivity(),
                            Manifest.permission.RECORD_AUDIO,
                            "没有录音权限，无法试听",
                            "你之前拒绝过麦克风权限，系统已不再弹出授权框。\n\n"
                                    + "请在应用信息页点「权限」，把麦克风改为允许，再回来试听。",
                            null);
                }
            });

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup parent,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_voice_settings, parent, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Back finishes the whole host activity rather than popping a fragment.
        view.findViewById(R.id.btn_back).setOnClickListener(v -> requireActivity().finish());
        container = view.findViewById(R.id.container_voice_presets);
        previewButton = view.findViewById(R.id.btn_voice_preview);
        previewButton.setOnClickListener(v -> startPreview());
        sampleButton = view.findViewById(R.id.btn_voice_sample);
        sampleButton.setOnClickListener(v -> playSample());
        // After the source is switched to include the microphone, refreshAudioScope hides this
        // button and replaces the warning text.
        view.findViewById(R.id.btn_voice_enable_mic).setOnClickListener(v -> {
            RecordPrefs.enableMicrophoneForVoice(requireContext());
            AnalyticsClient.trackAudioSourcePick(
                    RecordPrefs.getAudioSource(requireContext()));
            NextRecordingNotice.notifyIfRecording(requireContext());
            refreshAudioScope();
        });
        render();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume so the text matches an audio source that changed while the
        // screen was away.
        refreshAudioScope();
    }

    private void refreshAudioScope() {
        View view = getView();
        // The view is null before it is created and after it is destroyed, and this method then
        // does nothing.
        if (view == null) {
            return;
        }
        boolean micActive = RecordPrefs.usesMicrophone(requireContext());
        // The first sentence depends on whether the mic is captured: one version says only the mic
        // signal changes, the other warns that the effect will not reach the video. Both are
        // followed by a note that samples are only for listening.
        String scope = (micActive
                ? "只改变麦克风收到的声音，系统声音保持原样。"
                : "当前声音来源不含麦克风，变声不会录进视频。请先开启下方的麦克风选项。")
                + "示例仅供试听，不会替你说话，也不会改变游戏语音聊天中的声音。";
        TextView scopeView = view.findViewById(R.id.tv_voice_scope);
        scopeView.setText(scope);
        // The enable button is shown only while the microphone is not part of the source.
        view.findViewById(R.id.btn_voice_enable_mic).setVisibility(
                micActive ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        // Cancels both players before the view goes, so no run keeps playing for a detached
        // screen.
        voicePreview.cancel();
        voiceSample.cancel();
        super.onDestroyView();
    }

    private void render() {
        // Skips calls made before onViewCreated has set container or after the fragment is
        // removed.
        if (container == null || !isAdded()) {
            return;
        }
        // Rows are rebuilt from scratch, so colours and the check mark match the stored id after
        // each call.
        container.removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        // 64dp converted to pixels; at density 2.75 this gives round(176.0) = 176 px per row.
        int rowHeight = Math.round(64 * density);
        String currentId = RecordPrefs.getVoiceEffectId(requireContext());
        VoicePreset[] presets = VoicePreset.all();

        for (int i = 0; i < presets.length; i++) {
            VoicePreset preset = presets[i];
            // If the stored id matches no preset, no row is highlighted.
            boolean selected = preset.id.equals(currentId);

            LinearLayout row = new LinearLayout(requireContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int hPad = Math.round(16 * density);
            row.setPadding(hPad, 0, hPad, 0);
            TypedValue touchFeedback = new TypedValue();
            requireContext().getTheme().resolveAttribute(
                    android.R.attr.selectableItemBackground, touchFeedback, true);
            row.setBackgroundResource(touchFeedback.resourceId);

            LinearLayout textBlock = new LinearLayout(requireContext());
            textBlock.setOrientation(LinearLayout.VERTICAL);

            TextView name = new TextView(requireContext());
            name.setText(preset.displayName);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            name.setTextColor(requireContext().getColor(
                    selected ? R.color.accent : R.color.text_primary));
            name.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            textBlock.addView(name);

            TextView hint = new TextView(requireContext());
            hint.setText(preset.hint);
            hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            hint.setTextColor(requireContext().getColor(R.color.text_hint));
            textBlock.addView(hint);
            // Zero width with weight 1 lets the text take whatever space the chip and check mark
            // leave.
            row.addView(textBlock, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            row.addView(buildRowPreview(preset, density));

            if (selected) {
                TextView check = new TextView(requireContext());
                check.setText("✓");
                check.setTextColor(requireContext().getColor(R.color.accent));
                check.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                check.setTypeface(null, Typeface.BOLD);
                row.addView(check);
            }

            // A pick saves the id and re-renders the list. The sample is stopped and its button
            // reset because it may still be playing the previous preset.
            row.setOnClickListener(v -> {
                RecordPrefs.setVoiceEffectId(requireContext(), preset.id);
                AnalyticsClient.trackVoicePick(preset.id);
                NextRecordingNotice.notifyIfRecording(requireContext());
                voiceSample.cancel();
                resetSampleButton();
                render();
            });
            container.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));

            // Dividers go only between rows, never after the last. Their height is round(density)
            // px but at least 1, so 3 px at density 2.75, and they are inset on the left by the
            // row padding.
            if (i < presets.length - 1) {
                View divider = new View(requireContext());
                divider.setBackgroundColor(requireContext().getColor(R.color.divider));
                LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, Math.round(density)));
                dividerParams.leftMargin = hPad;
                container.addView(divider, dividerParams);
            }
        }
    }

    /** 单条试听：不调整选中档位。 */
    private TextView buildRowPreview(@NonNull VoicePreset preset, float density) {
        TextView play = new TextView(requireContext());
        play.setText("试听");
        play.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        play.setTextColor(requireContext().getColor(R.color.accent));
        // The 10dp by 6dp padding is converted with the same density as the rows.
        int horizontalPadding = Math.round(10 * density);
        int verticalPadding = Math.round(6 * density);
        play.setPadding(horizontalPadding, verticalPadding,
                horizontalPadding, verticalPadding);
        play.setBackgroundResource(R.drawable.bg_voice_preview_chip);
        play.setOnClickListener(v -> previewPreset(preset));
        return play;
    }

    /**
     * Uses the shared voiceSample, so it replaces any sample already playing. The mic preview is
     * cancelled first so only one audio path runs. Both interrupted buttons are reset, since a
     * cancelled run sends no callback; failures are reported.
     */
    private void previewPreset(@NonNull VoicePreset preset) {
        // Returns before cancelling anything, so auditions already running keep playing during a
        // recording.
        if (RecordingStateBus.isRecording()) {
            Toast.makeText(requireContext(), "录制中无法试听", Toast.LENGTH_SHORT).show();
            return;
        }
        voicePreview.cancel();
        resetPreviewButton();
        resetSampleButton();
        voiceSample.play(requireContext(), preset, new VoiceSample.Listener() {
            // The chip has no progress state to show, so only failures are surfaced.
            @Override public void onPreparing() { }
            @Override public void onPlaying() { }
            @Override public void onFinished() { }

            @Override
            public void onFailed(String message) {
                // The callback can arrive after the fragment is removed, when requireContext would
                // throw.
                if (isAdded()) {
                    Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void playSample() {
        // Tracked before the recording check, so refused taps are counted too.
        AnalyticsClient.trackVoicePreview("sample");
        if (RecordingStateBus.isRecording()) {
            Toast.makeText(requireContext(), "录制中无法试听", Toast.LENGTH_SHORT).show();
            return;
        }
        voicePreview.cancel();
        // The cancelled preview will not restore its own button, so it is reset here.
        resetPreviewButton();
        // The button stays disabled until onFinished or onFailed runs, or another audition
        // interrupts it.
        sampleButton.setEnabled(false);
        // Plays the saved preset, not one auditioned through a row chip.
        VoicePreset preset = RecordPrefs.getVoicePreset(requireContext());
        voiceSample.play(requireContext(), preset, new VoiceSample.Listener() {
            @Override
            public void onPreparing() {
                // The label moves from preparing to playing, then to a replay prompt once the
                // sample finishes.
                sampleButton.setText("准备示例…");
            }

            @Override
            public void onPlaying() {
                sampleButton.setText("播放中…");
            }

            @Override
            public void onFinished() {
                sampleButton.setText("再听一次");
                sampleButton.setEnabled(true);
            }

            @Override
            public void onFailed(String message) {
                // A failed run restores the idle label and re-enables the button before the error
                // is shown.
                resetSampleButton();
                if (isAdded()) {
                    Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void resetSampleButton() {
        // Null until onViewCreated assigns it, and the reset is skipped in that case.
        if (sampleButton == null) {
            return;
        }
        sampleButton.setText("播放示例");
        sampleButton.setEnabled(true);
    }

    private void resetPreviewButton() {
        if (previewButton == null) {
            return;
        }
        previewButton.setText("试听当前效果");
        previewButton.setEnabled(true);
    }

    private void startPreview() {
        // Tracked before either check, so refused taps and permission prompts are counted as well.
        AnalyticsClient.trackVoicePreview("record");
        if (RecordingStateBus.isRecording()) {
            Toast.makeText(requireContext(), "录制中无法试听", Toast.LENGTH_SHORT).show();
            return;
        }
        // Without RECORD_AUDIO this call launches the request and ends; on a grant, the launcher
        // callback calls startPreview again.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            recordAudioPermission.launch(Manifest.permission.RECORD_AUDIO);
            return;
        }
        // The button stays disabled until onFinished or onFailed runs, or an audition interrupts
        // it. Each restores it.
        previewButton.setEnabled(false);
        // Records with the saved preset. The label moves from recording to playback to a retry
        // prompt, and a failure resets it.
        voicePreview.start(RecordPrefs.getVoicePreset(requireContext()), new VoicePreview.Listener() {
            @Override
            public void onRecording() {
                previewButton.setText("说句话…（2 秒）");
            }

            @Override
            public void onPlaying() {
                previewButton.setText("回放中…");
            }

            @Override
            public void onFinished() {
                previewButton.setText("再试一次");
                previewButton.setEnabled(true);
            }

            @Override
            public void onFailed(String message) {
                resetPreviewButton();
                if (isAdded()) {
                    Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}

package com.brilelio.jjlp;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.card.MaterialCardView;

public class LicensesFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_licenses, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        view.findViewById(R.id.btn_back).setOnClickListener(v -> requireActivity().finish());

        LinearLayout container = view.findViewById(R.id.container_licenses);
        // Pixels per dp; for example, at density 2.75 the 12 dp card radius becomes 33 px and the
        // 16 dp padding rounds to 44 px.
        float density = getResources().getDisplayMetrics().density;

        // One card is appended per entry; an empty list leaves the container empty.
        for (OpenSourceLicense lic : OpenSourceLicense.all()) {
            container.addView(buildCard(lic, density));
        }
    }

    private View buildCard(OpenSourceLicense lic, float density) {
        MaterialCardView card = new MaterialCardView(requireContext());
        card.setRadius(12 * density);
        card.setCardElevation(0);
        card.setCardBackgroundColor(requireContext().getColor(R.color.card_bg));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Spacing between cards comes from each card's own bottom margin, so the last card also
        // has 12 dp below it.
        cardParams.bottomMargin = Math.round(12 * density);
        card.setLayoutParams(cardParams);

        LinearLayout inner = new LinearLayout(requireContext());
        inner.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(16 * density);
        inner.setPadding(pad, pad, pad, pad);

        TextView nameView = new TextView(requireContext());
        nameView.setText(lic.name);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        nameView.setTypeface(null, Typeface.BOLD);
        nameView.setTextColor(requireContext().getColor(R.color.text_primary));
        inner.addView(nameView);

        TextView usageView = new TextView(requireContext());
        usageView.setText(lic.usage);
        usageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // Adds 2 dp of extra space between lines while leaving the line-height multiplier at 1.
        usageView.setLineSpacing(2 * density, 1.0f);
        usageView.setTextColor(requireContext().getColor(R.color.text_secondary));
        LinearLayout.LayoutParams usageParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        usageParams.topMargin = Math.round(4 * density);
        inner.addView(usageView, usageParams);

        TextView copyrightView = new TextView(requireContext());
        copyrightView.setText(lic.copyright);
        copyrightView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        copyrightView.setTextColor(requireContext().getColor(R.color.text_hint));
        LinearLayout.LayoutParams copyrightParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        copyrightParams.topMargin = Math.round(8 * density);
        inner.addView(copyrightView, copyrightParams);

        TextView licenseFullView = new TextView(requireContext());
        licenseFullView.setText(lic.license);
        licenseFullView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        licenseFullView.setLineSpacing(2 * density, 1.0f);
        licenseFullView.setTextColor(requireContext().getColor(R.color.text_hint));
        // Starts collapsed; GONE rather than INVISIBLE so the hidden text takes no space in the
        // card.
        licenseFullView.setVisibility(View.GONE);

        LinearLayout.LayoutParams licenseParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        licenseParams.topMargin = Math.round(10 * density);

        TextView toggleView = new TextView(requireContext());
        toggleView.setText("查看许可全文");
        toggleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        toggleView.setTextColor(requireContext().getColor(R.color.accent));
        LinearLayout.LayoutParams toggleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        toggleParams.topMargin = Math.round(10 * density);

        // The full text's visibility is the only toggle state: anything other than VISIBLE counts
        // as hidden, so the first tap shows the text and switches the label to the collapse
        // wording, and the next tap hides it and restores the label.
        toggleView.setOnClickListener(v -> {
            boolean show = (licenseFullView.getVisibility() != View.VISIBLE);
            licenseFullView.setVisibility(show ? View.VISIBLE : View.GONE);
            toggleView.setText(show ? "收起许可全文" : "查看许可全文");
        });
        // The toggle is added before the full text, so the text expands below it.
        inner.addView(toggleView, toggleParams);
        inner.addView(licenseFullView, licenseParams);

        card.addView(inner);
        return card;
    }
}

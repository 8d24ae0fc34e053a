/*
 * Builds the styled buttons and layout params for the floating panel, all bound to one Context and
 * sized through FloatingPanelMetrics. createCenterCompositeBlock and setCenterBlockColor work as a
 * pair: the second reaches the block through the button's parent and treats that parent's
 * background as a GradientDrawable, so it depends on the block being built by
 * createCenterActionBlock.
 */
package com.brilelio.jjlp.floating;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * 浮窗控件工厂（绑定一个 Context）：换算走 [FloatingPanelMetrics]，
 * 中央块与槽间空白走 [FloatingMiniBarHelper] 的迷你条契约。
 */
public final class FloatingUiKit {

    private final Context context;

    public FloatingUiKit(Context context) {
        this.context = context;
    }

    public int dp(float value) {
        return FloatingPanelMetrics.dp(context, value);
    }

    /**
     * 中央复合块：圆角纯色块里放一个透明底的按钮（第 0 个子 view），iconRes 非 0 时图标在文字上方。
     * 块的颜色之后用 [setCenterBlockColor] 改。
     */
    public LinearLayout createCenterCompositeBlock(String label, int iconRes, String color) {
        LinearLayout block = FloatingMiniBarHelper.createCenterActionBlock(
                context, Color.parseColor(color));
        Button button = plainButton(label);
        // The block supplies the color, so the button's own background is removed and the block's
        // color shows through.
        button.setBackground(null);
        // An iconRes of 0 sets no drawable, leaving a text-only button; otherwise the icon goes in
        // the top slot above the text.
        button.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
        block.addView(button, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return block;
    }

    /** 改中央复合块的底色；button 须是 [createCenterCompositeBlock] 里的按钮。 */
    public void setCenterBlockColor(Button button, String color) {
        ((GradientDrawable) ((View) button.getParent()).getBackground())
                .setColor(Color.parseColor(color));
    }

    /** 完整面板的功能按钮：白字、圆角纯色底。 */
    public Button createFuncButton(String label, String color, int textSizeSp) {
        Button button = plainButton(label);
        button.setTextSize(textSizeSp);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor(color));
        bg.setCornerRadius(dp(8));
        button.setBackground(bg);
        return button;
    }

    /** 按钮行里的一格：等分宽度、40dp 高；withStartMargin 时前面留一个槽间空白。 */
    public LinearLayout.LayoutParams windowButtonLayoutParams(boolean withStartMargin) {
        // A width of 0 with weight 1 makes the cells share the row equally; e.g. three cells in a
        // 300px row get 100px each when none has a start margin.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(40), 1f);
        if (withStartMargin) {
            lp.setMarginStart(FloatingMiniBarHelper.miniGapPx(context));
        }
        return lp;
    }

    /** 去掉系统按钮的最小尺寸、内边距与全大写，尺寸全由所在槽决定。 */
    private Button plainButton(String label) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        // Both minimums are cleared because TextView's setMinWidth and View's setMinimumWidth are
        // separate limits, and either one left in place keeps a system minimum size.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(0, 0, 0, 0);
        return button;
    }
}

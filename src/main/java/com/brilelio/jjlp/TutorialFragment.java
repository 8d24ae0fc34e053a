/*
 * Builds the tutorial page entirely in code. For each row of SECTIONS it adds a bold title and a
 * body TextView to a vertical LinearLayout. The layout is wrapped in a ScrollView so long text can
 * scroll.
 */
package com.brilelio.jjlp;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * 首页「教程」页：纯代码排版的使用说明，每节一个标题加一段正文。
 */
public class TutorialFragment extends Fragment {

    /**
     * Each row is {title, body} and rows appear in array order. onCreateView reads indexes 0 and
     * 1, so a row with fewer than two entries throws.
     */
    private static final String[][] SECTIONS = {
            {"1. 开启权限", "在「功能」页开启悬浮窗权限（必需）和通知权限（录制时可在通知栏停止）。"},
            {"2. 录屏", "点「录屏」卡片打开悬浮录制器，点「录制」并在系统弹窗中确认即开始。"
                    + "录制中面板收成贴边的小圆点，点它、点通知栏或在设置中开启的锁屏 / 摇一摇都可停止，"
                    + "到达定时停止时长会自动保存。"},
            {"3. 截图", "点「截图」卡片，或在悬浮面板上点模式键切到截图器，点「截图」抓取当前屏幕并保存到相册。"},
            {"4. 悬浮面板", "按住面板可拖动位置；点缩放键展开或收回完整面板；「收起」把面板收成贴边小尾巴，"
                    + "点小尾巴再展开；「回到App」回到本应用；「关闭」关掉面板（录制中不能关闭）。"},
            {"5. 涂鸦与摄像头", "「涂鸦」打开全屏画板，手指画的笔迹会录进视频，再点一次或点「退出涂鸦」关闭。"
                    + "「摄像头」在屏幕上显示摄像头画面，可拖动、双指缩放，单击画面可换形象、前后摄像头和形状。"},
            {"6. 变声", "「变声」选择麦克风变声效果，可先试听；只改变录进视频的麦克风声音。"},
            {"7. 回放", "「回放」或底部「回放」页查看录像和截图，可播放、分享和剪辑。"},
            {"8. 设置", "面板上的「设置」可在录制其他应用时直接调整画质、宽高比、方向、倒计时、声音来源、"
                    + "定时停止等；「我的」页的设置中也能修改。"},
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        float density = getResources().getDisplayMetrics().density;
        // 16dp converted to pixels and rounded. At density 3.0 this gives 48px, so the page's top
        // padding pad / 2 is 24px and a title's bottom padding pad / 4 is 12px. Integer division
        // rounds down: density 1.5 gives 24, 12 and 6.
        int pad = Math.round(16 * density);
        LinearLayout page = new LinearLayout(requireContext());
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(pad, pad / 2, pad, pad);
        for (String[] section : SECTIONS) {
            TextView title = new TextView(requireContext());
            title.setText(section[0]);
            title.setTextColor(requireContext().getColor(R.color.text_primary));
            // Sizes in DIP scale with screen density but, unlike SP, not with the system font-size
            // setting.
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
            title.setTypeface(null, Typeface.BOLD);
            title.setPadding(0, pad, 0, pad / 4);
            page.addView(title);
            TextView body = new TextView(requireContext());
            body.setText(section[1]);
            body.setTextColor(requireContext().getColor(R.color.text_hint));
            body.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
            body.setLineSpacing(0, 1.2f);
            page.addView(body);
        }
        // A ScrollView holds a single child, so the whole column goes in as one view.
        ScrollView scroll = new ScrollView(requireContext());
        scroll.addView(page);
        return scroll;
    }
}

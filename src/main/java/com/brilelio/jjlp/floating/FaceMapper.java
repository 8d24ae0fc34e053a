package com.brilelio.jjlp.floating;

/**
 * 人脸框换算：把 Camera2 人脸统计的传感器坐标（有效像素区）换到竖直、前置已镜像的预览画面上，
 * 得到 {@link AvatarView#setFace} 要的位姿（画面比例 0..1）。
 */
final class FaceMapper {

    /** 预览画面上的人脸位姿 */
    static final class Face {
        /** 人脸中心，占画面宽 / 高的比例 */
        final float centerX, centerY;
        /** 脸宽占画面宽的比例（0.35 为常态） */
        final float sizeRatio;
        /** 两眼连线在屏幕上的倾角（度，顺时针为正）；缺任一只眼为 0 */
        final float rollDegrees;

        Face(float centerX, float centerY, float sizeRatio, float rollDegrees) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.sizeRatio = sizeRatio;
            this.rollDegrees = rollDegrees;
        }
    }

    private final int width, height, orientation;
    private final boolean mirror;
    /** 转正后画面的宽高（像素），算倾角时把比例换回像素，横竖缩放才一致 */
    private final float uprightW, uprightH;

    FaceMapper(int activeLeft, int activeTop, int activeWidth, int activeHeight,
               int sensorOrientationDegrees, boolean frontFacing) {
        // Face bounds and landmarks already count from the active array's top-left.
        width = activeWidth;
        height = activeHeight;
        orientation = sensorOrientationDegrees;
        mirror = frontFacing;
        boolean quarter = orientation == 90 || orientation == 270;
        uprightW = quarter ? height : width;
        uprightH = quarter ? width : height;
    }

    /** 人脸框（传感器坐标）+ 两眼 {x, y}（可为 null）→ 预览上的位姿，从不返回 null */
    Face map(int l, int t, int r, int b, int[] leftEye, int[] rightEye) {
        float[] center = toPreview((l + r) / 2f, (t + b) / 2f);
        // After a quarter turn the face's on-screen width runs along the sensor's height.
        float size = (orientation == 90 || orientation == 270)
                ? (b - t) / (float) height : (r - l) / (float) width;
        float roll = 0f;
        if (leftEye != null && rightEye != null) {
            float[] leftPoint = toPreview(leftEye[0], leftEye[1]);
            float[] rightPoint = toPreview(rightEye[0], rightEye[1]);
            float dx = (rightPoint[0] - leftPoint[0]) * uprightW;
            float dy = (rightPoint[1] - leftPoint[1]) * uprightH;
            // Measured from whichever eye is further left on screen, so mirroring and the
            // camera's left/right convention do not flip the sign. Level eyes give 0.
            if (dx < 0) {
                dx = -dx;
                dy = -dy;
            }
            roll = (float) Math.toDegrees(Math.atan2(dy, dx));
        }
        return new Face(center[0], center[1], size, roll);
    }

    /** 传感器点 → 预览比例：先按传感器朝向顺时针转正，前置再左右镜像 */
    private float[] toPreview(float x, float y) {
        float u = x / width;
        float v = y / height;
        float px, py;
        switch (orientation) {
            case 90:  px = 1 - v; py = u;     break;
            case 180: px = 1 - u; py = 1 - v; break;
            case 270: px = v;     py = 1 - u; break;
            default:  px = u;     py = v;     break;
        }
        return new float[]{mirror ? 1 - px : px, py};
    }
}

// Stand-in for the CSJ/GroMore ad SDK (not served from any registry): an ad request; the builder keeps its values.
package com.bytedance.sdk.openadsdk;

public class AdSlot {
    private String codeId;
    private int imageWidthPx;
    private int imageHeightPx;
    private float expressWidthDp;
    private float expressHeightDp;

    public static class Builder {
        private final AdSlot slot = new AdSlot();

        public Builder setCodeId(String codeId) {
            slot.codeId = codeId;
            return this;
        }

        public Builder setImageAcceptedSize(int widthPx, int heightPx) {
            slot.imageWidthPx = widthPx;
            slot.imageHeightPx = heightPx;
            return this;
        }

        public Builder setExpressViewAcceptedSize(float widthDp, float heightDp) {
            slot.expressWidthDp = widthDp;
            slot.expressHeightDp = heightDp;
            return this;
        }

        public AdSlot build() {
            return slot;
        }
    }
}

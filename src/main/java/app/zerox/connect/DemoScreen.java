/*
 * Paints a placeholder desktop bitmap for a display number. Display 1 gets a 1280×720 landscape
 * project board with three cards, and any other number gets a 720×1280 portrait calendar with four
 * rows. One Paint is reused throughout, so each section sets its own color, size and typeface
 * before drawing. A shared header and footer frame both layouts.
 */
package app.zerox.connect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

final class DemoScreen {
    static Bitmap draw(int display) {
        int width = display == 1 ? 1280 : 720;
        int height = display == 1 ? 720 : 1280;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawColor(0xFFDBE9F8);
        // The margin scales with width: 1280/18 gives 71 for landscape and 720/18 gives 40 for
        // portrait.
        int margin = width / 18;
        paint.setColor(0xFFFDFEFF);
        canvas.drawRoundRect(margin, margin, width - margin, height - margin - 24, 24, 24, paint);
        paint.setColor(0xFF1C4778);
        paint.setTextSize(26);
        canvas.drawText(
                UiText.t("ZeroX Connect  /  示範桌面", "ZeroX Connect  /  Demo desktop"),
                margin + 32, margin + 58, paint);
        paint.setTextSize(42);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText(
                display == 1 ? UiText.t("專案工作區", "Project workspace") : UiText.t("工作行事曆", "Work calendar"),
                margin + 32, margin + 136, paint);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(27);
        if (display == 1) {
            String[] titles = {
                    UiText.t("畫面配置", "Screen layout"),
                    UiText.t("文字排版", "Typography"),
                    UiText.t("圖表測試", "Chart review")
            };
            // The 104 covers 32 pixels of padding on each side plus two 20-pixel gaps, so each
            // landscape card is (1280 - 142 - 104) / 3 ≈ 344.7 pixels wide.
            float cardWidth = (width - margin * 2 - 104) / 3.0F;
            for (int index = 0; index < 3; index++) {
                float left = margin + 32 + index * (cardWidth + 20);
                int top = margin + 190;
                paint.setColor(new int[]{0xFFE0ECFF, 0xFFD9F2EF, 0xFFF1E9FD}[index]);
                canvas.drawRoundRect(left, top, left + cardWidth, top + 240, 18, 18, paint);
                paint.setColor(0xFF254666);
                canvas.drawText(titles[index], left + 20, top + 52, paint);
                for (int line = 0; line < 4; line++) {
                    int lineTop = top + 85 + line * 32;
                    float lineWidth = cardWidth - 80;
                    paint.setColor(0xFF739BBF);
                    // Bar length cycles: (line + index) % 4 + 1 runs from 1 to 4, so each bar
                    // spans 35 pixels plus one to four fifths of cardWidth - 80. The pattern
                    // shifts one step per card, so no two cards look alike.
                    canvas.drawRoundRect(left + 20, lineTop, left + 55 + lineWidth * ((line + index) % 4 + 1) / 5, lineTop + 10, 5, 5, paint);
                }
            }
        } else {
            String[] times = {"09:00", "10:30", "13:00", "15:00"};
            String[] labels = {
                    UiText.t("工作規劃", "Work plan"),
                    UiText.t("設計討論", "Design review"),
                    UiText.t("檢查測試", "Test review"),
                    UiText.t("整理紀錄", "Organize notes")
            };
            for (int row = 0; row < 4; row++) {
                // Rows step 185 pixels and each tile is 156 pixels tall. In portrait, the last row
                // starts at 40 + 190 + 555 = 785 and ends at 941, well above the footer.
                int top = margin + 190 + row * 185;
                paint.setColor(row % 2 == 0 ? 0xFFE2EDFF : 0xFFE2F4EE);
                canvas.drawRoundRect(margin + 32, top, width - margin - 32, top + 156, 16, 16, paint);
                paint.setColor(0xFF355977);
                canvas.drawText(times[row], margin + 58, top + 50, paint);
                paint.setColor(0xFF213C57);
                canvas.drawText(labels[row], margin + 58, top + 110, paint);
            }
        }
        paint.setColor(0xFF294A6C);
        // The footer band is 46 pixels tall and runs full width. Its text sits 15 pixels above the
        // bottom edge and names the display number.
        canvas.drawRect(0, height - 46, width, height, paint);
        paint.setColor(0xFFF1F8FF);
        paint.setTextSize(21);
        canvas.drawText(
                UiText.t("示範  ·  顯示器 ", "Demo  ·  Display ") + display,
                margin, height - 15, paint);
        return bitmap;
    }
}

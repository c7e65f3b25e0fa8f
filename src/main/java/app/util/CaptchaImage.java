/*
 * Renders a text string into a captcha bitmap. The constructor fixes the size and the starting
 * text position. createBitmap then paints a background-colored rectangle and a diagonal line, and
 * draws each character at a stepped, zigzagging position. Colors and text size are read from the
 * activity's resources, so createBitmap needs a live activity.
 */
package app.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.core.content.ContextCompat;

import org.daldanex.ncd.anm.staging.R;

public class CaptchaImage {

    String text;
    Activity activity;
    private int width;
    private int height;
    private int textX;
    private int textY;

    public CaptchaImage(Activity activity, int width, int height, String text) {

        // If either dimension is zero or negative, both fall back to 200 by 50, so a valid height
        // is never paired with a bad width.
        if (width <=0 || height <=0) {
            width = 200;
            height = 50;
        }

        this.width = width;
        this.height = height;
        this.text = text;
        this.textX = width / 10;
        this.textY = height / 2;
        this.activity = activity;
    }

    public Bitmap createBitmap() {

        Paint paint = new Paint();
        paint.setDither(true);

        paint.setColor(ContextCompat.getColor(activity, R.color.captcha_background_color));

        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);

        canvas.drawRect(0F, 0F, (float) width, (float) height, paint);

        final Paint textPaint = new Paint();
        textPaint.setDither(true);
        final float textSize = activity.getResources().
                getDimension(R.dimen.subtitles_text_size);
        textPaint.setTextSize(textSize);
        textPaint.setColor(ContextCompat.getColor(activity, R.color.black_85));

        int line_x = 5;
        int line_y = (int)30;

        final char[] characters = text.toCharArray();

        Paint linePaint = new Paint();
        linePaint.setColor(ContextCompat.getColor(activity, R.color.captcha_background_color));
        canvas.drawLine(line_x, height, width, line_y, linePaint);
        // Characters advance by a sixth of the width from a start at a tenth; at width 200 the x
        // positions are 20, 53, 86, 119, 152 and 185.
        final int interval = width / 6;
        int x = this.textX;
        int y = this.textY;

        for (int index = 0; index < characters.length; index++) {
            canvas.drawText(characters, index, 1, x, y, textPaint);
            x += interval;
           // noinspection ConstantConditions
            y = (index % 2 == 0) ? y + 18 : y - 15;
        }

        return bitmap;
    }
}

// Stands in for jack.com.verificationcodeview's IdentifyingCodeView (not served in the Maven
// repositories used here): an input of a fixed number of characters, each drawn in its own box.
package jack.com.verificationcodeview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

public class IdentifyingCodeView extends EditText {
    private static final int BOX_COUNT = 6;
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IdentifyingCodeView(Context context) {
        this(context, null);
    }

    public IdentifyingCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(BOX_COUNT)});
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        setSingleLine(true);
        setCursorVisible(false);
        setBackground(null);
        textPaint.setColor(getCurrentTextColor());
        textPaint.setTextSize(getTextSize());
        textPaint.setTextAlign(Paint.Align.CENTER);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        boxPaint.setColor(Color.GRAY);
        setTextColor(Color.TRANSPARENT); // the boxes draw the characters
    }

    /** The characters typed so far. */
    public String getTextContent() {
        return getText().toString();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float gap = boxPaint.getStrokeWidth() * 3;
        float box = Math.min(getHeight() - gap, (getWidth() - gap * (BOX_COUNT + 1)) / BOX_COUNT);
        float top = (getHeight() - box) / 2;
        float left = (getWidth() - box * BOX_COUNT - gap * (BOX_COUNT - 1)) / 2;
        String text = getTextContent();
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        for (int i = 0; i < BOX_COUNT; i++) {
            float x = getScrollX() + left + i * (box + gap);
            canvas.drawRect(x, top, x + box, top + box, boxPaint);
            if (i < text.length()) {
                canvas.drawText(text.substring(i, i + 1), x + box / 2, top + box / 2 - (fm.ascent + fm.descent) / 2, textPaint);
            }
        }
    }
}

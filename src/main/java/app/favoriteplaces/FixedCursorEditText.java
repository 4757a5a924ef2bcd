package app.favoriteplaces;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.widget.EditText;

/**
 * An EditText that hides the system caret and instead draws a static vertical bar in the current
 * text colour, on top of the text.
 */
public class FixedCursorEditText extends EditText {
    private final Paint bar = new Paint();

    public FixedCursorEditText(Context c) {
        super(c);
        // the system caret is hidden; onDraw paints the static bar instead
        setCursorVisible(false);
        // The bar starts in the text colour at construction. setTextColor(int) keeps it in step.
        bar.setColor(getCurrentTextColor());
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        // the bar follows the text colour
        bar.setColor(color);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        invalidate(); // redraw so the bar follows the selection
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        invalidate(); // focus shows or hides the bar
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn after super so the bar sits on top of the text.
        super.onDraw(canvas);
        Layout layout = getLayout();
        int s = getSelectionStart();
        // Shown only while focused with a collapsed selection. A selected range shows no bar.
        if (layout != null && isFocused() && s >= 0 && s == getSelectionEnd()) {
            int line = layout.getLineForOffset(s);
            float x = layout.getPrimaryHorizontal(s) + getCompoundPaddingLeft();
            float top = layout.getLineTop(line) + getExtendedPaddingTop();
            float bottom = layout.getLineBottom(line) + getExtendedPaddingTop();
            // Density 0.75 gives 1.5, raised to 2px. Density 3 gives 6px.
            float w = Math.max(2f, getResources().getDisplayMetrics().density * 2f); // 2dp, at least 2px
            canvas.drawRect(x, top, x + w, bottom, bar);
        }
    }
}

/*
 * Text view that, after the normal text appearance is applied, also reads a line height from the
 * same appearance style when the theme enables it. Two candidate attributes are tried in order,
 * and the first non-negative result is applied.
 */
package app.text;

import app.arrays.HttpConnector;
import app.styleable.StyleableAttrs;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.media.session.g_2;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.telsara.app.R;

public final class LineHeightTextView extends AppCompatTextView {

    public LineHeightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public final void setTextAppearance(Context context, int resId) {
        super.setTextAppearance(context, resId);
        // The theme's textAppearanceLineHeightEnabled flag gates the extra work, with true passed
        // as the third argument; when the flag is false, only the standard appearance applies.
        if(HttpConnector.resolveBoolean(context, R.attr.textAppearanceLineHeightEnabled, true)) {
            TypedArray attributes = context.getTheme().obtainStyledAttributes(resId, StyleableAttrs.LINE_HEIGHT_ATTRS);
            Context viewContext = this.getContext();
            // Holds the two positions within LINE_HEIGHT_ATTRS that are tried in order, 1 then 2;
            // -1 marks "not resolved yet" for the loop.
            int[] style = new int[]{1, 2};
            int lineHeight = -1;
            int index = 0;
            // take the first non-negative value among the two candidate attributes
            while(index < 2 && lineHeight < 0) {
                lineHeight = g_2.p(viewContext, attributes, style[index], -1);
               index++;
            }

            // The TypedArray is recycled right after the reads and before any view update, since
            // no value from it is needed afterwards.
            attributes.recycle();
            // If both candidates gave a negative value, the current line height is left unchanged.
            if(lineHeight >= 0) {
                this.setLineHeight(lineHeight);
            }
        }
    }
}

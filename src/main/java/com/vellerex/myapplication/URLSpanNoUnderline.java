/*
 * Keeps URLSpan's styling and click handling but clears the underline after the parent has set up
 * the paint.
 */
package com.vellerex.myapplication;

import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * A URL span whose text is drawn without underline.
 */
public class URLSpanNoUnderline extends URLSpan {
    public URLSpanNoUnderline(String url) {
        super(url);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }
}

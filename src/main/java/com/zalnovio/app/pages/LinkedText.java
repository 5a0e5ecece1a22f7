/*
 * Clickable text span that holds a link string; subclasses supply click handling and fresh copies
 * through newInstance.
 */
package com.zalnovio.app.pages;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

public abstract class LinkedText extends ClickableSpan {

    protected String mLink;

    public abstract LinkedText newInstance();
    
    public LinkedText() {
    }

    public void setLink(String link) {
        mLink = link;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setTypeface(null);
    }
 }

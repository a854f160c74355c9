/*
 * Note editor that draws dashed ruled lines behind its text and highlights case-insensitive
 * matches of a search term. Setting the text or the search term rebuilds the highlight spans. The
 * highlight colour follows the app's dark theme.
 */
package com.bellatix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.LineHeightSpan;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;

import app.core.Analytics;
import app.core.AppResources;

public class NoteEditText extends EditText {

private Paint paint;
private String searchTerm;
/**
 * A reused set of up to 100 spans, created again whenever the theme colour changes.
 */
private BackgroundColorSpan[] highlightSpans;
private int highlightColor;

public NoteEditText(Context context, AttributeSet attrs) {
  super(context, attrs);
  paint = new Paint();
  searchTerm = null;
  highlightSpans = null;
  highlightColor = 0;
  initPaint();
}

private void highlightMatches() {
  // highlight occurrences of the search term
  Editable text = super.getEditableText();
  String content = text.toString();
  int contentLen = content.length();

  // first remove all highlighting
  BackgroundColorSpan[] spans = text.getSpans(
     0, contentLen, BackgroundColorSpan.class);
  for (int i=0; i<spans.length; i++) {
    text.removeSpan(spans[i]);
  }

  // add new highlighting
  int color = (PtApplication.getApp().isDarkTheme())
     ? 0xFF888800 : Color.YELLOW;
  if (highlightColor != color) {
    // we would have to recreate the highlight spans after changing
    // the color.
    highlightSpans = null;
  }
  highlightColor = color;
  if (searchTerm != null) {
    if (highlightSpans == null) {
      highlightSpans = new BackgroundColorSpan[100];
      for (int i=0; i<highlightSpans.length; i++) {
        highlightSpans[i] = new BackgroundColorSpan(color);
      }
    }
    // Both strings are lowercased with the English locale, so that matching ignores case in the
    // same way on every device.
    String loweredContent = content.toLowerCase(Locale.ENGLISH);
    String loweredSearchTerm = searchTerm.toLowerCase(Locale.ENGLISH);
    int searchTermLen = loweredSearchTerm.length();
    int pos = loweredContent.indexOf(loweredSearchTerm, 0);
    int spanCtr = 0;
    while (pos != -1) {
      text.setSpan(highlightSpans[spanCtr], pos, pos+searchTermLen,
         Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
      spanCtr++;
      // With an empty search term, indexOf keeps finding the same position, so this cap of 100 is
      // what ends the loop.
      if (spanCtr>99) {
        // Don't try to highlight more than 100 terms
        return;
      }
      // The search continues after the current match, so matches never overlap.
      pos = loweredContent.indexOf(loweredSearchTerm, pos + searchTermLen);
    }
  }
}

private synchronized void initPaint() {
  configurePaint();
}

private synchronized void configurePaint() {
  paint.setStyle(Paint.Style.STROKE);
  float density = PtApplication.getDensity();
  float unit = 2 * density;
  // The dash is one unit long, followed by a gap of two units. For example, a density of 3 gives
  // 6-pixel dashes with 12-pixel gaps.
  paint.setPathEffect(new DashPathEffect(new float[] {unit, 2*unit}, 0));
  paint.setColor(0x44000000);
}

@Override
protected synchronized void onDraw(Canvas canvas) {
  // The lines run 5 pixels past the padding on each side.
  int left = getPaddingLeft() - 5;
  int right = getWidth() - getPaddingRight() + 5;
  int startY = getPaddingTop();
  int bottomPadding = getPaddingBottom();
  int lineHeight = getLineHeight();
  int baseline = startY;
  if (getTypeface().equals(AppResources.getInstance().scriptFont)) {
    // Use slightly different spacing of the lines for the custom font
    baseline -= (lineHeight / 8);
  }
  int editorHeight = getHeight() - startY - bottomPadding;
  // One line is drawn per full text line that fits. For example, a height of 1000 with 20 pixels
  // of top and bottom padding and 48-pixel lines gives 960/48 = 20 lines.
  int lines = editorHeight / lineHeight;
  for (int i = 0; i < lines; i++) {
    baseline += lineHeight;
    canvas.drawLine(left, baseline, right, baseline, paint);
  }
  // The lines are drawn before the text so that the text appears on top.
  super.onDraw(canvas);
}

public synchronized void setSearchTerm(String searchTerm) {
  if ((searchTerm == null && this.searchTerm == null)
     || (searchTerm != null && searchTerm.equals(this.searchTerm))) {
    // If it didn't really change then don't do anything
    return;
  }
  this.searchTerm = searchTerm;
  highlightMatches();
  // A layout pass is requested after the highlights are changed.
  requestLayout();
}

@Override
public synchronized void setText(CharSequence text, BufferType type) {
  super.setText(text, type);
  try {
  // The span covers the whole text and is inclusive at both ends, so text typed at either end
  // stays inside it.
  super.getEditableText().setSpan(new PaddedLineSpan(0), 0,
     text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
  } catch (IndexOutOfBoundsException e) {
    Toast.makeText(getContext(), "Error. Note might be too big.", Toast.LENGTH_SHORT).show();
    // Only texts shorter than 10000 characters are logged to analytics. Longer ones just show the
    // toast.
    if (text.length() < 10000) {
      Analytics.logException(new RuntimeException("Exception when setting span on text of length " + text.length(), e));
    }
  }
  highlightMatches();
}

private class PaddedLineSpan implements LineHeightSpan {

private final int padding;

PaddedLineSpan(int padding) {
  this.padding = padding;
}

@Override
public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight,
                         Paint.FontMetricsInt fm) {
    // Widens the line's ascent and descent by the padding. With the 0 passed in setText, line
    // heights stay unchanged.
    fm.ascent -= this.padding;
    fm.descent += this.padding;
}
}

}

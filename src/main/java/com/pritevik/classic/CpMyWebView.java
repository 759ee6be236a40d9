/*
 * WebView subclass that consumes every long click instead of running WebView's own long-click
 * handling, while passing touch events straight to the parent.
 */
package com.pritevik.classic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class CpMyWebView extends WebView {
  public CpMyWebView(Context context) {
    super(context);
  }
  public CpMyWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  public CpMyWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }
  public CpMyWebView(Context context, AttributeSet attrs, int defStyle, boolean pb) {
    super(context, attrs, defStyle, pb);
  }
  // suppress the long-click handling of the WebView
  @Override
   public boolean performLongClick() {
      // Returning true reports the long click as handled, and super is never called.
      return true;
   }
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return super.onTouchEvent(event);
  }
}

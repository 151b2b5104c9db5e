package app.zerox.connect;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Context;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import org.json.JSONObject;

/**
 * Accessibility service that performs an approved viewer's input in the one app chosen for the
 * session. CastInput passes on the "event" of each {"type":"input","frame":..,"sequence":..,
 * "event":{..}} message. Coordinates are screen pixels within the accepted width and height:
 * <ul>
 * <li>{"kind":"tap","x":540,"y":1200}</li>
 * <li>{"kind":"drag","x":540,"y":1800,"toX":540,"toY":600,"ms":300}: one finger from (x, y) to
 * (toX, toY) in ms milliseconds (300 when left out, at most 60000). A drag that stays in place is
 * a long press.</li>
 * <li>{"kind":"text","text":"hello"}: replaces the text of the focused field.</li>
 * </ul>
 * The viewer maps its gamepad to taps and drags itself. Other events are ignored.
 *
 * Every event is checked first: the chosen app's window must hold input focus, and its content
 * must be readable and not marked sensitive. Android withholds sensitive content from services
 * that are not accessibility tools. These checks read window and node information only, so no
 * frame is taken.
 */
public final class PhoneInputService extends AccessibilityService {
  static PhoneInputService current;
  private Object grant;
  private String target;
  private int width;
  private int height;

  /**
   * Any app with a launcher entry except this one.
   */
  static boolean allowedTarget(Context context, String packageName) {
    return packageName != null && !packageName.equals(context.getPackageName())
        && context.getPackageManager().getLaunchIntentForPackage(packageName) != null;
  }

  /**
   * Turning the service on or off changes whether a running share can offer input, so its viewers
   * are told again.
   */
  @Override protected void onServiceConnected() {
    current = this;
    if (PhoneShareService.current != null) PhoneShareService.current.refreshInput();
  }

  @Override public void onDestroy() {
    if (current == this) current = null;
    if (PhoneShareService.current != null) PhoneShareService.current.refreshInput();
    super.onDestroy();
  }

  @Override public void onAccessibilityEvent(AccessibilityEvent event) { }

  @Override public void onInterrupt() { }

  boolean foreground(String packageName) {
    return window(packageName) != null;
  }

  /**
   * Starts the session for grant. A session held by any earlier grant ends here.
   */
  boolean begin(Object grant, String packageName, int width, int height) {
    if (grant == null || !allowedTarget(this, packageName) || usable(packageName) == null) {
      return false;
    }
    this.grant = grant; target = packageName; this.width = width; this.height = height;
    return true;
  }

  void input(Object grant, JSONObject event) {
    if (grant == null || grant != this.grant || event == null) return;
    AccessibilityWindowInfo window = usable(target);
    if (window == null) return;
    String kind = event.optString("kind");
    if ("text".equals(kind)) {
      AccessibilityNodeInfo field = focusedField(window.getRoot());
      if (field == null || field.isPassword() || field.isAccessibilityDataSensitive()) return;
      Bundle text = new Bundle();
      text.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
          event.optString("text"));
      field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, text);
      return;
    }
    boolean drag = "drag".equals(kind);
    if (!drag && !"tap".equals(kind)) return;
    float x = (float) event.optDouble("x"), y = (float) event.optDouble("y");
    float toX = drag ? (float) event.optDouble("toX") : x;
    float toY = drag ? (float) event.optDouble("toY") : y;
    // NaN from a missing number fails these comparisons too.
    if (!(x >= 0 && x < width && toX >= 0 && toX < width && y >= 0 && y < height
        && toY >= 0 && toY < height) || !reaches(x, y)) return;
    Path path = new Path();
    path.moveTo(x, y);
    path.lineTo(toX, toY);
    long duration = drag ? Math.max(1L, Math.min(event.optLong("ms", 300L),
        GestureDescription.getMaxGestureDuration())) : 50L;
    dispatchGesture(new GestureDescription.Builder()
        .addStroke(new GestureDescription.StrokeDescription(path, 0L, duration)).build(), null, null);
  }

  /**
   * Ends the session only if grant still holds it, so a late clear cannot end a newer one.
   */
  void clear(Object grant) {
    if (grant == this.grant) {
      this.grant = null; target = null;
    }
  }

  /**
   * The focused application window when its content belongs to packageName, otherwise null.
   */
  private AccessibilityWindowInfo window(String packageName) {
    for (AccessibilityWindowInfo window : getWindows()) {
      AccessibilityNodeInfo root = window.isFocused()
          && window.getType() == AccessibilityWindowInfo.TYPE_APPLICATION ? window.getRoot() : null;
      if (root != null && TextUtils.equals(packageName, root.getPackageName())) return window;
    }
    return null;
  }

  /**
   * The app's window in front with content that is readable and not marked sensitive, otherwise
   * null. Only reached on API 34 or newer, where PhoneShareService enables control.
   */
  private AccessibilityWindowInfo usable(String packageName) {
    AccessibilityWindowInfo window = window(packageName);
    AccessibilityNodeInfo root = window == null ? null : window.getRoot();
    return root == null || root.isAccessibilityDataSensitive() ? null : window;
  }

  /**
   * A touch goes to the window under its first point, so the topmost window there must be the
   * app's own: not the status bar, the keyboard or another app's overlay.
   */
  private boolean reaches(float x, float y) {
    Rect bounds = new Rect();
    AccessibilityWindowInfo top = null;
    for (AccessibilityWindowInfo window : getWindows()) {
      window.getBoundsInScreen(bounds);
      if (bounds.contains((int) x, (int) y) && (top == null || window.getLayer() > top.getLayer())) {
        top = window;
      }
    }
    AccessibilityNodeInfo root = top == null ? null : top.getRoot();
    return root != null && TextUtils.equals(target, root.getPackageName());
  }

  private static AccessibilityNodeInfo focusedField(AccessibilityNodeInfo node) {
    if (node == null || node.isFocused() && node.isEditable()) return node;
    for (int i = 0; i < node.getChildCount(); i++) {
      AccessibilityNodeInfo found = focusedField(node.getChild(i));
      if (found != null) return found;
    }
    return null;
  }
}

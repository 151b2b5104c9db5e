/*
 * Robolectric tests of PhoneInputService, which turns JSON input events from a viewer into
 * gestures and text entry in one chosen app. connect registers com.example.notes as a launcher app
 * and starts the service. It builds an app window holding a focused editable field and a password
 * field, with a system status bar above it, and disconnect destroys the service. Each test starts
 * input with a grant object. Through the dispatched gestures and the nodes' performed actions, the
 * tests check that events take effect only while that grant holds, only on the focused app window,
 * only within the screen and never on content marked sensitive.
 */
package app.zerox.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static android.view.accessibility.AccessibilityWindowInfo.TYPE_APPLICATION;
import static android.view.accessibility.AccessibilityWindowInfo.TYPE_SYSTEM;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Pair;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class PhoneInputServiceTest {
  private static final String NOTES = "com.example.notes";
  /**
   * Serves as an identity token: the tests expect events to take effect only when passed with the
   * same object that begin was given.
   */
  private final Object grant = new Object();
  private ServiceController<PhoneInputService> controller;
  private PhoneInputService service;
  private ShadowAccessibilityService system;
  private AccessibilityNodeInfo root;
  private AccessibilityNodeInfo field;
  private AccessibilityNodeInfo password;
  private AccessibilityWindowInfo notes;

  @Before public void connect() {
    ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    ComponentName main = new ComponentName(NOTES, NOTES + ".Main");
    // Gives the notes package a main activity with a launcher filter, as an installed app would
    // have.
    packages.addActivityIfNotPresent(main);
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    packages.addIntentFilterForActivity(main, launcher);
    controller = Robolectric.buildService(PhoneInputService.class).create();
    service = controller.get();
    // Called directly, because building the service with Robolectric does not connect it to the
    // accessibility system.
    service.onServiceConnected();
    system = shadowOf(service);
    root = node(NOTES);
    field = AccessibilityNodeInfo.obtain();
    field.setEditable(true);
    field.setFocused(true);
    password = AccessibilityNodeInfo.obtain();
    password.setEditable(true);
    password.setPassword(true);
    shadowOf(root).addChild(password);
    shadowOf(root).addChild(field);
    // The app window is on layer 1 and covers y 0 to 2200 of a 2400-high screen; the window helper
    // gives it focus.
    notes = window(TYPE_APPLICATION, 1, new Rect(0, 0, 1080, 2200), root);
    // The status bar lies above the app, and the app leaves the bottom of the screen free.
    system.setWindows(Arrays.asList(notes, window(TYPE_SYSTEM, 2, new Rect(0, 0, 1080, 80), node(null))));
  }

  /**
   * Turns the service off again, so that later tests see no running service.
   */
  @After public void disconnect() {
    controller.destroy();
  }

  @Test public void viewerTapsAndTypesInTheChosenAppOnlyWhileItsGrantHolds() throws JSONException {
    Context context = RuntimeEnvironment.getApplication();
    assertSame(service, PhoneInputService.current);
    assertTrue(PhoneInputService.allowedTarget(context, NOTES));
    assertFalse(PhoneInputService.allowedTarget(context, context.getPackageName()));
    assertFalse(PhoneInputService.allowedTarget(context, null));
    assertTrue(service.foreground(NOTES));
    // begin takes the grant, the target package and a screen size of 1080 × 2400, and returns true
    // when input can start.
    assertTrue(service.begin(grant, NOTES, 1080, 2400));

    // A tap is expected as a stroke that starts and ends at the same point, with the fractional x
    // kept.
    input(grant, "{kind:'tap',x:300.5,y:700}");
    assertArrayEquals(new float[] {300.5f, 700, 300.5f, 700}, stroke(0), 0.01f);
    input(grant, "{kind:'text',text:'hello'}");
    List<Pair<Integer, Bundle>> actions = shadowOf(field).getPerformedActionsWithArgs();
    assertEquals(1, actions.size());
    assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, (int) actions.get(0).first);
    assertEquals("hello", actions.get(0).second
        .getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE));
    field.setFocused(false);
    password.setFocused(true);
    // With focus moved to the password field, the text is entered nowhere.
    input(grant, "{kind:'text',text:'secret'}");
    assertTrue(shadowOf(password).getPerformedActions().isEmpty());

    // An event or a clear with another object is ignored, and the grant stays in force.
    input(new Object(), "{kind:'tap',x:300,y:700}");
    service.clear(new Object());
    input(grant, "{kind:'tap',x:300,y:700}");
    service.clear(grant);
    input(grant, "{kind:'tap',x:300,y:700}");
    // Two gestures: the first tap and the one before clear(grant), while the tap after clear is
    // dropped.
    assertEquals(2, system.getGesturesDispatched().size());
  }

  @Test public void gesturesStartOnlyOnTheAppWindowAndStayOnScreen() throws JSONException {
    service.begin(grant, NOTES, 1080, 2400);
    // y 40 lies in the status bar, above the app.
    input(grant, "{kind:'tap',x:540,y:40}");
    // y 2300 is on screen but below the app's window, which ends at 2200.
    input(grant, "{kind:'tap',x:540,y:2300}");
    // A drag ending off screen, at x -1, is dropped.
    input(grant, "{kind:'drag',x:540,y:900,toX:-1,toY:900}");
    // An end at y 2400 equals the screen height, and it is dropped too.
    input(grant, "{kind:'drag',x:540,y:900,toX:540,toY:2400}");
    // An event with no kind does nothing.
    input(grant, "{x:540,y:900}");
    assertTrue(system.getGesturesDispatched().isEmpty());

    // A popup of the app itself lies above its main window.
    AccessibilityWindowInfo popup = window(TYPE_APPLICATION, 3, new Rect(0, 800, 1080, 1000), node(NOTES));
    shadowOf(popup).setFocused(false);
    system.setWindows(Arrays.asList(notes, popup));
    // A drag that starts on the app's own popup is accepted, and ms sets the stroke's duration.
    input(grant, "{kind:'drag',x:100,y:900,toX:1000,toY:300,ms:700}");
    assertArrayEquals(new float[] {100, 900, 1000, 300}, stroke(0), 0.01f);
    assertEquals(700, system.getGesturesDispatched().get(0).description().getStroke(0).getDuration());
  }

  @Test public void nothingIsPerformedWhileAnotherWindowHasFocusOrTheAppIsProtected() throws JSONException {
    service.begin(grant, NOTES, 1080, 2400);
    // Another app's full-screen window now has focus and lies above the notes window.
    shadowOf(notes).setFocused(false);
    system.setWindows(Arrays.asList(notes,
        window(TYPE_APPLICATION, 3, new Rect(0, 0, 1080, 2400), node("com.example.mail"))));
    assertFalse(service.foreground(NOTES));
    input(grant, "{kind:'tap',x:300,y:700}");
    input(grant, "{kind:'text',text:'hello'}");

    // The notes window is alone and focused again, but its root is marked as sensitive data.
    system.setWindows(Arrays.asList(window(TYPE_APPLICATION, 1, new Rect(0, 0, 1080, 2200), root)));
    root.setAccessibilityDataSensitive(true);
    assertTrue(service.foreground(NOTES));
    // The app counts as in the foreground, yet begin refuses because its content is sensitive.
    assertFalse(service.begin(new Object(), NOTES, 1080, 2400));
    // A tap with the first grant takes no effect either.
    input(grant, "{kind:'tap',x:300,y:700}");
    assertTrue(system.getGesturesDispatched().isEmpty());
    assertTrue(shadowOf(field).getPerformedActions().isEmpty());
  }

  private void input(Object grant, String event) throws JSONException {
    service.input(grant, new JSONObject(event));
  }

  private static AccessibilityNodeInfo node(String packageName) {
    AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
    node.setPackageName(packageName);
    return node;
  }

  private static AccessibilityWindowInfo window(int type, int layer, Rect bounds, AccessibilityNodeInfo root) {
    AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
    shadowOf(window).setType(type);
    shadowOf(window).setLayer(layer);
    shadowOf(window).setBoundsInScreen(bounds);
    shadowOf(window).setRoot(root);
    // Only application windows start focused, and tests change focus through the shadow.
    shadowOf(window).setFocused(type == TYPE_APPLICATION);
    return window;
  }

  /**
   * First and last point of the first stroke of a dispatched gesture.
   */
  private float[] stroke(int gesture) {
    // approximate gives triples of fraction, x and y along the path, so indexes 1 and 2 are the
    // start point and the last two are the end point.
    float[] points = system.getGesturesDispatched().get(gesture).description().getStroke(0).getPath()
        .approximate(0.5f);
    return new float[] {points[1], points[2], points[points.length - 2], points[points.length - 1]};
  }
}

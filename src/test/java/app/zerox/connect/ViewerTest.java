package app.zerox.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

import standins.WindowsHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ViewerTest.JpegBitmapFactory.class)
public final class ViewerTest {
  /**
   * Robolectric's decoder gives a byte array's size but not its type, which the viewer checks as a
   * phone's decoder gives it; its stream decoder reads both.
   */
  @Implements(BitmapFactory.class)
  public static final class JpegBitmapFactory extends ShadowBitmapFactory {
    @Implementation
    protected static Bitmap decodeByteArray(byte[] data, int offset, int length, BitmapFactory.Options options) {
      // Wraps only the slice from offset to offset plus length, so the result matches decoding
      // just that part of the array.
      return decodeStream(new ByteArrayInputStream(data, offset, length), null, options);
    }
  }

  private Activity tools;

  /** Tools, opened from the home screen of a phone signed in with the shared service. */
  @Before
  public void openTools() throws Exception {
    // Sets up the servers and key store, then stores a session, so that the app starts signed in.
    TestSupport.host();
    SharedService.signIn(RuntimeEnvironment.getApplication(), "cy@example.com");
    Activity home = AppStart.launch();
    // The tools button is clicked only after it becomes visible.
    TestSupport.await(() -> home.findViewById(R.id.tools).getVisibility() == View.VISIBLE);
    home.findViewById(R.id.tools).performClick();
    tools = next(home);
  }

  @Test
  public void viewsTheWindowsHostsDisplays() throws Exception {
    Activity viewer = viewHost(WindowsHost.code());
    TextView status = viewer.findViewById(R.id.status);
    TestSupport.await(() -> status.getText().toString().equals("螢幕 1  1280 × 720"));
    assertNotNull(((ImageView) viewer.findViewById(R.id.screen)).getDrawable());
    Spinner displays = viewer.findViewById(R.id.monitor);
    // The host offers two displays, and choosing the second changes the status to that display's
    // size, 960 × 720.
    assertEquals(2, displays.getCount());
    displays.setSelection(1);
    TestSupport.await(() -> status.getText().toString().equals("螢幕 2  960 × 720"));
  }

  @Test
  public void aWrongCodeIsRejected() throws Exception {
    Activity viewer = viewHost("not-the-code");
    TextView status = viewer.findViewById(R.id.status);
    TestSupport.await(() -> status.getText().toString().equals("主機拒絕了這組代碼。請確認後重試。"));
    // After a refusal, the pair view is expected to be visible.
    assertEquals(View.VISIBLE, viewer.findViewById(R.id.pair).getVisibility());
  }

  @Test
  public void theDemoShowsADrawnDisplay() throws Exception {
    tools.findViewById(R.id.demo).performClick();
    Activity viewer = next(tools);
    // Checked without waiting, since the status is already set by the time next returns.
    assertEquals("示範螢幕 1　1280 × 720", ((TextView) viewer.findViewById(R.id.status)).getText().toString());
    assertNotNull(((ImageView) viewer.findViewById(R.id.screen)).getDrawable());
  }

  /** Views the host in LAN mode and enters the session code. */
  private Activity viewHost(String code) throws Exception {
    tools.findViewById(R.id.lan).performClick();
    ((EditText) tools.findViewById(R.id.address)).setText("https://localhost:9443");
    tools.findViewById(R.id.open).performClick();
    Activity viewer = next(tools);
    ((EditText) viewer.findViewById(R.id.code)).setText(code);
    viewer.findViewById(R.id.start).performClick();
    return viewer;
  }

  /** Starts the activity that this one asked for, and waits until its account check shows it. */
  private static Activity next(Activity from) throws Exception {
    // Takes the intent the previous activity queued, whose component names the class to build.
    Intent intent = shadowOf(from).getNextStartedActivity();
    @SuppressWarnings("unchecked")
    Class<? extends Activity> type = (Class<? extends Activity>)
        Class.forName(intent.getComponent().getClassName());
    // setup runs create, start and resume, with the intent handed to the new activity.
    Activity activity = Robolectric.buildActivity(type, intent).setup().get();
    View content = activity.findViewById(android.R.id.content);
    TestSupport.await(() -> content.getVisibility() == View.VISIBLE);
    return activity;
  }
}

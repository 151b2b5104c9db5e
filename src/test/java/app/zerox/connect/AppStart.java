package app.zerox.connect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command: Robolectric hosts the app, with the stand-in servers up. The app starts as
 * the launcher starts it (MobileApplication, then the manifest's MAIN/LAUNCHER activity) and its
 * first screen is printed top to bottom.
 */
@RunWith(RobolectricTestRunner.class)
public final class AppStart {
  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(AppStart.class);
    for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /** Starts the launcher activity and waits until its splash has gone. */
  static Activity launch() throws Exception {
    TestSupport.host();
    Context context = RuntimeEnvironment.getApplication();
    Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    @SuppressWarnings("unchecked")
    Class<? extends Activity> type = (Class<? extends Activity>)
        Class.forName(launcher.getComponent().getClassName());
    Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    TestSupport.await(() -> content.getChildCount() == 1);
    return activity;
  }

  /** What the screen shows, top to bottom: one line for each visible text, field or button. */
  static String screen(Activity activity) {
    StringBuilder lines = new StringBuilder();
    print(activity.findViewById(android.R.id.content), lines);
    return lines.toString();
  }

  private static void print(View view, StringBuilder lines) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++) print(group.getChildAt(index), lines);
    } else if (view instanceof EditText) {
      lines.append("[").append(((EditText) view).getHint()).append("]\n");
    } else if (view instanceof TextView) {
      CharSequence text = ((TextView) view).getText();
      if (text.length() > 0) {
        lines.append(view instanceof Button ? "(" + text + ")" : text).append('\n');
      }
    }
  }

  @Test
  public void start() throws Exception {
    System.out.print(screen(launch()));
  }
}

/*
 * Robolectric tests of the launcher screen. One checks that launch lands on ConnectActivity with
 * the default traditional Chinese account texts. The other switches the display language to
 * English through the settings dialog, then checks the saved preference and a newly built
 * activity. findText and findList search a view tree depth-first to reach the language row and the
 * list of choices inside the dialogs' windows.
 */
package app.zerox.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  @Test
  public void launcherOpensTheAccountScreen() throws Exception {
    Activity activity = AppStart.launch();
    assertTrue(activity instanceof ConnectActivity);
    String screen = AppStart.screen(activity);
    assertTrue(screen, screen.contains("我的裝置 ID   "));
    assertTrue(screen, screen.contains("登入 Google 帳號\n"));
    assertTrue(screen, screen.contains("(使用 Google 帳號登入)"));
  }

  /** Settings → Display language → English → Save: the account screen and its resources follow. */
  @Test
  public void settingsSwitchTheLanguage() throws Exception {
    Activity activity = AppStart.launch();
    activity.findViewById(R.id.settings).performClick();
    AlertDialog settings = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    // The language row is found by its current text, the name of traditional Chinese.
    TextView language = findText(settings.getWindow().getDecorView(), "繁體中文");
    language.performClick();
    AlertDialog choices = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    ListView list = findList(choices.getWindow().getDecorView());
    // Ends as the index of the last item equal to English, or stays -1 if there is none.
    int position = -1;
    for (int index = 0; index < list.getCount(); index++) {
      if ("English".equals(list.getItemAtPosition(index))) position = index;
    }
    // The choice shows in the row at once, while the app's language is awaited only after Save is
    // pressed.
    list.performItemClick(list.getChildAt(position), position, position);
    assertEquals("English", language.getText().toString());
    settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    TestSupport.await(() -> "en".equals(UiText.language()));
    // The choice is expected under the language key of the app's preferences.
    assertEquals("en", AppPreferences.prefs(activity).getString("language", ""));
    // A fresh activity is built to read the screen in the new language.
    Activity recreated = Robolectric.buildActivity(ConnectActivity.class).setup().get();
    TestSupport.await(() -> AppStart.screen(recreated).contains("Sign in with Google\n"));
    assertTrue(AppStart.screen(recreated).contains("(Settings)"));
  }

  private static TextView findText(android.view.View view, String text) {
    // contentEquals compares the characters, whatever CharSequence type the view holds.
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
      return (TextView) view;
    }
    if (view instanceof android.view.ViewGroup) {
      android.view.ViewGroup group = (android.view.ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++) {
        TextView found = findText(group.getChildAt(index), text);
        if (found != null) return found;
      }
    }
    // Returns null when nothing in this subtree matches, so the caller moves on to the next
    // sibling.
    return null;
  }

  private static ListView findList(android.view.View view) {
    if (view instanceof ListView) return (ListView) view;
    if (view instanceof android.view.ViewGroup) {
      android.view.ViewGroup group = (android.view.ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++) {
        ListView found = findList(group.getChildAt(index));
        if (found != null) return found;
      }
    }
    return null;
  }
}

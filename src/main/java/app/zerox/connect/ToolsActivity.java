/*
 * Connection screen with two modes: hub, stored at index 0, and LAN, at index 1. Each mode keeps
 * its own draft URL and remember flag in parallel arrays. The arrays are synced from the widgets
 * only when the mode changes or state is saved, and are restored from the instance state or from
 * the "connections" preferences. open() normalizes the field through ServiceAddress. It launches
 * ViewerActivity for LAN viewing and an external browser otherwise, and records the URL and flags
 * only after a launch succeeds. The favorites dialog lists both modes' stored sets and toggles the
 * current URL in the active mode's set.
 */
package app.zerox.connect;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ToolsActivity extends ProtectedActivity {
  private SharedPreferences bookmarks;
  private boolean lan;
  private EditText address;
  private RadioGroup modes;
  /**
   * Indexed by lan ? 1 : 0 throughout. Entry 0 matches the "hub" key and entry 1 matches "lan".
   */
  private final String[] drafts = new String[2];
  private CheckBox remember;
  private final boolean[] remembered = new boolean[2];

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    setContentView(R.layout.connect);
    ConnectActivity.applyInsets(this);
    bookmarks = getSharedPreferences("connections", MODE_PRIVATE);
    modes = findViewById(R.id.modes);
    address = findViewById(R.id.address);
    remember = findViewById(R.id.remember);
    // Restored instance state takes priority over stored preferences. The remember flag defaults
    // to the stored value, or true when none is stored.
    for (int i = 0; i < drafts.length; i++) {
      drafts[i] = state != null ?
          state.getString("draft" + i, "") :
          bookmarks.getString(i == 0 ? "hub" : "lan", "");
      remembered[i] = bookmarks.getBoolean(i == 0 ? "hubRemember" : "lanRemember", true);
      if (state != null) remembered[i] = state.getBoolean("remember" + i, remembered[i]);
    }
    lan = state != null ? state.getBoolean("lan") :
        bookmarks.getBoolean("lastLan", true);
    // The mode is checked before the listener is attached, so this call does not fire it.
    // updateMode() is therefore called directly.
    modes.check(lan ? R.id.lan : R.id.hub);
    updateMode();
    modes.setOnCheckedChangeListener((group, id) -> {
      boolean next = id == R.id.lan;
      // The outgoing mode's text and checkbox are saved before lan flips, because updateMode()
      // overwrites both widgets with the new mode's values.
      int old = lan ? 1 : 0;
      if (old == (next ? 1 : 0))
        return;
      drafts[old] = address.getText().toString();
      remembered[old] = remember.isChecked();
      lan = next;
      updateMode();
    });
    findViewById(R.id.favorites).setOnClickListener(v -> showFavorites());
    findViewById(R.id.open).setOnClickListener(v -> open(false));
    findViewById(R.id.browser_controls).setOnClickListener(v -> open(true));
    findViewById(R.id.demo).setOnClickListener(v -> startActivity(
        new Intent(this, ViewerActivity.class).putExtra("demo", true)));
    findViewById(R.id.privacy).setOnClickListener(v ->
        new AlertDialog.Builder(this)
            .setTitle(UiText.t("隱私權", "Privacy"))
            .setMessage(UiText.t(
                "你選擇的 HTTPS 主機會收到連線所需的網路位址。使用「在手機上觀看」時，工作階段代碼只會送給該主機。桌面畫面在手機記憶體中顯示，停止觀看或將 App 切到背景即清除。\n\n使用「同帳號裝置」或「在瀏覽器操作」會開啟外部瀏覽器。Google 登入、網站登入狀態與該次連線由瀏覽器和你選擇的服務處理。你可以在服務中登出。\n\n勾選「在這支手機記住網址」會將該模式的上次網址保存在手機中，可用「清除已儲存的網址」移除。「我的收藏」也保存在這支手機。從收藏選取一筆網址，再開啟「我的收藏」即可取消收藏。體驗示範的畫面由手機離線產生。",
                "Your chosen HTTPS host receives the network address required to connect. In phone viewing mode, the session code is sent only to that host. Desktop frames stay in memory and are cleared when you stop viewing or leave the app.\n\nAccount devices and browser control open your external browser. Your browser and selected service handle sign-in and the session.\n\nRemember URL stores the last URL for that mode. Clear saved URLs removes it. Favorites are local to this phone. Demo screens are generated offline."))
            .setPositiveButton(UiText.t("關閉", "Close"), null)
            .show());
    // Removes only this mode's saved URL. The remember preference and favorites stay, and
    // updateMode() then hides this button.
    findViewById(R.id.forget).setOnClickListener(v -> {
      bookmarks.edit().remove(key()).apply();
      drafts[lan ? 1 : 0] = "";
      updateMode();
    });
    address.setOnEditorActionListener((view, action, event) -> {
      if (action != EditorInfo.IME_ACTION_DONE)
        return false;
      open(false);
      return true;
    });
  }

  private String key() {
    return lan ? "lan" : "hub";
  }

  /**
   * Rewrites every mode-specific label and loads the new mode's draft and checkbox. Callers must
   * have saved the outgoing values first.
   */
  private void updateMode() {
    ((TextView) findViewById(R.id.page_title)).setText(
        lan ? UiText.t("遠端支援", "Remote support") :
            UiText.t("遠端存取", "Remote access"));
    ((TextView) findViewById(R.id.source_title)).setText(
        lan ? UiText.t("連線到 Windows", "Connect to Windows") :
            UiText.t("所有裝置", "All devices"));
    ((ImageView) findViewById(R.id.source_icon)).setImageResource(
        lan ? R.drawable.device_tile : R.drawable.devices_tile);
    ((TextView) findViewById(R.id.help)).setText(
        lan ? UiText.t("輸入主機提供的 HTTPS 網址，再用工作階段代碼配對。", "Enter the HTTPS URL from the host, then pair using its session code.") :
            UiText.t("開啟管理者提供的共用服務，以相同 Google 帳號登入，即可查看能連線的裝置。", "Open the shared service from your administrator. Sign in with the same Google Account to see available devices."));
    ((TextView) findViewById(R.id.address_label)).setText(
        lan ? UiText.t("Windows 主機網址", "Windows host URL") :
            UiText.t("共用服務網址", "Shared service URL"));
    ((Button) findViewById(R.id.open)).setText(
        lan ? UiText.t("在手機上觀看", "View on this phone") :
            UiText.t("開啟同帳號裝置", "Open account devices"));
    findViewById(R.id.browser_controls).setVisibility(lan ? View.VISIBLE : View.GONE);
    address.setText(drafts[lan ? 1 : 0]);
    address.setError(null);
    remember.setChecked(remembered[lan ? 1 : 0]);
    // The button is shown only while a URL is stored for this mode.
    findViewById(R.id.forget).setVisibility(
        bookmarks.contains(key()) ? View.VISIBLE : View.GONE);
  }

  @Override
  protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    // The arrays hold only values saved at the last mode switch, so the live widget values for the
    // current mode are copied in before writing.
    drafts[lan ? 1 : 0] = address.getText().toString();
    state.putBoolean("lan", lan);
    remembered[lan ? 1 : 0] = remember.isChecked();
    for (int i = 0; i < drafts.length; i++) {
      state.putString("draft" + i, drafts[i]);
      state.putBoolean("remember" + i, remembered[i]);
    }
  }

  /**
   * Copies the stored set into a list and sorts it lexicographically. A missing key yields an
   * empty list.
   */
  private List<String> sortedFavorites(String prefix) {
    List<String> urls = new ArrayList<>(bookmarks.getStringSet(
        prefix + "Favorites", Collections.emptySet()));
    Collections.sort(urls);
    return urls;
  }

  private void showFavorites() {
    List<String> urls = sortedFavorites("hub");
    // Hub entries come first. An index below hubCount means hub, and the click handler relies on
    // this split.
    int hubCount = urls.size();
    urls.addAll(sortedFavorites("lan"));
    String[] labels = new String[urls.size()];
    for (int i = 0; i < labels.length; i++) {
      labels[i] = (i < hubCount ? UiText.t("同帳號裝置", "Account devices") : UiText.t("區網主機", "LAN host")) +
          "\n" + urls.get(i);
    }
    AlertDialog.Builder dialog = new AlertDialog.Builder(this)
        .setTitle(UiText.t("我的收藏", "Favorites"));
    if (urls.isEmpty()) {
      dialog.setMessage(UiText.t(
          "暫無收藏。輸入常用的主機或共用服務網址，就能收藏在這支手機。",
          "No favorites yet. Enter a host or service URL to save it on this phone."));
    } else {
      dialog.setItems(labels, (listDialog, index) -> {
        // Checking another mode runs the listener, which saves the current draft and loads the
        // other mode's draft. The favorite is written afterwards so it replaces that draft. In the
        // same mode, the listener returns early.
        modes.check(index < hubCount ? R.id.hub : R.id.lan);
        address.setText(urls.get(index));
        address.setSelection(address.length());
        address.setError(null);
      });
    }
    // current stays null when the field does not normalize, and then no save or remove button is
    // offered.
    String current = null;
    try {
      current = ServiceAddress.origin(address.getText().toString()).toString();
    } catch (IllegalArgumentException ignored) {
    }
    String favoritesKey = key() + "Favorites";
    // Copied into a new HashSet because the set returned by SharedPreferences must not be modified
    // in place.
    Set<String> saved = new HashSet<>(bookmarks.getStringSet(
        favoritesKey, Collections.emptySet()));
    if (current != null) {
      // favorite is fixed when the dialog is built, so the button toggles the state that was
      // shown.
      boolean favorite = saved.contains(current);
      String selectedUrl = current;
      dialog.setPositiveButton(
          favorite ? UiText.t("取消目前收藏", "Remove current favorite") : UiText.t("收藏目前網址", "Save current URL"),
          (saveDialog, which) -> {
            if (favorite) {
              saved.remove(selectedUrl);
            } else {
              saved.add(selectedUrl);
            }
            bookmarks.edit().putStringSet(favoritesKey, saved).apply();
            Toast.makeText(this, favorite ?
                    UiText.t("已取消收藏", "Favorite removed") :
                    UiText.t("已收藏網址", "URL saved to favorites"),
                Toast.LENGTH_SHORT).show();
          });
    }
    dialog.setNegativeButton(UiText.t("關閉", "Close"), null)
        .show();
  }

  private void open(boolean controls) {
    URI origin;
    try {
      origin = ServiceAddress.origin(address.getText().toString());
    } catch (IllegalArgumentException error) {
      address.setError(error.getMessage());
      return;
    }
    Intent next;
    // Only LAN viewing stays in the app. LAN browser controls open "/" and hub mode opens "/app"
    // on the normalized origin.
    if (lan && !controls) {
      next = new Intent(this, ViewerActivity.class)
          .putExtra("origin", origin.toString());
    } else {
      next = new Intent(Intent.ACTION_VIEW, Uri.parse(
          origin.resolve(lan ? "/" : "/app").toString()))
          .addCategory(Intent.CATEGORY_BROWSABLE);
      // The selector limits resolution to an app in the browser category.
      next.setSelector(new Intent(Intent.ACTION_MAIN)
          .addCategory(Intent.CATEGORY_APP_BROWSER));
    }
    // On failure, nothing is stored, so a URL that could not be opened is never remembered.
    try {
      startActivity(next);
    } catch (ActivityNotFoundException error) {
      Toast.makeText(this, UiText.t("找不到能開啟這個網址的瀏覽器。", "No browser is available to open this URL."), Toast.LENGTH_LONG).show();
      return;
    }
    // The remember flag is stored even when unchecked, so the next onCreate restores the unchecked
    // box.
    SharedPreferences.Editor editor = bookmarks.edit()
        .putBoolean("lastLan", lan)
        .putBoolean(key() + "Remember", remember.isChecked());
    if (remember.isChecked())
      editor.putString(key(), origin.toString());
    else
      editor.remove(key());
    editor.apply();
    findViewById(R.id.forget).setVisibility(
        remember.isChecked() ? View.VISIBLE : View.GONE);
  }
}

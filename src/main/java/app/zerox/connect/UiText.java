/*
 * Holds the active UI language and translates in-code string pairs. t() returns the Traditional
 * Chinese literal for zh-Hant. Otherwise it looks up the English literal as a key in the loaded
 * catalog and falls back to the English text. select() loads the language list from assets once,
 * then replaces current with the chosen catalog. Until then, current is Traditional Chinese with
 * an empty catalog.
 */
package app.zerox.connect;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class UiText {
  private static final String TRADITIONAL = "zh-Hant";
  private static JSONObject names;
  private static List<String> choices;
  /**
   * volatile because t() and language() read it without the lock that select() holds while
   * replacing it.
   */
  private static volatile UiText current =
      new UiText(TRADITIONAL, new JSONObject());

  private final String code;
  private final JSONObject strings;

  private UiText(String code, JSONObject strings) {
    this.code = code;
    this.strings = strings;
  }

  /**
   * Reads the whole asset into memory. Any read or parse failure becomes IllegalStateException,
   * because the catalogs ship with the app.
   */
  private static JSONObject load(Context context, String code) {
    try (InputStream input = context.getAssets().open(
        "mobile-locales/" + code + ".json");
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      for (int read; (read = input.read(buffer)) != -1; )
        output.write(buffer, 0, read);
      return new JSONObject(new String(
          output.toByteArray(), StandardCharsets.UTF_8));
    } catch (IOException | JSONException error) {
      throw new IllegalStateException("Invalid bundled language catalog", error);
    }
  }

  static synchronized void select(Context context, String code) {
    if (names == null) {
      names = load(context, "languages");
      ArrayList<String> order = new ArrayList<>();
      Iterator<String> iterator = names.keys();
      while (iterator.hasNext())
        order.add(iterator.next());
      // Codes are ordered by their display names, ignoring case.
      Collections.sort(order, (left, right) -> names.optString(left)
          .compareToIgnoreCase(names.optString(right)));
      choices = Collections.unmodifiableList(order);
    }
    // An unknown code falls back to Traditional Chinese instead of failing.
    if (!names.has(code))
      code = TRADITIONAL;
    if (current.code.equals(code))
      return;
    // zh-Hant and en need no catalog because both texts are passed to t() directly.
    current = new UiText(code, TRADITIONAL.equals(code) || "en".equals(code)
        ? new JSONObject() : load(context, code));
  }

  /**
   * Returns null until select() has run once. name() likewise depends on names, which select()
   * loads.
   */
  static List<String> codes() {
    return choices;
  }

  static String name(String code) {
    return names.optString(code);
  }

  static String language() {
    return current.code;
  }

  static String t(String traditional, String english) {
    return TRADITIONAL.equals(current.code)
        ? traditional
        : current.strings.optString(english, english);
  }
}

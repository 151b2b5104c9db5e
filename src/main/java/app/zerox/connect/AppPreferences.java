/*
 * Static helpers for the "display-preferences" store. They give a context the chosen UI language,
 * toggle keep-screen-on, show and copy the device ID, and build the settings dialog. The settings
 * dialog keeps edits in its widgets until Save is pressed. The language button's tag carries the
 * pending language code. The picker in chooseLanguage updates that tag, and Save reads it back,
 * applies it through UiText.select, and stores it with the three checkbox values before onSaved
 * runs.
 */
package app.zerox.connect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.text.BidiFormatter;
import android.text.Editable;
import android.text.TextDirectionHeuristics;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

final class AppPreferences {
    private AppPreferences() {}

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("display-preferences", Context.MODE_PRIVATE);
    }

    /**
     * Builds a new context from a copy of the base configuration, so the base context's own
     * configuration is left unchanged.
     */
    static Context localized(Context base) {
        Locale locale = Locale.forLanguageTag(UiText.language());
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        return base.createConfigurationContext(configuration);
    }

    static void watching(Activity activity, boolean value) {
        // The screen stays on only while the caller reports viewing and the user enabled
        // keepAwake. Every other case clears the flag, so stopping viewing or turning the setting
        // off never leaves it set.
        if (value && prefs(activity).getBoolean("keepAwake", false)) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    static void copyId(Context context) {
        try {
            String id = MobileDeviceIdentity.code(context);
            context.getSystemService(ClipboardManager.class)
                    .setPrimaryClip(ClipData.newPlainText("ZeroX Connect ID", id));
            // From Android 13 the system shows its own clipboard confirmation, so the toast
            // appears only on older versions.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                Toast.makeText(context, UiText.t("已複製裝置 ID", "Device ID copied"),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            // Any failure, whether reading the ID or reaching the clipboard service, ends in this
            // toast instead of propagating.
            Toast.makeText(context, UiText.t("無法複製裝置 ID", "Could not copy the device ID"),
                    Toast.LENGTH_SHORT).show();
        }
    }

    static void addIdentity(Activity activity, LinearLayout layout) {
        TextView id = new TextView(activity);
        id.setTextSize(18);
        id.setTypeface(Typeface.MONOSPACE);
        id.setTextIsSelectable(true);
        try {
            String plain = MobileDeviceIdentity.code(activity);
            String grouped = MobileDeviceIdentity.grouped(plain);
            BidiFormatter bidi = BidiFormatter.getInstance(
                    Locale.forLanguageTag(UiText.language()));
            // Wrapping the grouped ID as left-to-right keeps its groups in order when the UI
            // language is right-to-left.
            String shown = bidi.unicodeWrap(grouped, TextDirectionHeuristics.LTR);
            id.setText(UiText.t("我的裝置 ID", "My device ID") + "   " + shown);
            layout.addView(id);
            Button copy = new Button(activity);
            copy.setText(UiText.t("複製裝置 ID", "Copy device ID"));
            copy.setOnClickListener(source -> copyId(activity));
            layout.addView(copy);
        } catch (Exception ex) {
            // When the ID cannot be read, only this message is added and no copy button appears.
            id.setText(UiText.t("無法讀取裝置 ID", "Device ID unavailable"));
            layout.addView(id);
        }
    }

    static void show(
            Activity activity,
            Runnable onSaved,
            Runnable onAccount
    ) {
        SharedPreferences store = prefs(activity);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels. With density 2.0 that is 40 px on the sides and 20 px at the
        // top.
        int padding = Math.round(activity.getResources().getDisplayMetrics().density * 20);
        layout.setPadding(padding, padding / 2, padding, 0);

        TextView languageLabel = new TextView(activity);
        languageLabel.setText(UiText.t("顯示語言", "Display language"));
        layout.addView(languageLabel);

        Button language = new Button(activity);
        language.setAllCaps(false);
        language.setId(View.generateViewId());
        // The generated ID lets the label name the button for accessibility services.
        languageLabel.setLabelFor(language.getId());
        // The tag holds the language code that Save will apply, while the button text shows only
        // its display name.
        language.setTag(UiText.language());
        language.setText(UiText.name(UiText.language()));
        language.setOnClickListener(source -> chooseLanguage(activity, language));
        layout.addView(language);

        CheckBox reduceMotion = new CheckBox(activity);
        reduceMotion.setText(UiText.t("減少啟動畫面動畫", "Reduce startup animation"));
        reduceMotion.setChecked(store.getBoolean("reduceMotion", false));
        layout.addView(reduceMotion);

        CheckBox keepAwake = new CheckBox(activity);
        keepAwake.setText(UiText.t("觀看時保持螢幕開啟", "Keep screen on while viewing"));
        keepAwake.setChecked(store.getBoolean("keepAwake", false));
        layout.addView(keepAwake);

        CheckBox showStats = new CheckBox(activity);
        showStats.setText(UiText.t("顯示即時畫質與 FPS", "Show stream resolution and FPS"));
        // Unlike the other two options, stream statistics default to shown when never saved.
        showStats.setChecked(store.getBoolean("showStats", true));
        layout.addView(showStats);

        ScrollView scroller = new ScrollView(activity);
        scroller.addView(layout);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(UiText.t("設定", "Settings"))
                .setView(scroller)
                .setNegativeButton(UiText.t("取消", "Cancel"), null)
                .setPositiveButton(UiText.t("儲存", "Save"), (dialog, which) -> {
                    String selected = (String) language.getTag();
                    // The language is applied before the store is written. The write also removes
                    // any "english" entry, leaving "language" as the only language key.
                    UiText.select(activity, selected);
                    store.edit()
                            .putString("language", selected)
                            .remove("english")
                            .putBoolean("reduceMotion", reduceMotion.isChecked())
                            .putBoolean("keepAwake", keepAwake.isChecked())
                            .putBoolean("showStats", showStats.isChecked()).apply();
                    onSaved.run();
                });
        // The account button appears only when a callback is supplied.
        if (onAccount != null) {
            builder.setNeutralButton(UiText.t("帳號與連線", "Account & connection"),
                    (dialog, which) -> onAccount.run());
        }
        builder.show();
    }

    /**
     * Opens a searchable single-choice list of UiText.codes(). Picking an entry updates only the
     * settings button's tag and text and closes the picker; nothing is saved until Save in the
     * settings dialog.
     */
    private static void chooseLanguage(Activity activity, Button language) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        EditText filter = new EditText(activity);
        filter.setSingleLine(true);
        filter.setHint(UiText.t("搜尋語言", "Search languages"));
        layout.addView(filter);

        ListView list = new ListView(activity);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        layout.addView(list);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                activity, android.R.layout.simple_list_item_single_choice);
        list.setAdapter(adapter);

        // codes mirrors the adapter rows by index, so a clicked position maps back to its language
        // code.
        ArrayList<String> codes = new ArrayList<>();
        Locale displayed = Locale.forLanguageTag(UiText.language());
        // Rebuilds the list from the lowercased query. Each code matches against itself, its name
        // without a trailing " + English", and its locale name in both the current UI language and
        // English. An exact code or name match moves to the top. For query "de", code "de" goes
        // first and other matches follow in UiText.codes order. An empty query matches every code.
        Runnable refresh = () -> {
            String query = filter.getText().toString().trim().toLowerCase(Locale.ROOT);
            // Suppresses a notification per add, so the list refreshes once after the loop.
            adapter.setNotifyOnChange(false);
            adapter.clear();
            codes.clear();
            list.clearChoices();
            for (String code : UiText.codes()) {
                Locale locale = Locale.forLanguageTag(code);
                String name = UiText.name(code);
                if (name.endsWith(" + English")) {
                    name = name.substring(0, name.length() - " + English".length());
                }
                String searchable = (code + " " + name + " " +
                        locale.getDisplayName(displayed) + " " +
                        locale.getDisplayName(Locale.ENGLISH)).toLowerCase(Locale.ROOT);
                if (searchable.contains(query)) {
                    if (code.equalsIgnoreCase(query) || name.equalsIgnoreCase(query)) {
                        // With several exact matches, each is inserted at position 0, so the last
                        // one found ends up first.
                        codes.add(0, code);
                    } else {
                        codes.add(code);
                    }
                }
            }
            for (String code : codes) adapter.add(UiText.name(code));
            adapter.notifyDataSetChanged();
            // The language currently on the button stays checked if it survives the filter.
            int selected = codes.indexOf(language.getTag());
            if (selected >= 0) list.setItemChecked(selected, true);
            // Scrolls to the top so the best match is visible while searching.
            if (!query.isEmpty()) list.setSelection(0);
        };
        refresh.run();

        filter.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                refresh.run();
            }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable s) {}
        });

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(UiText.t("顯示語言", "Display language"))
                .setView(layout)
                .setNegativeButton(UiText.t("取消", "Cancel"), null)
                .create();
        // The item listener is attached after create because it must dismiss this dialog.
        list.setOnItemClickListener((parent, view, position, id) -> {
            String code = codes.get(position);
            language.setTag(code);
            language.setText(UiText.name(code));
            dialog.dismiss();
        });
        dialog.show();
    }
}

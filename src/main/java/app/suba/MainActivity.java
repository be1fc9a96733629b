/*
 * Decides which folder the native game reads, and runs the game from it. The saved folder is
 * checked first. If it is unusable, or the user asks for a new one, a picker screen built in code
 * replaces the SDL layout. The system tree picker then returns a URI, which is converted into a
 * filesystem path. A recognised folder that lacks games.json can get one written after the user
 * confirms. Access state is held in pickerMode, forcePicker, createPromptVisible and
 * pickerMessage. startGame restores the SDL layout, and getArguments hands the folder path to the
 * native code.
 */
package app.suba;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.libsdl.app.SDLActivity;

public class MainActivity extends SDLActivity {
    private static final String PREFS_NAME = "suba";
    private static final String KEY_GAME_DIR = "game_dir";
    /**
     * Used when no folder is saved, or when the saved value is blank.
     */
    private static final String DEFAULT_GAME_DIR = "/storage/emulated/0/BGI";
    /**
     * onActivityResult ignores every result that does not carry this request code.
     */
    private static final int REQUEST_PICK_FOLDER = 1001;
    // Open the folder picker once after the activity is recreated. Static
    // (not instance) so it survives the recreate().
    private static boolean sForcePickerOnce = false;
    /**
     * This extra asks for the picker. It is removed once read, so the same intent cannot trigger
     * the picker twice.
     */
    private static final String EXTRA_PICK_FOLDER = "pick_folder";
    private static final String GAMES_JSON = "games.json";
    /**
     * Written byte for byte as UTF-8 when the user accepts creating games.json.
     */
    private static final String GAMES_JSON_CONTENT =
            "[ { \"match\": \"SubarashikihibiENG\", \"profile\": \"1.653\", \"product\": \"SubarashikihibiENG\" } ]";
    private static final String GAMES_JSON_PROMPT = "games.json is missing. Create it for Subarashiki Hibi (English)?";
    /**
     * Names are compared in lowercase, and only against files directly inside the folder.
     */
    private static final String[] GAME_MARKER_FILES = {
        "data02100.arc",
        "data02101.arc",
        "data02980.arc",
        "data02989.arc",
        "data02994.arc",
    };
    /**
     * A folder with no games.json counts as recognised only if at least this many of the five
     * marker names are present.
     */
    private static final int GAME_MARKER_THRESHOLD = 3;

    private SharedPreferences prefs;
    private String gameDir;
    /**
     * True while the picker layout is the content view instead of the SDL layout. onResume and the
     * failure paths check it before rebuilding the picker.
     */
    private boolean pickerMode;
    /**
     * When set, onResume does not auto-start an otherwise valid folder, so an explicit request to
     * change folders is respected.
     */
    private boolean forcePicker;
    /**
     * Stops a second creation dialog from stacking on the first, since both onCreate and onResume
     * can ask for one.
     */
    private boolean createPromptVisible;
    private TextView statusView;
    private Button actionButton;
    /**
     * Keeps the last status text so onResume can show it again after the user returns from
     * settings.
     */
    private String pickerMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // A new picker request arrives either through the launch extra or through the static flag
        // set just before recreate().
        forcePicker = getIntent().getBooleanExtra(EXTRA_PICK_FOLDER, false) || sForcePickerOnce;
        // Cleared immediately, so only the first onCreate after recreate() consumes it.
        sForcePickerOnce = false;
        if (forcePicker) {
            getIntent().removeExtra(EXTRA_PICK_FOLDER);
        }
        gameDir = prefs.getString(KEY_GAME_DIR, DEFAULT_GAME_DIR);
        if (gameDir == null || gameDir.trim().isEmpty()) {
            gameDir = DEFAULT_GAME_DIR;
        }

        // The folder is resolved and checked before super.onCreate, so gameDir is already final by
        // the time SDL setup runs.
        File dir = new File(gameDir);
        String invalid = validateGameDir(dir);
        // validateGameDir also returns null for a recognised folder that has no games.json, so
        // this check picks out that case for the prompt.
        boolean shouldCreateGamesJson = invalid == null && canCreateGamesJson(dir);
        boolean showPicker = forcePicker || invalid != null;

        super.onCreate(savedInstanceState);

        // Called after super.onCreate, so the picker layout replaces the layout SDL has just
        // built.
        if (showPicker) {
            showPicker();
        } else if (shouldCreateGamesJson) {
            // Shows the picker screen without launching the system picker, so the dialog has a
            // backdrop and cancelling leaves the picker in place.
            showPicker(false);
            showCreateGamesJsonPrompt(dir);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once the game is running, resuming must not interfere with it.
        if (!pickerMode) {
            return;
        }
        // Covers returning from the settings screen: once access is granted, a saved folder that
        // is now valid proceeds without another pick.
        if (!forcePicker && hasStorageAccess()) {
            File dir = new File(gameDir);
            if (validateGameDir(dir) == null) {
                if (canCreateGamesJson(dir)) {
                    showCreateGamesJsonPrompt(dir);
                } else {
                    startGame();
                }
                return;
            }
        }
        // Access may have changed while the app was away, so the text is refreshed using the
        // stored message.
        updatePickerUi(pickerMessage);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) {
            return;
        }
        // Later getIntent calls now see this intent rather than the original launch intent.
        setIntent(intent);
        if (!intent.getBooleanExtra(EXTRA_PICK_FOLDER, false)) {
            return;
        }
        intent.removeExtra(EXTRA_PICK_FOLDER);
        if (pickerMode) {
            // Picker already shown: just reopen the system picker now.
            forcePicker = true;
            openSystemFolderPicker();
        } else {
            // Game is running: recreate the activity so it starts with the picker.
            sForcePickerOnce = true;
            // The flag survives because it is static, and onCreate of the new instance reads it to
            // open the picker first.
            recreate();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_FOLDER) {
            return;
        }
        // Covers the user backing out of the picker, or a result that carries no tree URI.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            updatePickerUi("No folder selected.");
            return;
        }

        // Null means the URI could not be mapped to a path, such as from another provider or an
        // unmounted volume.
        File selected = treeUriToDir(data.getData());
        if (selected == null) {
            updatePickerUi("Choose the folder");
            return;
        }

        String invalid = validateGameDir(selected);
        if (invalid != null) {
            updatePickerUi(selected.getAbsolutePath() + "\n" + invalid);
            return;
        }

        // The folder is not saved yet. It is stored only after games.json has been created and the
        // folder checked again.
        if (canCreateGamesJson(selected)) {
            showCreateGamesJsonPrompt(selected);
            return;
        }

        gameDir = selected.getAbsolutePath();
        // Persisted so the next launch goes straight to the game.
        prefs.edit().putString(KEY_GAME_DIR, gameDir).apply();
        startGame();
    }

    @Override
    protected String[] getLibraries() {
        // SDLActivity loads these libraries in list order, so SDL2 is loaded before main.
        return new String[] { "SDL2", "main" };
    }

    @Override
    protected String[] getArguments() {
        // The folder path is the only argument, with the default path used if gameDir is somehow
        // null.
        return new String[] { gameDir != null ? gameDir : DEFAULT_GAME_DIR };
    }

    // ---- picker UI ----

    private void showPicker() {
        showPicker(true);
    }

    /**
     * statusView and actionButton are recreated on each call, so updatePickerUi always updates the
     * views currently on screen.
     */
    private void showPicker(boolean openPicker) {
        pickerMode = true;

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.BLACK);
        // Padding scales with screen density: at a density of 2.0, 20 becomes 40 pixels.
        int pad = dp(20);
        layout.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("Select game folder");
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);
        layout.addView(title);

        statusView = new TextView(this);
        // An ARGB value, fully opaque amber.
        statusView.setTextColor(0xFFFFCC66);
        statusView.setTextSize(14);
        statusView.setPadding(0, dp(12), 0, dp(16));
        layout.addView(statusView);

        actionButton = new Button(this);
        // Access is checked at click time, so the same button first leads to settings and, once
        // access is granted, to the folder picker.
        actionButton.setOnClickListener(v -> {
            if (!hasStorageAccess()) {
                openStorageSettings();
            } else {
                openSystemFolderPicker();
            }
        });
        layout.addView(actionButton);

        setContentView(layout);
        updatePickerUi(null);
        // Without access the system picker is not opened, and the user must tap the button to go
        // to settings.
        if (openPicker && hasStorageAccess()) {
            openSystemFolderPicker();
        }
    }

    private void updatePickerUi(String message) {
        // Before showPicker runs there are no views, and the message is not stored.
        if (statusView == null || actionButton == null) {
            return;
        }
        pickerMessage = message;
        // The access notice overrides the message, but pickerMessage still holds it for when
        // access is granted.
        if (!hasStorageAccess()) {
            statusView.setText("All files access is required so the game can read your folder.");
            actionButton.setText("Grant file access");
            return;
        }
        statusView.setText(message != null ? message : "Choose the folder with your .arc files.");
        actionButton.setText("Choose the right folder");
    }

    private void startGame() {
        pickerMode = false;
        forcePicker = false;
        // mLayout is the SDL layout created in super.onCreate, and putting it back returns to the
        // game surface.
        setContentView(mLayout);
    }

    // ---- system folder picker (ACTION_OPEN_DOCUMENT_TREE) ----

    private void openSystemFolderPicker() {
        if (!hasStorageAccess()) {
            openStorageSettings();
            return;
        }
        try {
            Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(picker, REQUEST_PICK_FOLDER);
        } catch (Exception e) {
            updatePickerUi("Could not open system file manager.");
        }
    }

    // Convert the SAF tree uri into a real filesystem path.
    // Covers "raw:" ids, internal storage ("primary:"), the Documents folder ("home:")
    // and "/storage/<id>/" mounts.
    private File treeUriToDir(Uri treeUri) {
        // For example, the tree id "primary:BGI/Game" splits into the volume type "primary" and
        // the relative path "BGI/Game".
        String docId = DocumentsContract.getTreeDocumentId(treeUri);
        if (docId == null) {
            return null;
        }
        // A raw id carries an absolute path after its prefix. This is checked before the authority
        // test, so it is accepted from any provider.
        if (docId.startsWith("raw:")) {
            return new File(docId.substring("raw:".length()));
        }
        // Document ids from other providers have no known mapping to a path.
        if (!"com.android.externalstorage.documents".equals(treeUri.getAuthority())) {
            return null;
        }
        // The limit of 2 keeps any later colons inside the relative path. An id of just "primary:"
        // gives an empty path, so the volume root is returned.
        String[] split = docId.split(":", 2);
        String type = split[0];
        String relPath = split.length > 1 ? split[1] : "";

        if ("primary".equalsIgnoreCase(type)) {
            File ext = Environment.getExternalStorageDirectory();
            return relPath.isEmpty() ? ext : new File(ext, relPath);
        }
        if ("home".equalsIgnoreCase(type)) {
            File docs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            return relPath.isEmpty() ? docs : new File(docs, relPath);
        }
        // Any other type is treated as a volume mounted under /storage, and used only if that
        // directory exists.
        if (!type.isEmpty()) {
            File root = new File("/storage/" + type);
            if (root.isDirectory()) {
                return relPath.isEmpty() ? root : new File(root, relPath);
            }
        }
        return null;
    }

    /**
     * Returns null if the folder is usable and a user-facing reason if not. There are two usable
     * cases: games.json plus any .arc file, or no games.json plus an .arc file plus enough marker
     * files.
     */
    private String validateGameDir(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return "Folder does not exist.";
        }
        File[] files = dir.listFiles();
        // listFiles returns null when the directory cannot be listed, which is reported the same
        // as being unreadable.
        if (!dir.canRead() || files == null) {
            return "Folder cannot be read.";
        }

        boolean hasGamesJson = hasGamesJson(dir);
        boolean hasArc = hasArcFile(files);
        int markerCount = countGameMarkers(files);

        // Recognised game without games.json: valid, games.json can be created.
        if (!hasGamesJson && hasArc && markerCount >= GAME_MARKER_THRESHOLD) {
            return null;
        }

        List<String> missing = new ArrayList<>();
        if (!hasGamesJson) {
            missing.add("games.json");
        }
        if (!hasArc) {
            missing.add("an .arc file");
        }
        // Both games.json and an .arc file are present, so no marker files are needed.
        if (missing.isEmpty()) {
            return null;
        }
        StringBuilder message = new StringBuilder();
        message.append("Missing: ");
        for (int i = 0; i < missing.size(); i++) {
            if (i > 0) {
                message.append(", ");
            }
            message.append(missing.get(i));
        }
        message.append(".");
        // For example, with no games.json and two marker files, the result is "Missing:
        // games.json. The game in this folder is not recognised (found 2 of 5 expected .arc files;
        // ...)".
        if (!hasGamesJson && hasArc && markerCount < GAME_MARKER_THRESHOLD) {
            message.append(" The game in this folder is not recognised");
            message.append(" (found ").append(markerCount).append(" of ").append(GAME_MARKER_FILES.length)
                .append(" expected .arc files;");
            message.append(" they must be directly inside this folder).");
        }
        return message.toString();
    }

    private boolean hasGamesJson(File dir) {
        return new File(dir, GAMES_JSON).isFile();
    }

    private boolean hasArcFile(File[] files) {
        if (files == null) {
            return false;
        }
        for (File file : files) {
            // Only regular files at the top level count, and the extension match ignores case.
            if (file.isFile() && file.getName().toLowerCase(Locale.US).endsWith(".arc")) {
                return true;
            }
        }
        return false;
    }

    private int countGameMarkers(File[] files) {
        if (files == null) {
            return 0;
        }
        int count = 0;
        for (File file : files) {
            if (!file.isFile()) {
                continue;
            }
            // Lowercasing lets a name such as DATA02100.ARC match, and break stops a single file
            // from counting twice.
            String name = file.getName().toLowerCase(Locale.US);
            for (String marker : GAME_MARKER_FILES) {
                if (name.equals(marker)) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    /**
     * Matches the recognised-game branch of validateGameDir, but is true only when games.json is
     * absent.
     */
    private boolean canCreateGamesJson(File dir) {
        if (dir == null || !dir.isDirectory() || hasGamesJson(dir)) {
            return false;
        }
        File[] files = dir.listFiles();
        return hasArcFile(files) && countGameMarkers(files) >= GAME_MARKER_THRESHOLD;
    }

    private void showCreateGamesJsonPrompt(File dir) {
        if (createPromptVisible) {
            return;
        }
        createPromptVisible = true;
        new AlertDialog.Builder(this)
            .setMessage(GAMES_JSON_PROMPT)
            .setPositiveButton("Create", (dialog, which) -> {
                createPromptVisible = false;
                createGamesJsonAndContinue(dir);
            })
            .setNegativeButton("Cancel", (dialog, which) -> {
                createPromptVisible = false;
                cancelCreateGamesJson();
            })
            .setOnCancelListener(dialog -> {
                createPromptVisible = false;
                cancelCreateGamesJson();
            })
            .show();
    }

    private void cancelCreateGamesJson() {
        // Keeps onResume from starting, or prompting again for, the folder the user just declined.
        forcePicker = true;
        if (!pickerMode) {
            showPicker(false);
        }
        updatePickerUi("Folder not saved. Choose the folder containing games.json and your .arc files.");
    }

    private void createGamesJsonAndContinue(File dir) {
        String createError = createGamesJson(dir);
        if (createError != null) {
            forcePicker = true;
            if (!pickerMode) {
                showPicker(false);
            }
            updatePickerUi(dir.getAbsolutePath() + "\nCould not create games.json: " + createError + ".");
            return;
        }
        // Checked again now that games.json exists: the folder must still contain an .arc file.
        String invalid = validateGameDir(dir);
        if (invalid != null) {
            forcePicker = true;
            if (!pickerMode) {
                showPicker(false);
            }
            updatePickerUi(dir.getAbsolutePath() + "\n" + invalid);
            return;
        }
        gameDir = dir.getAbsolutePath();
        prefs.edit().putString(KEY_GAME_DIR, gameDir).apply();
        startGame();
    }

    private String createGamesJson(File dir) {
        File gamesJson = new File(dir, GAMES_JSON);
        // An existing games.json is never overwritten.
        if (gamesJson.exists()) {
            return null;
        }
        FileOutputStream out = null;
        try {
            // createNewFile returns false either when another writer created the file first, which
            // counts as success, or when it cannot be created.
            if (!gamesJson.createNewFile()) {
                if (gamesJson.exists()) {
                    return null;
                }
                return dir.canWrite() ? "permission denied" : "the folder is read-only";
            }
            // false means the stream truncates instead of appending, although the file was only
            // just created empty.
            out = new FileOutputStream(gamesJson, false);
            out.write(GAMES_JSON_CONTENT.getBytes(StandardCharsets.UTF_8));
            out.flush();
            return null;
        } catch (SecurityException e) {
            // Removes a partial file, so a later check does not mistake an empty games.json for a
            // valid one.
            deleteQuietly(gamesJson);
            return "permission denied";
        } catch (IOException e) {
            deleteQuietly(gamesJson);
            return describeWriteFailure(dir, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ig) {
                    // ignore
                }
            }
        }
    }

    private String describeWriteFailure(File dir, IOException e) {
        if (!dir.canWrite()) {
            return "the folder is read-only";
        }
        // The exception text is lowercased before matching errno names and phrases, and a null
        // message matches nothing.
        String msg = e.getMessage() == null ? "" : e.getMessage().toLowerCase(Locale.US);
        if (msg.contains("eacces") || msg.contains("permission denied")) {
            return "permission denied";
        }
        if (msg.contains("erofs") || msg.contains("read-only")) {
            return "the folder is read-only";
        }
        return "the file could not be written";
    }

    private void deleteQuietly(File file) {
        try {
            file.delete();
        } catch (SecurityException ig) {
            // ignore
        }
    }

    // ---- storage access (MANAGE_EXTERNAL_STORAGE) ----

    private boolean hasStorageAccess() {
        // Below Android 11 this always returns true. From Android 11 on it requires all-files
        // access.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R
            || Environment.isExternalStorageManager();
    }

    private void openStorageSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // Tries this app's own all-files access page first, and falls back to the general
                // list of apps if that intent fails.
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            } catch (Exception e) {
                try {
                    startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                } catch (Exception ig) {
                    // nothing we can do
                }
            }
        }
    }

    private int dp(int value) {
        // Converts density-independent pixels to pixels, rounded to the nearest whole pixel.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}

/*
 * Drives MainActivity under Robolectric through its folder-choosing flow: the all-files-access
 * screen, the system tree picker, checks on the chosen folder, the games.json prompt and the
 * hand-off to the SDL surface. Each test sets the app-op mode and the saved "game_dir" preference,
 * then launches. It reads the result back as the '|'-joined texts from screen(), or from the
 * picker request and the preference. The SDLActivity stub writes its libraries and arguments as
 * text, so GAME plus a path shows the game started with that folder.
 */
package app.suba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The stub joins the arguments with spaces, so GAME plus a folder path means main got exactly
     * that path as its only argument.
     */
    private static final String GAME = "libraries: SDL2, main\narguments: ";
    /**
     * PICKER and CHOOSE hold the picker screen's title and button, with the '|' that screen() puts
     * between texts; the message goes between them.
     */
    private static final String PICKER = "Select game folder|";
    private static final String CHOOSE = "|Choose the right folder";
    private static final String NO_ACCESS = PICKER
        + "All files access is required so the game can read your folder.|Grant file access";
    private static final String EXTERNAL_STORAGE = "com.android.externalstorage.documents";

    /**
     * Every test gets new folders, removed afterwards, so saved paths never leak between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Registers an external storage volume so that the Environment storage paths resolve under
        // Robolectric.
        ShadowEnvironment.addExternalDir("emulated/0");
    }

    /**
     * MODE_ERRORED stands for a refused grant; tests flip this mid-run and then call resume() to
     * make the activity check again.
     */
    private void setAllFilesAccess(boolean granted) {
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(
            AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(),
            context.getPackageName(),
            granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private File gameFolder(String... names) throws IOException {
        return fill(tmp.newFolder(), names);
    }

    private static File fill(File dir, String... names) throws IOException {
        for (String name : names) {
            // createNewFile returns false for a name that already exists, so a duplicate name in a
            // case fails here instead of silently making fewer files.
            assertTrue(new File(dir, name).createNewFile());
        }
        return dir;
    }

    /**
     * Writes the same "suba"/"game_dir" preference the activity reads; commit() is synchronous, so
     * the value is there before launch.
     */
    private void save(File dir) {
        context.getSharedPreferences("suba", Context.MODE_PRIVATE).edit()
            .putString("game_dir", dir.getAbsolutePath()).commit();
    }

    /**
     * Null means the activity never stored a folder.
     */
    private String saved() {
        return context.getSharedPreferences("suba", Context.MODE_PRIVATE).getString("game_dir", null);
    }

    private static ActivityController<MainActivity> launch(Intent intent) {
        // setup() runs create, start and resume and attaches the views, so the stub's surface has
        // already written its text when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The texts on screen, in order, joined by '|': the picker's or the SDL surface's. */
    private static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.findViewById(android.R.id.content), out);
        return out.toString();
    }

    /**
     * Walks depth-first in child order. Buttons are TextViews, so their labels are included; a
     * title, a message and a button give "title|message|button".
     */
    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(out.length() > 0 ? "|" : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Checks that the system tree picker was opened and hands it back the given result. */
    private static void answerPicker(Activity activity, int resultCode, Intent data) {
        ShadowActivity shadow = shadowOf(activity);
        // This consumes the recorded request; a picker that was never started gives null and the
        // next line throws.
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // Must equal the request code MainActivity uses, or its result handling would not be
        // exercised.
        assertEquals(1001, picker.requestCode);
        // Delivers the result to onActivityResult, as the system picker would.
        shadow.receiveResult(picker.intent, resultCode, data);
    }

    /**
     * The tree document id decides the folder; with any authority, a "raw:" id carries the
     * absolute path directly.
     */
    private static void pick(Activity activity, String authority, String docId) {
        answerPicker(activity, Activity.RESULT_OK,
            new Intent().setData(DocumentsContract.buildTreeDocumentUri(authority, docId)));
    }

    private static void resume(ActivityController<MainActivity> controller) {
        // Pausing first makes the second resume run onResume again; idle() then runs whatever the
        // activity posted.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchStartsGameWithSavedFolder() throws IOException {
        setAllFilesAccess(true);
        File dir = gameFolder("games.json", "data.arc");
        save(dir);

        MainActivity activity = launch(null).get();

        assertEquals(GAME + dir.getAbsolutePath(), screen(activity));
    }

    @Test
    public void launchWithoutAccessAsksForIt() {
        setAllFilesAccess(false);
        MainActivity activity = launch(null).get();

        assertEquals(NO_ACCESS, screen(activity));
        // Without access the system picker must not be opened; the user is asked for the grant
        // first.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        ViewGroup picker = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Child 2 is the grant button, after the title and the message.
        picker.getChildAt(2).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals(Uri.parse("package:app.suba"), settings.getData());
    }

    @Test
    public void launchWithAccessOpensSystemPickerAtOnce() {
        setAllFilesAccess(true);
        MainActivity activity = launch(null).get();

        assertEquals(PICKER + "Choose the folder with your .arc files." + CHOOSE, screen(activity));
        answerPicker(activity, Activity.RESULT_CANCELED, null);
        // A cancelled pick leaves the picker screen open and only changes its message.
        assertEquals(PICKER + "No folder selected." + CHOOSE, screen(activity));
    }

    @Test
    public void pickedFolderIsSavedAndGameStarts() throws IOException {
        setAllFilesAccess(true);
        File dir = gameFolder("games.json", "data.arc");
        MainActivity activity = launch(null).get();

        pick(activity, "any.provider", "raw:" + dir.getAbsolutePath());

        assertEquals(dir.getAbsolutePath(), saved());
        assertEquals(GAME + dir.getAbsolutePath(), screen(activity));
    }

    @Test
    public void pickedTreeUrisMapToFolders() {
        setAllFilesAccess(true);
        // nanoTime gives a volume name that no other run uses; the volume is made empty and
        // removed in finally.
        File volume = new File("/storage/TEST-" + System.nanoTime());
        assertTrue(volume.mkdirs());
        try {
            // None of the mapped folders exist, so the "does not exist" message shows the path
            // each id maps to: primary to external storage, home to Documents, any other id to
            // that volume under /storage.
            String[][] cases = {
                { "primary:Games/BGI", Environment.getExternalStorageDirectory() + "/Games/BGI" },
                { "home:BGI", Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOCUMENTS) + "/BGI" },
                { volume.getName() + ":BGI", volume + "/BGI" },
            };
            for (String[] c : cases) {
                MainActivity activity = launch(null).get();
                pick(activity, EXTERNAL_STORAGE, c[0]);
                assertEquals(PICKER + c[1] + "\nFolder does not exist." + CHOOSE, screen(activity));
            }
            MainActivity activity = launch(null).get();
            // A volume that is not present, or an authority other than external storage, maps to
            // no path, so the message falls back to the bare prompt.
            pick(activity, EXTERNAL_STORAGE, "NO-SUCH-VOLUME:BGI");
            assertEquals(PICKER + "Choose the folder" + CHOOSE, screen(activity));
            activity = launch(null).get();
            pick(activity, "com.other.documents", "primary:BGI");
            assertEquals(PICKER + "Choose the folder" + CHOOSE, screen(activity));
        } finally {
            volume.delete();
        }
    }

    @Test
    public void unusableFoldersAreNotSavedAndSayWhy() throws IOException {
        setAllFilesAccess(true);
        // In each case the first string is the expected message and the rest are the files to
        // create. In the third case only the two data021xx files count towards the 5 expected, and
        // other.arc does not.
        String[][] cases = {
            { "Missing: games.json, an .arc file.", "readme.txt" },
            { "Missing: an .arc file.", "games.json" },
            { "Missing: games.json. The game in this folder is not recognised (found 2 of 5 expected"
                + " .arc files; they must be directly inside this folder).",
                "data02100.arc", "data02101.arc", "other.arc" },
        };
        for (String[] c : cases) {
            File dir = gameFolder(Arrays.copyOfRange(c, 1, c.length));
            MainActivity activity = launch(null).get();
            pick(activity, "any.provider", "raw:" + dir.getAbsolutePath());
            assertEquals(PICKER + dir.getAbsolutePath() + "\n" + c[0] + CHOOSE, screen(activity));
        }
        // Checked once after the loop: none of the three folders may have been saved.
        assertNull(saved());
    }

    /** The games.json prompt, which must be showing. */
    private static AlertDialog prompt() {
        // Only the newest dialog is looked at, so a prompt left over from an earlier activity
        // fails the isShowing check.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals("games.json is missing. Create it for Subarashiki Hibi (English)?",
            shadowOf(prompt).getMessage().toString());
        return prompt;
    }

    private static void click(AlertDialog prompt, int button) {
        prompt.getButton(button).performClick();
        // Idling runs what the button's handler posted, such as writing games.json and switching
        // screens.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recognisedGameGetsGamesJsonCreated() throws IOException {
        setAllFilesAccess(true);
        // Marker names count in any case.
        File dir = gameFolder("DATA02100.ARC", "data02101.arc", "data02994.arc");
        save(dir);
        MainActivity activity = launch(null).get();

        // onCreate and onResume both ask; the prompt shows once.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        click(prompt(), DialogInterface.BUTTON_POSITIVE);

        // The file must match this text byte for byte, written as UTF-8.
        assertEquals("[ { \"match\": \"SubarashikihibiENG\", \"profile\": \"1.653\","
            + " \"product\": \"SubarashikihibiENG\" } ]",
            new String(Files.readAllBytes(new File(dir, "games.json").toPath()), StandardCharsets.UTF_8));
        // The folder is stored only once games.json exists.
        assertEquals(dir.getAbsolutePath(), saved());
        assertEquals(GAME + dir.getAbsolutePath(), screen(activity));
    }

    @Test
    public void cancelledPromptReturnsToPickerWithoutSaving() throws IOException {
        setAllFilesAccess(true);
        // data02980.arc in place of data02994.arc still names the same game in the prompt.
        File dir = gameFolder("data02100.arc", "data02101.arc", "data02980.arc");
        save(dir);
        String notSaved = PICKER + "Folder not saved. Choose the folder containing games.json and"
            + " your .arc files." + CHOOSE;

        ActivityController<MainActivity> controller = launch(null);
        click(prompt(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(notSaved, screen(controller.get()));
        // Resuming after a refusal must neither show the prompt again nor leave the picker.
        resume(controller);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(notSaved, screen(controller.get()));

        // A new launch shows the prompt again, so the saved folder still points here after the
        // refusal.
        MainActivity activity = launch(null).get();
        // Back counts as a refusal, the same as the negative button.
        prompt().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(notSaved, screen(activity));
        // Neither refusal may have created the file.
        assertFalse(new File(dir, "games.json").exists());
    }

    @Test
    public void failedGamesJsonWriteStaysInPicker() throws IOException {
        setAllFilesAccess(true);
        File dir = gameFolder("data02100.arc", "data02101.arc", "data02980.arc");
        // A dangling link makes createNewFile fail even for root.
        Files.createSymbolicLink(new File(dir, "games.json").toPath(), new File(dir, "gone").toPath());
        MainActivity activity = launch(null).get();
        pick(activity, "any.provider", "raw:" + dir.getAbsolutePath());

        click(prompt(), DialogInterface.BUTTON_POSITIVE);

        // The write error is reported under the folder path, and nothing is saved.
        assertEquals(PICKER + dir.getAbsolutePath() + "\nCould not create games.json: permission denied."
            + CHOOSE, screen(activity));
        assertNull(saved());
    }

    @Test
    public void resumeInPickerStartsSavedFolderOnceUsableElseKeepsMessage() throws IOException {
        setAllFilesAccess(true);
        // The saved folder does not exist yet, so launching cannot start the game.
        File dir = new File(tmp.getRoot(), "BGI");
        save(dir);
        ActivityController<MainActivity> controller = launch(null);
        answerPicker(controller.get(), Activity.RESULT_CANCELED, null);

        setAllFilesAccess(false);
        resume(controller);
        // Each resume checks access again, and a revoked grant brings the access screen back.
        assertEquals(NO_ACCESS, screen(controller.get()));
        setAllFilesAccess(true);
        resume(controller);
        // With access granted again the picker stays up, because the saved folder is still
        // missing.
        assertEquals(PICKER + "No folder selected." + CHOOSE, screen(controller.get()));

        assertTrue(dir.mkdir());
        fill(dir, "games.json", "data.arc");
        resume(controller);
        // Once the folder is usable, a plain resume starts the game without another pick.
        assertEquals(GAME + dir.getAbsolutePath(), screen(controller.get()));
    }

    private static Intent pickFolder() {
        // The "pick_folder" extra asks for the picker even when a usable folder is saved.
        return new Intent(Intent.ACTION_MAIN).putExtra("pick_folder", true);
    }

    @Test
    public void pickFolderAtLaunchForcesPickerOnce() throws IOException {
        setAllFilesAccess(true);
        File dir = gameFolder("games.json", "data.arc");
        save(dir);

        ActivityController<MainActivity> controller = launch(pickFolder());
        answerPicker(controller.get(), Activity.RESULT_CANCELED, null);
        resume(controller);
        assertEquals(PICKER + "No folder selected." + CHOOSE, screen(controller.get()));

        // After recreate the saved folder starts the game, so the extra forced the picker only
        // once.
        controller.recreate();
        assertEquals(GAME + dir.getAbsolutePath(), screen(controller.get()));
    }

    @Test
    public void pickFolderWhileGameRunsRecreatesWithPickerOnce() throws IOException {
        setAllFilesAccess(true);
        File dir = gameFolder("games.json", "data.arc");
        save(dir);
        ActivityController<MainActivity> controller = launch(null);
        MainActivity game = controller.get();

        // The new intent arrives while the game surface is showing; idle lets the activity replace
        // itself.
        controller.newIntent(pickFolder());
        shadowOf(Looper.getMainLooper()).idle();

        // A new activity instance shows the picker, and the old game activity is not reused.
        assertTrue(controller.get() != game);
        assertEquals(PICKER + "Choose the folder with your .arc files." + CHOOSE, screen(controller.get()));
        answerPicker(controller.get(), Activity.RESULT_CANCELED, null);
        controller.recreate();
        assertEquals(GAME + dir.getAbsolutePath(), screen(controller.get()));
    }

    @Test
    public void pickFolderWhilePickerShowsReopensSystemPicker() {
        setAllFilesAccess(true);
        ActivityController<MainActivity> controller = launch(null);
        answerPicker(controller.get(), Activity.RESULT_CANCELED, null);

        // While the picker screen is up, the intent reopens the system picker directly, and the
        // second answerPicker checks that request.
        controller.newIntent(pickFolder());

        answerPicker(controller.get(), Activity.RESULT_CANCELED, null);
    }
}

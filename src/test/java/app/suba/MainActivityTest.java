package app.suba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("emulated/0");
    }

    private void setAllFilesAccess(boolean granted) {
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(
            AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(),
            context.getPackageName(),
            granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private File gameFolder(String... names) throws IOException {
        File dir = tmp.newFolder();
        for (String name : names) {
            assertTrue(new File(dir, name).createNewFile());
        }
        return dir;
    }

    private static String surfaceText(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup sdlLayout = (ViewGroup) content.getChildAt(0);
        return ((TextView) sdlLayout.getChildAt(0)).getText().toString();
    }

    @Test
    public void launchStartsGameWithSavedFolder() throws IOException {
        setAllFilesAccess(true);
        File dir = gameFolder("games.json", "data.arc");
        context.getSharedPreferences("suba", Context.MODE_PRIVATE).edit()
            .putString("game_dir", dir.getAbsolutePath()).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("libraries: SDL2, main\narguments: " + dir.getAbsolutePath(),
            surfaceText(activity));
    }
}

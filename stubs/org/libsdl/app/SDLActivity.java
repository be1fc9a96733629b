/*
 * Stand-in for SDL2's org.libsdl.app.SDLActivity. SDL2 (libSDL2.so) and the native game
 * (libmain.so) can't be had here, so this class loads nothing. It holds only what MainActivity
 * uses: SDL's layout with one view for its surface, and getLibraries()/getArguments(). Where SDL
 * would start the game, when the surface first reaches the window, it shows on that surface the
 * libraries it would load and the arguments main would get.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SDLActivity extends Activity {
    protected ViewGroup mLayout;
    private boolean started;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SDL's SDLSurface is a SurfaceView that starts the native main thread; here a TextView
        // only shows text that screen() can read.
        TextView surface = new TextView(this) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                if (!started) {
                    started = true;
                    setText("libraries: " + String.join(", ", getLibraries())
                        + "\narguments: " + String.join(" ", getArguments()));
                }
            }
        };
        mLayout = new RelativeLayout(this);
        mLayout.addView(surface);
        setContentView(mLayout);
    }

    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    protected String[] getArguments() {
        return new String[0];
    }
}

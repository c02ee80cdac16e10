package com.belvivio;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the stand-in server on a loopback port, the app's Application and the launcher activity of the manifest,
 * run until the first screen shows; prints that screen with its texts and saves a picture of it
 * (README: mvn -B -q test -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Rule
    public final StandInServer server = new StandInServer(false);

    @Test
    public void start() throws Exception {
        Screens.launch();
        Activity screen = Screens.run(null);
        assertNotNull(screen);
        // The path is relative to the working directory. Under Maven that is the project, so the
        // picture lands in target.
        File picture = new File("target/start-screen.png");
        Screens.savePng(screen.getWindow().getDecorView(), picture);
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : Screens.texts(screen.getWindow().getDecorView())) {
            // Newlines are flattened so each text stays on one printed line.
            System.out.println("  " + text.replace('\n', ' '));
        }
        System.out.println("Picture: " + picture.getAbsolutePath());
    }
}

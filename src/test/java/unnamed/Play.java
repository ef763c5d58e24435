/*
 * Plays one script through a Host: the text comes from the script property, or from a file when it
 * begins with @, and is split on ';' and new lines. Each step goes to Host.step and the scene that
 * follows is printed. Blank steps and those starting with # are skipped, restart makes a fresh
 * Host after stopping the old one, and the last Host is stopped at the end.
 */
package unnamed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start command (see the README): runs the app under Robolectric and plays the script given
 * in -Dscript (steps split by ';' or new lines), or in the file -Dscript=@file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.HolderShadow.class)
public class Play {
    @Test
    public void play() throws Exception {
        String script = System.getProperty("script", "wait 1000; shot screen.png");
        if (script.startsWith("@")) {
            script = new String(Files.readAllBytes(Paths.get(script.substring(1))));
        }
        Host host = new Host();
        System.out.println("started: " + host.scene());
        // Steps are trimmed only for the checks and the printout; host.step receives each one as
        // split.
        for (String step : script.split("[;\n]")) {
            if (step.trim().equals("restart")) {
                // Stops the app (the scene on show saves) and starts it again; its files stay.
                host.stop();
                host = new Host();
                System.out.println("restart -> " + host.scene());
                continue;
            }
            if (!step.trim().isEmpty() && !step.trim().startsWith("#")) {
                host.step(step);
                System.out.println(step.trim() + " -> " + host.scene());
            }
        }
        host.stop();
    }
}

package apphost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.StringReader;

/**
 * The start command's host: Robolectric creates the application, Device launches the manifest's
 * MAIN/LAUNCHER activity and does the rest of the system's part, and this class reads one user
 * action a line:
 *
 * <pre>
 *   tap &lt;id name or visible text&gt;     type &lt;id name&gt; &lt;text&gt;     back
 *   wait &lt;ms&gt;     allow | deny (the system permission dialog)     screenshot &lt;file.png&gt;
 * </pre>
 *
 * After each action it prints the foreground activity and the ids and texts of its visible views.
 * Settings (system properties): actions=&lt;file&gt; (without it the app is only launched),
 * server=&lt;base URL&gt; of a running stand-in server (default: one is started in this process).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StandInYuvImage.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        Device device = Device.launch(System.getProperty("server"));
        System.out.println("server " + device.server());
        device.print("launch");
        String file = System.getProperty("actions");
        try (BufferedReader in = new BufferedReader(file == null || file.isEmpty() ? new StringReader("") : new FileReader(file))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                try {
                    device.perform(line);
                } catch (Exception e) {
                    System.out.println("! " + line + ": " + e);
                }
                device.print(line);
            }
        } finally {
            device.close();
        }
    }
}

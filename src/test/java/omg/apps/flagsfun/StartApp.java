/*
 * Launches the app as a device would: it takes the package's launch intent and instantiates the
 * activity class the intent names. It then waits for the start-up network work and prints the
 * first screen (label, question, flag, answers) and every request StandInServer recorded. It
 * asserts nothing, so its value is the printed trace of one start.
 */
package omg.apps.flagsfun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Starts the app as a device does and prints its first screen (run with mvn -q test -Dtest=StartApp).
 * The host has already created the application from the manifest (TestApp, then App.onCreate).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest's launcher entry, so a renamed launcher needs no
        // change here; asSubclass fails at once if that class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        // Start-up work in the background: push registration and the tracker's install, screen and game-start calls.
        TestApp.waitUntil(() -> StandInServer.start().requests().stream().anyMatch(r -> r.path.equals("/pushdata"))
                && StandInServer.start().requests().stream().filter(r -> r.path.equals("/track")).count() >= 3);

        ImageView flag = screen.findViewById(R.id.imageViewFlag);
        // Robolectric records the resource id the drawable was created from, and this id is turned
        // back into its entry name for printing.
        int flagRes = shadowOf(flag.getDrawable()).getCreatedFromResId();
        System.out.println("App:      " + pm.getApplicationLabel(app.getApplicationInfo()) + " (" + launcher.getName() + ")");
        System.out.println("Question: " + ((TextView) screen.findViewById(R.id.textViewQuestion)).getText());
        System.out.println("Flag:     @drawable/" + app.getResources().getResourceEntryName(flagRes));
        for (int id : new int[] {R.id.buttonAnswer1, R.id.buttonAnswer2, R.id.buttonAnswer3}) {
            System.out.println("Answer:   [" + ((Button) screen.findViewById(id)).getText() + "]");
        }
        System.out.println("Stand-in server requests:");
        for (StandInServer.Exchange r : StandInServer.start().requests()) {
            // A request body is printed only when it is not empty.
            System.out.println("  " + r.method + " " + r.host + r.path + (r.body.isEmpty() ? "" : " " + r.body));
        }
    }
}

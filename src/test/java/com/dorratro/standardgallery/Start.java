package com.dorratro.standardgallery;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.dorratro.standardgallery.activities.HomeActivity;
import com.dorratro.standardgallery.activities.SplashScreenActivity;
import com.dorratro.standardgallery.models.Category;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.function.BooleanSupplier;

import imagesserver.ImagesServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, run by the README's start command: serves stubs/' sample folder through the images-server
 * stand-in on the port of the url setting, launches SplashScreenActivity in Robolectric and prints where it got.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * The port comes from the url string resource, so the app and the server always agree on it.
     */
    public static ImagesServer serve(File root) throws Exception {
        return new ImagesServer(root, Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.url)).getPort());
    }

    /** Idles the main looper, where Volley's and Glide's answers arrive, until done or about ten seconds pass. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 400 rounds of 25 ms make the ten seconds. The condition is checked before each idle, so
        // one that is already true returns at once.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /** Launches SplashScreenActivity and waits until it opens the next screen or shows a dialog. */
    public static SplashScreenActivity splash() throws InterruptedException {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Stops at either outcome. peek leaves the started intent in place for the caller's
        // getNextStartedActivity.
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
        return splash;
    }

    @Test
    public void start() throws Exception {
        // Serves the checked-in sample folder itself, not a temporary copy.
        ImagesServer server = serve(new File("stubs/imagesserver/sample"));
        try {
            SplashScreenActivity splash = splash();
            Intent next = shadowOf(splash).getNextStartedActivity();
            // When no screen was started, prints the dialog's message, or "nothing yet" if the
            // wait ran out with neither.
            if (next == null) {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                System.out.println("SplashScreenActivity shows: " + (dialog == null ? "nothing yet" : shadowOf(dialog).getMessage()));
                return;
            }
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
            ListView list = home.findViewById(R.id.list);
            System.out.println("Screen reached: " + home.getClass().getSimpleName() + ", " + list.getCount() + " categories:");
            for (int i = 0; i < list.getCount(); i++) {
                Category category = (Category) list.getItemAtPosition(i);
                System.out.println("  " + category.getTitle() + ": " + category.getLstImages().size() + " images");
            }
        } finally {
            // Stopped in finally so the port is free again even when the run fails.
            server.stop();
        }
    }
}

/*
 * Runs the gallery end to end under Robolectric against a local images server that serves a
 * temporary folder, and checks each screen. Tests copy sample PNGs into folders, start the server
 * on the port of the app's url setting, and walk from the splash screen through home, grid and
 * detail. Helpers click rows, tap grid cells and idle the main looper until the Volley and Glide
 * answers arrive. Seen flags are read from the same app-named preferences the activities write,
 * and any server is stopped after each test.
 */
package com.dorratro.standardgallery;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.dorratro.standardgallery.activities.DetailActivity;
import com.dorratro.standardgallery.activities.HomeActivity;
import com.dorratro.standardgallery.activities.MainActivity;
import com.dorratro.standardgallery.activities.SplashScreenActivity;
import com.dorratro.standardgallery.classes.DepthPageTransformer;
import com.dorratro.standardgallery.models.Category;
import com.dorratro.standardgallery.models.Image;
import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import imagesserver.ImagesServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    @Rule
    public TemporaryFolder root = new TemporaryFolder();

    /**
     * The app context; its resources give the server url and the preference file name.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final String url = context.getString(R.string.url);
    /**
     * Stays null in tests that start no server, which stopServer allows for.
     */
    private ImagesServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Copies sample images 1.png up to count.png into the folder; an empty folder name puts them
     * straight in the root.
     */
    private void images(String folder, int count) throws IOException {
        File dir = new File(root.getRoot(), folder);
        dir.mkdirs();
        for (int i = 1; i <= count; i++) {
            Files.copy(Paths.get("stubs/imagesserver/sample/sea/" + i + ".png"), new File(dir, i + ".png").toPath());
        }
    }

    /** Serves a folder of three images and one of two and follows the app from its launcher activity to the screen of the given class. */
    private <T extends android.app.Activity> T open(Class<T> screen, Intent... extras) throws Exception {
        images("a", 3);
        images("b", 2);
        // Serves the temporary root, so folders "a" and "b" become two categories.
        server = Start.serve(root.getRoot());
        Intent next = shadowOf(Start.splash()).getNextStartedActivity();
        // setup runs create, start and resume before the rows are read.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        if (screen == HomeActivity.class) {
            return screen.cast(home);
        }
        ListView list = home.findViewById(R.id.list);
        // Opens the first row, category "a" with three images.
        list.performItemClick(list.getChildAt(0), 0, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        if (screen == MainActivity.class) {
            return screen.cast(main);
        }
        // Taps the second cell, so a detail screen opens on position 1.
        tap(main.findViewById(R.id.list), 1);
        return screen.cast(Robolectric.buildActivity(DetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get());
    }

    private static void tap(RecyclerView grid, int position) {
        View child = grid.getChildAt(position);
        // Centre of the child in the grid's coordinates; the division uses 2f so odd widths are
        // not rounded.
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down event followed by an up at the same point 10 ms later forms a single tap for the
        // gesture detector.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Glide's loaded image, or the last layer of the TransitionDrawable that crossFade() leaves, is a GlideDrawable. */
    private static boolean loaded(Drawable drawable) {
        if (drawable instanceof TransitionDrawable) {
            // The last layer is the image that replaced the placeholder.
            drawable = ((TransitionDrawable) drawable).getDrawable(((TransitionDrawable) drawable).getNumberOfLayers() - 1);
        }
        return drawable instanceof GlideDrawable;
    }

    private static void assertLoaded(ImageView view) throws InterruptedException {
        // Waits up to about ten seconds; the assert then fails if Glide never delivered.
        Start.idleUntil(() -> loaded(view.getDrawable()));
        assertTrue(loaded(view.getDrawable()));
    }

    private String dialogMessage() throws InterruptedException {
        // The dialog appears only after the network answer is handled on the main looper.
        Start.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private boolean seen(String key) {
        // A missing key defaults to true, so only a stored false counts as seen.
        return !context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE).getBoolean(key, true);
    }

    @Test
    public void splashLoadsEveryActiveFolderAndOpensTheCategories() throws Exception {
        images("a", 3);
        images("b", 2);
        server = Start.serve(root.getRoot());

        Intent next = shadowOf(Start.splash()).getNextStartedActivity();

        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        ArrayList<Category> categories = (ArrayList<Category>) next.getSerializableExtra("lstCategories");
        // Two folders give two categories, a and then b.
        assertEquals(2, categories.size());
        assertEquals("a", categories.get(0).getTitle());
        // The path is the folder name with a slash on each side.
        assertEquals("/b/", categories.get(1).getPath());
        assertEquals(2, categories.get(1).getLstImages().size());
        Image image = categories.get(0).getLstImages().get(2);
        // The third file, 3.png, carries the name "صورة 3".
        assertEquals("صورة 3", image.getName());
        // Url = server url + "images/" + folder + "/" + file, for example images/a/3.png.
        assertEquals(url + "images/a/3.png", image.getUrl());
    }

    @Test
    public void withNoActiveFolderTheSplashOpensThePathFolderOrSaysItHasNoFiles() throws Exception {
        // Images sit in the root with no subfolder.
        images("", 3);
        server = Start.serve(root.getRoot());

        ArrayList<Category> categories = (ArrayList<Category>) shadowOf(Start.splash()).getNextStartedActivity().getSerializableExtra("lstCategories");

        assertEquals(1, categories.size());
        // With no folders, the single category takes the app's path setting as its path.
        assertEquals(context.getString(R.string.path), categories.get(0).getPath());
        assertEquals(url + "images/2.png", categories.get(0).getLstImages().get(1).getUrl());

        // Emptying the root leaves nothing to serve, so the second launch shows unknown_error
        // instead of opening home.
        for (File file : root.getRoot().listFiles()) {
            file.delete();
        }
        SplashScreenActivity splash = Start.splash();
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals(context.getString(R.string.unknown_error), dialogMessage());
        // After two splash launches only four Volley dispatcher threads are alive, the number one
        // request queue starts by default.
        assertEquals(4, Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count());
    }

    @Test
    public void withNoNetworkTheSplashSaysSoAndItsOkClosesTheApp() throws Exception {
        // A null active network means no connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        assertEquals(context.getString(R.string.internet_error), dialogMessage());
        // Pressing OK should finish the splash, which is awaited on the looper.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.idleUntil(splash::isFinishing);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void anErrorFromTheServerIsShownWithItsMessage() throws Exception {
        // The folder does not exist, so the server's error text ", no images folder" is appended
        // to unknown_error.
        server = Start.serve(new File(root.getRoot(), "missing"));

        Start.splash();

        assertEquals(context.getString(R.string.unknown_error) + ", no images folder", dialogMessage());
    }

    @Test
    public void anUnreachableServerIsAGettingDataError() throws Exception {
        // No server is running, so the connection is refused and the message is getting_data_error
        // followed by the exception.
        Start.splash();

        assertTrue(dialogMessage().startsWith(context.getString(R.string.getting_data_error) + "java.net.ConnectException"));
    }

    @Test
    public void aMalformedAnswerIsAnUnknownError() throws Exception {
        // A plain HTTP server on the app's port answers every path with HTML instead of the data
        // the app expects.
        HttpServer html = HttpServer.create(new InetSocketAddress("localhost", Uri.parse(url).getPort()), 0);
        html.createContext("/", exchange -> {
            // 6 is the byte length of "<html>".
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes());
            exchange.close();
        });
        html.start();
        try {
            Start.splash();
            assertEquals(context.getString(R.string.unknown_error), dialogMessage());
        } finally {
            // Stopped in finally so the port is free for later tests even when the assert fails.
            html.stop(0);
        }
    }

    @Test
    public void homeListsTheCategoriesAndOpensOneMarkingItOpened() throws Exception {
        HomeActivity home = open(HomeActivity.class);
        ListView list = home.findViewById(R.id.list);
        // The second row, category "b".
        View row = list.getChildAt(1);

        assertEquals(2, list.getChildCount());
        assertEquals("b", ((TextView) row.findViewById(R.id.tv_category_title)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.new_img).getVisibility());
        // Category "a" fills its third preview, but "b" has only two images, so its iv_3 stays
        // empty.
        assertLoaded(list.getChildAt(0).findViewById(R.id.iv_3));
        assertLoaded(row.findViewById(R.id.iv_2));
        assertNull(((ImageView) row.findViewById(R.id.iv_3)).getDrawable());

        list.performItemClick(row, 1, 1);

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("/b/", ((Category) next.getSerializableExtra("Category")).getPath());
        // The opened flag is keyed by the title "b".
        assertTrue(seen("b"));
        // Idles the full ten seconds so the redraw after notifyDataSetChanged is applied.
        Start.idleUntil(() -> false);
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.new_img).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.new_img).getVisibility());
    }

    @Test
    public void theGridShowsTheImagesAndATapOpensOneMarkingItSeen() throws Exception {
        MainActivity main = open(MainActivity.class);
        RecyclerView grid = main.findViewById(R.id.list);

        // Three images fill exactly one row of three columns.
        assertEquals(3, grid.getNumColumns());
        assertEquals(3, grid.getChildCount());
        assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.new_img).getVisibility());
        assertLoaded(grid.getChildAt(2).findViewById(R.id.item_img));

        // The third cell holds "صورة 3" of folder "/a/".
        tap(grid, 2);

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("position", -1));
        assertEquals("/a/", next.getStringExtra("path"));
        assertEquals(3, ((ArrayList<Image>) next.getSerializableExtra("lstImages")).size());
        // Key = path + "_" + name.
        assertTrue(seen("/a/_صورة 3"));
        Start.idleUntil(() -> false);
        assertEquals(View.GONE, grid.getChildAt(2).findViewById(R.id.new_img).getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.new_img).getVisibility());
    }

    @Test
    public void mainKeepsAListOfStringsInPreferences() throws Exception {
        MainActivity main = open(MainActivity.class);

        assertTrue(main.saveArray(new ArrayList<>(Arrays.asList("x", "y")), "list"));

        assertEquals(Arrays.asList("x", "y"), main.loadArray("list"));
        // An unknown key loads as an empty list, not null.
        assertEquals(0, main.loadArray("other").size());
    }

    @Test
    public void detailShowsTheImagesFromTheTappedOneAndMarksEachShownSeen() throws Exception {
        DetailActivity detail = open(DetailActivity.class);
        ViewPager pager = detail.findViewById(R.id.pager);

        // open tapped cell 1, so the pager starts there.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(3, pager.getAdapter().getCount());
        // Only the opening page, "صورة 2", is marked; its neighbour is not.
        assertTrue(seen("/a/_صورة 2"));
        assertFalse(seen("/a/_صورة 3"));

        // Selecting page 2 fires onPageSelected, which marks "صورة 3".
        pager.setCurrentItem(2);

        assertTrue(seen("/a/_صورة 3"));
        assertFalse(seen("/a/_صورة 1"));
        Start.idleUntil(() -> false);
        // The last child the pager added must hold a Glide-loaded image.
        assertLoaded((ImageView) pager.getChildAt(pager.getChildCount() - 1));
    }

    @Test
    public void depthPageTransformerFadesAndShrinksThePageOnTheRight() {
        // A 100-pixel-wide page, so translations are in pixels of that width.
        View page = new View(context);
        page.layout(0, 0, 100, 100);
        DepthPageTransformer transformer = new DepthPageTransformer();

        // At 0.5 the page is halfway off to the right: expected alpha 0.5, translation -50 (half
        // the width pulled back) and scale 0.875.
        transformer.transformPage(page, 0.5f);
        assertEquals(0.5f, page.getAlpha(), 0.001f);
        assertEquals(-50f, page.getTranslationX(), 0.001f);
        assertEquals(0.875f, page.getScaleX(), 0.001f);

        // A page to the left keeps full alpha, no offset and full scale.
        transformer.transformPage(page, -0.5f);
        assertEquals(1f, page.getAlpha(), 0.001f);
        assertEquals(0f, page.getTranslationX(), 0.001f);
        assertEquals(1f, page.getScaleY(), 0.001f);

        // Past 1 the page is off screen and fully transparent.
        transformer.transformPage(page, 1.5f);
        assertEquals(0f, page.getAlpha(), 0.001f);
    }

    @Test
    public void mainShowsTheAdsAndTheWebAdOpensPackagesInTheStore() throws Exception {
        MainActivity main = open(MainActivity.class);
        WebView webView = main.findViewById(R.id.wv_ads);

        assertNotNull((AdView) main.findViewById(R.id.adViews));
        assertEquals("http://www.ads-host.example/sami/ads.html", shadowOf(webView).getLastLoadedUrl());
        // False means an ordinary http link stays inside the web view.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://www.ads-host.example/"));
        // A "package:" link is handled by the app, which starts the store's details page for that
        // package id.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "package:com.example.game"));
        assertEquals("market://details?id=com.example.game", shadowOf(main).getNextStartedActivity().getDataString());

        // Back finishes the main screen.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}

/*
 * Tests AdDownloader and TrustAllCertsManager against a local images server on port 8766, which
 * serves a sample PNG and a small HTML page from a temporary folder. Bitmap caching, ad-file
 * placement under storage stats faked with ShadowStatFs, the free-space arithmetic, page downloads
 * and certificate checks are each covered. Failures are checked both as exceptions and as
 * "ErrorReport" log lines.
 */
package rm.com.android.sdk.core.download;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import com.dorratro.standardgallery.Start;

import imagesserver.ImagesServer;
import rm.com.android.sdk.common.exceptions.DownloadException;
import rm.com.android.sdk.core.util.FileNameUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class AdDownloaderTest {
    /**
     * Must use the same port that serve passes to ImagesServer.
     */
    private static final String URL = "http://localhost:8766/images/";

    @Rule
    public TemporaryFolder root = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final AdDownloader downloader = new AdDownloader(context);
    private ImagesServer server;

    @Before
    public void serve() throws Exception {
        // The first sample image, 64 pixels wide according to the check below.
        Files.copy(Paths.get("stubs/imagesserver/sample/sea/1.png"), new File(root.getRoot(), "ad.png").toPath());
        // A nine-byte page with no trailing newline.
        Files.write(root.newFile("page.html").toPath(), "<p>ad</p>".getBytes());
        server = new ImagesServer(root.getRoot(), 8766);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void cachesAnImageAndHandsItBack() throws Exception {
        // Nothing is cached before the first download.
        assertNull(downloader.getBitmap(URL + "ad.png"));

        // false: an existing cached file is not overwritten.
        downloader.cacheImage(URL + "ad.png", false);

        Bitmap bitmap = downloader.getBitmap(URL + "ad.png");
        assertEquals(64, bitmap.getWidth());
        // A fresh downloader finds the bitmap too, so it comes from disk and not from this
        // instance.
        assertNotNull(new AdDownloader(context).getBitmap(URL + "ad.png"));
    }

    @Test
    public void anImageThatCantBeDownloadedIsReportedAndThrown() {
        try {
            // The server has no such file.
            downloader.downloadImage(URL + "missing.png");
            fail();
        } catch (DownloadException e) {
            assertEquals("Failed to download image from url", e.getMessage());
        }
        // The failure is also logged through ErrorReport with the tag downloadAndSaveImage.
        assertTrue(ShadowLog.getLogsForTag("ErrorReport").stream().anyMatch(log -> log.msg.contains("tag=downloadAndSaveImage")));
    }

    @Test
    public void cachesAnAdFileWhereThereIsRoom() throws Exception {
        // 1000 total, free and available blocks in both directories, so each has room.
        ShadowStatFs.registerStats(context.getFilesDir(), 1000, 1000, 1000);
        ShadowStatFs.registerStats(context.getCacheDir(), 1000, 1000, 1000);
        assertNull(downloader.getCachedAd(URL + "ad.png"));

        downloader.cacheAd(URL + "ad.png");

        String path = downloader.getCachedAd(URL + "ad.png");
        // With room in filesDir, the ad goes to filesDir/ads under the MD5 name of its url.
        assertEquals(new File(context.getFilesDir(), "ads/" + FileNameUtil.fromUrl(URL + "ad.png")).getPath(), path);
        // The stored bytes must equal the served file exactly.
        assertArrayEquals(Files.readAllBytes(new File(root.getRoot(), "ad.png").toPath()), Files.readAllBytes(Paths.get(path)));

        // Zero free and available blocks in filesDir send the next ad to cacheDir/ads.
        ShadowStatFs.registerStats(context.getFilesDir(), 1000, 0, 0);
        downloader.cacheAd(URL + "page.html");

        assertEquals(new File(context.getCacheDir(), "ads/" + FileNameUtil.fromUrl(URL + "page.html")).getPath(), downloader.getCachedAd(URL + "page.html"));
    }

    @Test
    public void freeSpaceIsTheAvailableBlocksInMegabytes() {
        // Total 1000, free 800, available 600; only the available count is expected to matter.
        ShadowStatFs.registerStats(root.getRoot(), 1000, 800, 600);

        // Expected = 600 × block size / 1,048,576, in integer division.
        assertEquals(600 * ShadowStatFs.BLOCK_SIZE / (1024 * 1024), AdDownloader.getFreeSpaceMb(root.getRoot()));
    }

    @Test
    public void downloadsAPageOrGivesNothing() throws Exception {
        // Kept so the last assert can show the https attempt left the default factory unchanged.
        SSLSocketFactory platform = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Each slot is filled by its own task's callback.
        String[] pages = new String[3];
        new AdDownloader.DownloadPageTask(URL + "page.html", content -> pages[0] = content).execute();
        new AdDownloader.DownloadPageTask(URL + "missing.html", content -> pages[1] = content).execute();
        // The same page over https; the assert below expects an empty result.
        new AdDownloader.DownloadPageTask(URL.replace("http:", "https:") + "page.html", content -> pages[2] = content).execute();

        Start.idleUntil(() -> pages[0] != null && pages[1] != null && pages[2] != null);

        // The page comes back with a newline the file does not have.
        assertEquals("<p>ad</p>\n", pages[0]);
        // A failed download hands "" to the callback, not null.
        assertEquals("", pages[1]);
        assertEquals("", pages[2]);
        assertSame(platform, HttpsURLConnection.getDefaultSSLSocketFactory());
    }

    @Test
    public void anEmptyCertificateChainIsRefused() {
        try {
            // An empty chain must be refused with exactly this message.
            new TrustAllCertsManager().checkServerTrusted(new X509Certificate[0], "ECDHE_ECDSA");
            fail();
        } catch (CertificateException e) {
            assertEquals("Empty server certificate chain", e.getMessage());
        }
    }

    @Test
    public void anExpiredCertificateIsReportedAndLeftToThePlatform() throws Exception {
        // An expired certificate loaded from the test resources.
        X509Certificate expired = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(getClass().getResourceAsStream("/expired.pem"));
        try {
            new TrustAllCertsManager().checkServerTrusted(new X509Certificate[]{expired}, "ECDHE_ECDSA");
            fail();
        } catch (CertificateException e) {
            // The first ErrorReport line must carry the tag trustAllHosts, the certificate's
            // subject and the expiry exception as its throwable.
            ShadowLog.LogItem report = ShadowLog.getLogsForTag("ErrorReport").get(0);
            assertTrue(report.msg.contains("tag=trustAllHosts"));
            assertTrue(report.msg.contains("CN=expired.localhost"));
            assertTrue(report.throwable instanceof CertificateExpiredException);
        }
    }
}

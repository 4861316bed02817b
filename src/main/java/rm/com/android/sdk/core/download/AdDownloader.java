/*
 * Fetches ad assets over HTTP or HTTPS, choosing the path from the URL's protocol, and stores them
 * locally. Images are decoded to Bitmaps and kept through AdCache, while videos and other ads are
 * streamed byte for byte into an ads folder under app storage. HTTPS image and video connections
 * get the shared HOSTNAME_VERIFIER and an SSL socket factory built on TrustAllCertsManager.
 * Failures are sent through ErrorReport with a tag naming the failing step, and most methods then
 * return null, "" or nothing; cacheImage and downloadImage instead throw DownloadException. The
 * download methods do blocking network I/O on the calling thread, while DownloadPageTask moves
 * page fetches to a background thread.
 */
package rm.com.android.sdk.core.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.common.ErrorReport;
import rm.com.android.sdk.common.exceptions.DownloadException;
import rm.com.android.sdk.core.util.FileNameUtil;

public class AdDownloader {

    /**
     * Shared by every HTTPS connection this class opens for images and videos; openHttpsStream
     * does not set it.
     */
    static final HostnameVerifier HOSTNAME_VERIFIER = new AdHostnameVerifier();

    private Context context;
    /**
     * Holds the cached bitmaps and file paths. cacheImage, getCachedBitmap and getCachedAd all
     * consult it before any download.
     */
    private AdCache helper;

    private final String errorMessage = "Failed to download image from url";

    public AdDownloader(Context context) {
        this.context = context;
        helper = new AdCache(context);
    }


    public static long getFreeSpaceMb(File f) {
        StatFs stat = new StatFs(f.getAbsolutePath());
        // The cast to long happens before multiplying so that large volumes don't overflow int.
        // For example, 4096-byte blocks times 262144 free blocks is 1073741824 bytes, which
        // divides to 1024 MB. The division floors, so 1.9 MB of free space reports as 1.
        long bytesAvailable = (long) stat.getBlockSize() * stat.getAvailableBlocks();
        return bytesAvailable / (1024L * 1024L);
    }

    /**
     * @param url
     * @param inputStream stream to decode bitmap.
     * @return downloaded bitmap, or null if there's not enough memory, or is invalid.
     */
    private Bitmap decodeBitmap(URL url, InputStream inputStream) {
        Bitmap bitmap;

        BitmapFactory.Options options = new BitmapFactory.Options();

        // On OutOfMemoryError the decode is tried up to two more times. Only when the third
        // attempt also runs out of memory is the error reported and null returned. BitmapFactory
        // also yields null for data it cannot decode.
        try {
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (OutOfMemoryError e) {

            try {
                options.inSampleSize = 4;
                bitmap = BitmapFactory.decodeStream(inputStream);
            } catch (OutOfMemoryError e1) {

                try {
                    options.inSampleSize = 8;
                    bitmap = BitmapFactory.decodeStream(inputStream);
                } catch (OutOfMemoryError e2) {
                    new ErrorReport.Builder(e2)
                            .tag("createBitmapFromInputStream")
                            .url(url.toString())
                            .build()
                            .send();
                    bitmap = null;
                }

            }

        }

        return bitmap;
    }

    private static void trustAllHosts(HttpsURLConnection connection) {
        X509TrustManager trustManager = new TrustAllCertsManager();
        TrustManager[] trustAllCerts = new TrustManager[]{trustManager};

        SSLContext sc;
        try {
            // Builds a TLS context whose only trust manager is TrustAllCertsManager and installs
            // its socket factory on this connection. If that setup throws, the error is reported
            // and the connection keeps its default factory.
            sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());
            connection.setSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorReport.Builder(e).adUnit(Rm.AdUnit.BANNER)
                    .tag("trustAllHosts")
                    .build()
                    .send();
        }
    }
    /**
     * Reads input stream to string
     *
     * @param stream
     * @return content of stream as a string
     */
    private static String readStream(InputStream stream) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        String line;
        StringBuilder builder = new StringBuilder();
        try {

            while ((line = reader.readLine()) != null) {
                // Each line gets a trailing "\n", so a non-empty body always ends with a newline.
                // On IOException the text read so far is returned, and the stream is closed in
                // every case.
                builder.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return builder.toString();
    }
    private void ensureDirectory(File directory) {
        if (!directory.exists() || !directory.isDirectory()) {
            // mkdir creates only the last path element, so the parent directory (the files or
            // cache directory at the call sites) must already exist. Its boolean result is
            // ignored.
            directory.mkdir();
        }
    }
    /**
     * @param url to open http stream
     * @return http stream from given url
     * @throws java.io.IOException
     */
    private static InputStream openHttpStream(URL url) throws IOException {
        HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
        return httpConnection.getInputStream();
    }

    /**
     * @param url to open https stream
     * @return https stream from given url
     * @throws java.io.IOException
     */
    private static InputStream openHttpsStream(URL url) throws IOException {
        HttpsURLConnection httpConnection = (HttpsURLConnection) url.openConnection();
        // Unlike downloadHttps, only the custom socket factory is installed here, and hostname
        // checking is left to the connection's default verifier.
        trustAllHosts(httpConnection);
        return httpConnection.getInputStream();
    }

    /**
     * @param url the {@link java.net.URL} to be downloaded using http protocol
     * @return downloaded bitmap, or null if other exception occurs
     */
    private Bitmap downloadHttp(URL url) {
        HttpURLConnection httpConnection = null;
        try {
            httpConnection = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();

            new ErrorReport.Builder(e)
                    .tag("downloadHttp1")
                    .url(url.toString())
                    .build()
                    .send();

        }
        // The code stays 0 if reading the status fails. That falls to the else branch and is
        // reported as "AWSIMAGEHTTP:0"; a 404 would likewise report "AWSIMAGEHTTP:404".
        int responseCode = 0;
        try {
            responseCode = httpConnection.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();

            new ErrorReport.Builder(e)
                    .tag("downloadHttp2")
                    .url(url.toString())
                    .build()
                    .send();
        }
        // Only status 200 is decoded. Every other status, including other 2xx codes, ends in a
        // report and a null return.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            try {
                return decodeBitmap(url, httpConnection.getInputStream());
            } catch (IOException e) {
                e.printStackTrace();
                new ErrorReport.Builder(e)
                        .tag("downloadHttp3")
                        .url(url.toString())
                        .build()
                        .send();
            }
        } else {
            new ErrorReport.Builder(new Exception())
                    .tag("AWSIMAGEHTTP:" + responseCode)
                    .url(url.toString())
                    .build()
                    .send();
        }
        return null;
    }

    /**
     * @param url the {@link java.net.URL} to be downloaded using https protocol
     * @return downloaded bitmap, or null if other exception occurs
     */
    private Bitmap downloadHttps(URL url) {
        HttpsURLConnection httpConnection = null;
        try {

            httpConnection = (HttpsURLConnection) url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();

            new ErrorReport.Builder(e)
                    .tag("downloadHttps1")
                    .url(url.toString())
                    .build()
                    .send();
        }
        // The verifier and the socket factory must be set before getResponseCode, because that
        // call opens the connection and runs the TLS handshake.
        httpConnection.setHostnameVerifier(HOSTNAME_VERIFIER);
        trustAllHosts(httpConnection);

        int responseCode = 0;
        try {

            responseCode = httpConnection.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();

            new ErrorReport.Builder(e)
                    .tag("downloadHttps2")
                    .url(url.toString())
                    .build()
                    .send();
        }
        // Status handling matches downloadHttp but uses the HTTPS tag, for example
        // "AWSIMAGEHTTPS:500".
        if (responseCode == HttpsURLConnection.HTTP_OK) {
            try {
                return decodeBitmap(url, httpConnection.getInputStream());
            } catch (IOException e) {
                e.printStackTrace();

                new ErrorReport.Builder(e)
                        .tag("downloadHttps3")
                        .url(url.toString())
                        .build()
                        .send();
            }
        } else {
            new ErrorReport.Builder(new Exception())
                    .tag("AWSIMAGEHTTPS:" + responseCode)
                    .url(url.toString())
                    .build()
                    .send();
        }
        return null;
    }

    /**
     * downloads image from {@link java.net.URL} of either http or https protocol
     * @param urlString
     * @return downloaded Bitmap, or null if exception occurs
     */
    private Bitmap download(String urlString) {
        URL url = null;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            e.printStackTrace();

            new ErrorReport.Builder(e)
                    .tag("download")
                    .url(urlString)
                    .build()
                    .send();
            return null;
        }
        Bitmap bitmap;
        // Only the protocol "https" takes the HTTPS path; every other protocol goes to
        // downloadHttp.
        if (url.getProtocol().equals("https")) {
            bitmap = downloadHttps(url);
        } else {
            bitmap = downloadHttp(url);
        }
        return bitmap;
    }

    public void downloadImage(String url) throws DownloadException {
        // Passes allowOverWriteCache as false.
        cacheImage(url, false);
    }

    /**
     * @param urlString
     * @return cached bitmap of the given url, or null if given ad is not cached.
     */
    private Bitmap getCachedBitmap(String urlString) {
        return helper.getBitmap(urlString);
    }

    public void downloadVideo(String url, File cacheDir) {
        URL videoUrl = null;
        try {
            videoUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();

            new ErrorReport.Builder(e)
                    .tag("download")
                    .url(url)
                    .build()
                    .send();
            return;
        }
        // Routes by protocol the same way download does. A malformed URL is reported under the
        // "download" tag, and nothing is written.
        if (videoUrl.getProtocol().equals("https")) {
            downloadHttpsVideo(url, cacheDir);
        } else {
            downloadHttpVideo(url, cacheDir);
        }
    }

    public void cacheImage(String url, boolean allowOverWriteCache) throws DownloadException {
        // A URL that is already cached is skipped entirely, so allowOverWriteCache only reaches
        // saveBitmap when no cached bitmap was found.
        if (getCachedBitmap(url) == null) {
            Bitmap bitmap = download(url);
            if (bitmap == null) {
                new ErrorReport.Builder(new Exception())
                        .tag("downloadAndSaveImage")
                        .url(url)
                        .build()
                        .send();
                // The failure is both reported and thrown, so callers must handle
                // DownloadException even though ErrorReport already has the event.
                throw new DownloadException(errorMessage);
            } else {
                helper.saveBitmap(bitmap, url, allowOverWriteCache);
            }
        }
    }

    public void cacheAd(String url) {
        // Skips the download when AdCache already has a file path for this URL. The boolean
        // returned by saveToAvailableStorage is discarded.
        if (getCachedAd(url) == null) {
            saveToAvailableStorage(url);
        }
    }
    public void downloadHttpsVideo(String videoUrl, File path) {

        try {
            String fileName = FileNameUtil.fromUrl(videoUrl);

            URL url = new URL(videoUrl);
            HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
            httpsConn.setHostnameVerifier(HOSTNAME_VERIFIER);
            trustAllHosts(httpsConn);

            httpsConn.setRequestMethod("GET");

            httpsConn.connect();
            // Files land in <path>/ads/<name>, with the name from FileNameUtil.fromUrl, so two
            // URLs that give the same name write to one file.
            File MyDir = new File(path + "/ads");

            ensureDirectory(MyDir);

            File file = new File(MyDir.getAbsolutePath(), fileName);

            if (!file.exists())
                file.createNewFile();

            // Opening the output stream truncates any existing file before the status is known, so
            // a non-200 response leaves an empty file at this path.
            FileOutputStream fos = new FileOutputStream(file.getAbsolutePath());

            int responseCode = httpsConn.getResponseCode();

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                InputStream inputStream = httpsConn.getInputStream();
                // Data is copied in 1024-byte chunks until read returns -1. read may fill less
                // than the whole buffer, so only bufferLength bytes are written each time.
                byte[] buffer = new byte[1024];
                int bufferLength = 0; //used to store a temporary size of the buffer

                while ((bufferLength = inputStream.read(buffer)) != -1) {
                    //write the buffered data to the output file
                    fos.write(buffer, 0, bufferLength);
                }
                //close the input stream when done
                inputStream.close();

            } else {
                new ErrorReport.Builder(new Exception())
                        .tag("AWSVIDEOHTTPS:" + responseCode)
                        .url(url.toString())
                        .build()
                        .send();
            }
            fos.close();
        } catch (IOException e) {

            // IOExceptions in this method are printed only, not sent through ErrorReport.
            e.printStackTrace();
        }
    }
    private boolean saveToAvailableStorage(String url) {
        File storageLocation = null;

        // The files directory is used when it has more than 1 MB free by the floored count, so in
        // practice at least 2 MB. With 1.9 MB free it reports 1 and falls through to the cache
        // directory. When neither directory has room, the method returns true without downloading,
        // so it returns true on every path.
        if (getFreeSpaceMb(context.getFilesDir()) > 1) {
            storageLocation = context.getFilesDir();
        } else if (getFreeSpaceMb(context.getCacheDir()) > 1) {
            storageLocation = context.getCacheDir();
        } else {
            return true;
        }

        downloadVideo(url, storageLocation);
        return true;
    }

    public String getCachedAd(String url) {
        // Returns AdCache's path for this URL; cacheAd treats null as not cached.
        return helper.getFilePath(url);
    }

    public void downloadHttpVideo(String videoUrl, File path) {

        try {
            String fileName = FileNameUtil.fromUrl(videoUrl);

            URL url = new URL(videoUrl);

            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();

            httpConn.setRequestMethod("GET");

            httpConn.connect();
            // Uses the same folder layout and truncation behavior as downloadHttpsVideo, without
            // the custom hostname verifier or socket factory.
            File MyDir = new File(path + "/ads");
            ensureDirectory(MyDir);

            File file = new File(MyDir.getAbsolutePath(), fileName);

            if (!file.exists())
                file.createNewFile();

            FileOutputStream fos = new FileOutputStream(file.getAbsolutePath());

            int responseCode = httpConn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = httpConn.getInputStream();
                byte[] buffer = new byte[1024];
                int bufferLength = 0; //used to store a temporary size of the buffer

                while ((bufferLength = inputStream.read(buffer)) != -1) {
                    //write the buffered data to the output file
                    fos.write(buffer, 0, bufferLength);
                }
                //close the input stream when done
                inputStream.close();

            } else {
                new ErrorReport.Builder(new Exception())
                        .tag("AWSVIDEOHTTP:" + responseCode)
                        .url(url.toString())
                        .build()
                        .send();
            }
            fos.close();
        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    /**
     * @return cached bitmap of the given url, or null if it is not cached.
     */
    public Bitmap getBitmap(String imgUrl) {
        return getCachedBitmap(imgUrl);
    }

    /**
     * Fetches a page's text on AsyncTask's background thread and hands it to listener on the main
     * thread. Any failure yields "", which the listener cannot tell apart from an empty page.
     */
    public static class DownloadPageTask extends AsyncTask<Void, Void, String> {

        public interface OnPageDownloadListener {
            void onPageDownloaded(String pageContent);
        }

        public String url;
        public OnPageDownloadListener listener;

        public DownloadPageTask(String url, OnPageDownloadListener listener) {
            this.listener = listener;
            this.url = url;
        }

        protected String downloadPage(Void... params) {
            URL url = null;
            try {
                url = new URL(this.url);
                if (url.getProtocol().equals("https")) {
                    return readStream(openHttpsStream(url));
                } else {
                    return readStream(openHttpStream(url));
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();

                new ErrorReport.Builder(e)
                        .tag("downloadPageMalformed")
                        .url(this.url)
                        .build()
                        .send();
                return "";
            } catch (IOException e) {
                e.printStackTrace();

                // url is non-null here: MalformedURLException is caught above, so an IOException
                // can only come after new URL has succeeded.
                new ErrorReport.Builder(e)
                        .tag("downloadPageIOException")
                        .url(url.toString())
                        .build()
                        .send();
                return "";
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            return downloadPage(params);
        }

        @Override
        protected void onPostExecute(String result) {
            deliverResult(result);
        }

        protected void deliverResult(String result) {
            super.onPostExecute(result);
            // The listener is only called while the task is not cancelled.
            if (!isCancelled()) {
                listener.onPageDownloaded(result);
            }
        }
    }
}

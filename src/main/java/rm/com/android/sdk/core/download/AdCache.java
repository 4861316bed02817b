package rm.com.android.sdk.core.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import rm.com.android.sdk.common.ErrorReport;
import rm.com.android.sdk.core.util.FileNameUtil;

/**
 * Cached ads on disk: images in cacheDir/images, and the ad files that {@link AdDownloader} writes
 * to filesDir/ads or cacheDir/ads.
 */
public class AdCache {

    private Context context;

    public AdCache(Context context) {
        this.context = context;
    }

    /**
     * Creates the images directory on every call, so reads and writes never meet a missing folder.
     * A url always maps to the same 32-character MD5 file name.
     */
    private File imageFile(String url) {
        File directory = new File(context.getCacheDir(), "images");
        directory.mkdirs();
        return new File(directory, FileNameUtil.fromUrl(url));
    }

    /**
     * @return cached bitmap of the given url, or null if it is not cached.
     */
    public Bitmap getBitmap(String url) {
        File file = imageFile(url);
        // decodeFile can still return null for a file that exists but does not decode as an image.
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    public void saveBitmap(Bitmap bitmap, String url, boolean allowOverWrite) {
        File file = imageFile(url);
        // Without allowOverWrite an existing copy is kept, even if the content behind the url has
        // changed.
        if (file.exists() && !allowOverWrite) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            new ErrorReport.Builder(e)
                    .tag("saveBitmap")
                    .url(url)
                    .build()
                    .send();
        }
    }

    /**
     * @return path of the downloaded ad file of the given url, or null if it is not downloaded.
     */
    public String getFilePath(String url) {
        // filesDir is checked before cacheDir. A missing file and an empty file both have length
        // 0, so both count as not downloaded.
        for (File directory : new File[]{context.getFilesDir(), context.getCacheDir()}) {
            File file = new File(directory, "ads/" + FileNameUtil.fromUrl(url));
            if (file.length() > 0) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }
}

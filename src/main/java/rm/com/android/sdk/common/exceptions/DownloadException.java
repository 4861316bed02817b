/*
 * Checked exception for a failed download; it carries only a message.
 */
package rm.com.android.sdk.common.exceptions;

public class DownloadException extends Exception {

    public DownloadException(String message) {
        super(message);
    }
}

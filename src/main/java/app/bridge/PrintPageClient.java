/*
 * Prints a WebView's content as soon as its page finishes loading. onPageFinished creates a print
 * adapter from that same view and submits it to the system PrintManager with A4 media under the
 * job name given at construction. Errors are logged, not rethrown.
 */
package app.bridge;

import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.metrokook.app.MainActivity;

public final class PrintPageClient extends WebViewClient {
    public final JsBridge host;

    /**
     * Used both as the print job name and as the adapter's document name.
     */
    public final String jobName;

    public PrintPageClient(JsBridge host, String jobName) {
        super();
        this.host = host;
        this.jobName = jobName;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        try {
            MainActivity mainActivity2 = host.activity;

            PrintManager printManager1 = (PrintManager) mainActivity2.getSystemService("print");
            PrintAttributes.Builder builder2 = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4);
            printManager1.print(jobName, view.createPrintDocumentAdapter(jobName), builder2.build());
        } catch (Exception e) {
            Log.e("MetroKook", "printHTML onPageFinished failed", e);
        }
    }
}

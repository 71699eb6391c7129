/*
 * Stand-in for Android's print spooler, a host program that Robolectric lacks (PrintManager.print
 * does nothing there and returns null). This shadow, named in robolectric.properties, does with
 * print(name, adapter, attributes) what the spooler does: it runs the adapter's start, layout,
 * write and finish, writing the document into cache/print-spool/NAME.pdf, where it can be read
 * back.
 */
package stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.File;
import java.io.IOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class PrintSpoolerStandIn {

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        File spool = new File(RuntimeEnvironment.getApplication().getCacheDir(), "print-spool");
        spool.mkdirs();
        File file = new File(spool, printJobName.replaceAll("[^A-Za-z0-9._-]", "_") + ".pdf");
        adapter.onStart();
        adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                try {
                    ParcelFileDescriptor output = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE
                            | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_WRITE_ONLY);
                    adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, output, new CancellationSignal(),
                            new PrintDocumentAdapter.WriteResultCallback() {
                                @Override
                                public void onWriteFinished(PageRange[] pages) {
                                    close(output);
                                    adapter.onFinish();
                                }

                                @Override
                                public void onWriteFailed(CharSequence error) {
                                    close(output);
                                    adapter.onFinish();
                                }
                            });
                } catch (IOException e) {
                    adapter.onFinish();
                }
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                adapter.onFinish();
            }
        }, new Bundle());
        return null;
    }

    private static void close(ParcelFileDescriptor output) {
        try {
            output.close();
        } catch (IOException ignored) {
            // The spooled file is complete once written.
        }
    }
}

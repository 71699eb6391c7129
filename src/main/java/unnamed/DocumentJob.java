package unnamed;

import android.app.Activity;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;

/**
 * What is done with a rendered page: handed to Android's print framework under a title, or
 * written as a PDF file. It starts when the page has loaded.
 */
public final class DocumentJob extends WebViewClient {

    private final DocumentRenderer renderer;
    private final String documentId;
    private Activity activity;
    private String title;
    private PrintResultCallback printed;
    private File dest;
    private PdfResultCallback written;

    public DocumentJob(Activity activity, String documentId, DocumentRenderer renderer, String title,
            PrintResultCallback printed) {
        this.activity = activity;
        this.documentId = documentId;
        this.renderer = renderer;
        this.title = title;
        this.printed = printed;
    }

    /** fileName is the name that the caller gave; dest is where the PDF goes. */
    public DocumentJob(DocumentRenderer renderer, String documentId, String fileName, File dest,
            PdfResultCallback written) {
        this.renderer = renderer;
        this.documentId = documentId;
        this.dest = dest;
        this.written = written;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        try {
            PrintDocumentAdapter adapter = view.createPrintDocumentAdapter(this.documentId);
            if (this.printed != null) {
                PrintManager manager = this.activity.getSystemService(PrintManager.class);
                manager.print(this.title, adapter, new PrintAttributes.Builder().build());
                end(view, null, null);
            } else {
                write(view, adapter);
            }
        } catch (RuntimeException e) {
            end(view, null, e);
        }
    }

    /** Lays out the document on A4 and writes all its pages into dest. */
    private void write(WebView view, PrintDocumentAdapter adapter) {
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
        adapter.onStart();
        adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                ParcelFileDescriptor output;
                try {
                    output = ParcelFileDescriptor.open(dest, ParcelFileDescriptor.MODE_CREATE
                            | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_WRITE_ONLY);
                } catch (IOException e) {
                    adapter.onFinish();
                    end(view, null, e);
                    return;
                }
                adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, output, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                finish(view, adapter, output, null);
                            }

                            @Override
                            public void onWriteFailed(CharSequence error) {
                                finish(view, adapter, output, new IOException(String.valueOf(error)));
                            }
                        });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                adapter.onFinish();
                end(view, null, new IOException(String.valueOf(error)));
            }
        }, null);
    }

    private void finish(WebView view, PrintDocumentAdapter adapter, ParcelFileDescriptor output, Throwable error) {
        adapter.onFinish();
        try {
            CloseableUtil.closeFinally(output, error);
        } catch (IOException e) {
            error = e;
        }
        end(view, error == null ? this.dest : null, error);
    }

    private void end(WebView view, File pdf, Throwable error) {
        this.renderer.release(view);
        if (this.printed != null) {
            this.printed.invoke(error);
        } else {
            this.written.invoke(pdf, error);
        }
    }
}

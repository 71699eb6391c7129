package unnamed;

import android.content.Context;
import android.webkit.WebView;

import java.util.HashSet;
import java.util.Set;

/**
 * Renders HTML in an offscreen WebView and hands the loaded page to a DocumentJob.
 */
public final class DocumentRenderer {

    public final Context context;

    /** WebViews whose jobs have not ended; held here so that they are not collected meanwhile. */
    private final Set<WebView> rendering = new HashSet<>();

    public DocumentRenderer(Context context) {
        this.context = context;
    }

    /** Loads the HTML on the UI thread; the job runs once the page has loaded. */
    public void render(Context context, String html, DocumentJob job) {
        WebView view = new WebView(context);
        this.rendering.add(view);
        view.setWebViewClient(job);
        view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    /** Called by the job when it has ended. */
    public void release(WebView view) {
        this.rendering.remove(view);
    }
}

/*
 * Carries the arguments for one piece of hardware work and runs it when posted to the UI thread.
 * Each constructor fills only the fields its path needs: the first sets the renderer, HTML and
 * document job, and the second sets the module, activity, payload and promise. run picks the path
 * by selector, so a task has to be built with the constructor that matches its selector.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import com.dorderio.zmarx.modules.HardwareModule;
import com.facebook.react.bridge.Promise;

/**
 * Hardware work on the UI thread: selector 2 renders HTML for a document job, 1 shows a
 * payload on the customer display.
 */
public final class UiTask implements Runnable {

    private final Context context;
    private final String text;
    private final int selector;
    /**
     * Set only by the document constructor and left null for customer-display tasks, just as the
     * three fields below are set only by the display constructor.
     */
    private DocumentRenderer documents;
    private DocumentJob job;
    private HardwareModule module;
    private Promise promise;

    public UiTask(Context context, DocumentRenderer documents, String html, DocumentJob job, int selector) {
        this.context = context;
        this.documents = documents;
        this.text = html;
        this.job = job;
        this.selector = selector;
    }

    public UiTask(HardwareModule module, Activity activity, String payloadJson, Promise promise, int selector) {
        this.module = module;
        this.context = activity;
        this.text = payloadJson;
        this.promise = promise;
        this.selector = selector;
    }

    @Override
    public void run() {
        // The cast back to Activity holds on this path because the display constructor only
        // accepts an Activity as its context.
        if (this.selector == 1) {
            HardwareModule.showDisplayOnUi(this.module, (Activity) this.context, this.text, this.promise);
        } else {
            this.documents.render(this.context, this.text, this.job);
        }
    }
}

package unnamed;

import android.view.View;

/**
 * Work posted to the customer display's views: selector 4 scrolls the lines to the last one.
 */
public final class DispatchRunnable implements Runnable {

    private final PresentationDialog presentation;

    /** Selector 4, the scroll, is the only one in use. */
    public DispatchRunnable(int selector, PresentationDialog presentation) {
        this.presentation = presentation;
    }

    @Override
    public void run() {
        this.presentation.linesScroll.fullScroll(View.FOCUS_DOWN);
    }
}

package unnamed;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The customer-facing screen on a presentation display: logo, store name, message, the lines
 * of the sale in a scrolling list, and the totals under it.
 */
public final class PresentationDialog extends Presentation {

    public final ImageView logoView;
    public final TextView storeName;
    public final TextView message;
    public final ScrollView linesScroll;
    public final LinearLayout lines;
    public final LinearLayout summary;

    public PresentationDialog(Context outerContext, Display display) {
        super(outerContext, display);
        Context context = getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(48, 48, 48, 48);
        this.logoView = new ImageView(context);
        this.logoView.setAdjustViewBounds(true);
        this.logoView.setMaxHeight(96);
        this.storeName = text(28.0F, 0xFF0F172A);
        this.storeName.setTypeface(Typeface.DEFAULT_BOLD);
        this.message = text(20.0F, 0xFF475569);
        this.lines = new LinearLayout(context);
        this.lines.setOrientation(LinearLayout.VERTICAL);
        this.linesScroll = new ScrollView(context);
        this.linesScroll.addView(this.lines);
        this.summary = new LinearLayout(context);
        this.summary.setOrientation(LinearLayout.VERTICAL);
        root.addView(this.logoView);
        root.addView(this.storeName);
        root.addView(this.message);
        root.addView(this.linesScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));
        root.addView(this.summary);
        setContentView(root);
    }

    /** A row with the label at the left, the value at the right and the detail, if any, under the label. */
    public View createRow(String label, String value, String detail, float textSizeSp, int color) {
        LinearLayout left = new LinearLayout(getContext());
        left.setOrientation(LinearLayout.VERTICAL);
        TextView labelView = text(textSizeSp, color);
        labelView.setText(label);
        left.addView(labelView);
        if (detail != null) {
            TextView detailView = text(textSizeSp * 0.7F, color);
            detailView.setText(detail);
            left.addView(detailView);
        }
        TextView valueView = text(textSizeSp, color);
        valueView.setText(value);
        LinearLayout row = new LinearLayout(getContext());
        row.addView(left, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
        row.addView(valueView);
        return row;
    }

    private TextView text(float sizeSp, int color) {
        TextView view = new TextView(getContext());
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        return view;
    }
}

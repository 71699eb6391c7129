package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dorderio.zmarx.modules.HardwareModule;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;

/**
 * Receives the picked image for pickImage and settles the pending pick.
 */
public final class HardwareActivityListener implements ActivityEventListener {

    private final HardwareModule module;

    public HardwareActivityListener(HardwareModule module) {
        this.module = module;
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        ValuePair pick = this.module.pendingPick;
        if (requestCode != HardwareModule.PICK_IMAGE || pick == null) {
            return;
        }
        this.module.pendingPick = null;
        Promise promise = (Promise) pick.first;
        Uri uri = data != null ? data.getData() : null;
        // A cancelled pick, or one that brings no image, resolves with null.
        if (resultCode != Activity.RESULT_OK || uri == null) {
            promise.resolve(null);
            return;
        }
        int maxDimension = (Integer) pick.second;
        this.module.io.execute(() -> {
            try {
                promise.resolve(this.module.saveScaledPng(uri, maxDimension));
            } catch (Exception e) {
                promise.reject("image_error", e.getMessage(), e);
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
    }
}

/*
 * Receives a call's outcome: a response, or an IOException when it fails.
 */
package unnamed;

import java.io.IOException;

public interface ResponseCallback {

    void onResponse(Call call, Response response);

    void onFailure(Call call, IOException e);
}

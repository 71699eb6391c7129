/*
 * One static slot holding the React Native host, shared by all code that reads it.
 */
package unnamed;

import com.facebook.react.runtime.ReactHostImpl;

public abstract class ReactHostHolder {
    public static ReactHostImpl reactHost;
}

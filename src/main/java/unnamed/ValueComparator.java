package unnamed;

import android.bluetooth.BluetoothDevice;

import java.util.Comparator;

/**
 * Orders listed values; selector 2 orders Bluetooth devices by the name they are listed under,
 * their address when they have no name.
 */
public final class ValueComparator implements Comparator<Object> {

    /** Selector 2, the Bluetooth order, is the only one in use. */
    public ValueComparator(int selector) {
    }

    @Override
    public int compare(Object first, Object second) {
        return listedName((BluetoothDevice) first).compareTo(listedName((BluetoothDevice) second));
    }

    private static String listedName(BluetoothDevice device) {
        String name = device.getName();
        return name != null ? name : device.getAddress();
    }
}

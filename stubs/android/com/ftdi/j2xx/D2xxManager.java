// Stand-in for the FTDI D2xx driver's device manager (com.ftdi.j2xx, a vendor jar in no registry):
// it lists and opens the one USB serial device there is, the StandInCharger, when one is attached.
package com.ftdi.j2xx;

import android.content.Context;

public class D2xxManager {

    public static final byte FT_BITMODE_RESET = 0;
    public static final byte FT_DATA_BITS_7 = 7;
    public static final byte FT_DATA_BITS_8 = 8;
    public static final byte FT_STOP_BITS_1 = 1;
    public static final byte FT_STOP_BITS_2 = 2;
    public static final byte FT_PARITY_NONE = 0;
    public static final byte FT_PARITY_ODD = 1;
    public static final byte FT_PARITY_EVEN = 2;
    public static final byte FT_PARITY_MARK = 3;
    public static final byte FT_PARITY_SPACE = 4;
    public static final short FT_FLOW_NONE = 0;
    public static final short FT_FLOW_RTS_CTS = 1;
    public static final short FT_FLOW_DTR_DSR = 2;
    public static final short FT_FLOW_XON_XOFF = 3;

    private static D2xxManager instance;

    /**
     * The context is ignored here and no D2xxException is ever thrown, though the driver's
     * getInstance declares it for a failed load.
     */
    public static synchronized D2xxManager getInstance(Context context) throws D2xxException {
        if (instance == null) {
            instance = new D2xxManager();
        }
        return instance;
    }

    /** The number of attached devices: 1 while a stand-in charger is attached, else 0. */
    public int createDeviceInfoList(Context context) {
        return StandInCharger.attached() != null ? 1 : 0;
    }

    /** Opens the device at the index, or returns null when there is none. */
    public FT_Device openByIndex(Context context, int index) {
        StandInCharger charger = StandInCharger.attached();
        if (index != 0 || charger == null) {
            return null;
        }
        return new FT_Device(charger);
    }

    /**
     * Only serialNumber is filled here; the driver's node also carries the description, ID, type
     * and location.
     */
    public FtDeviceInfoListNode getDeviceInfoListDetail(int index) {
        StandInCharger charger = StandInCharger.attached();
        if (index != 0 || charger == null) {
            return null;
        }
        FtDeviceInfoListNode node = new FtDeviceInfoListNode();
        node.serialNumber = charger.getSerialNumber();
        return node;
    }

    public static class FtDeviceInfoListNode {
        public String serialNumber;
    }

    public static class D2xxException extends Exception {
    }
}

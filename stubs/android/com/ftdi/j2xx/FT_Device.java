// Stand-in for the FTDI D2xx driver's open device (com.ftdi.j2xx, a vendor jar in no registry): a
// serial line to the StandInCharger. Written bytes go to the charger; its replies wait in the
// receive queue until read.
package com.ftdi.j2xx;

public class FT_Device {

    private final StandInCharger charger;
    private boolean open = true;
    private boolean receiving = true;

    FT_Device(StandInCharger charger) {
        this.charger = charger;
    }

    public boolean isOpen() {
        return open;
    }

    public void close() {
        open = false;
    }

    /** Only the reset mode (plain serial line) is used; it needs nothing here. */
    public void setBitMode(byte mask, byte mode) {
    }

    public void setBaudRate(int baudRate) {
        charger.setLine(baudRate, charger.getDataBits(), charger.getStopBits(), charger.getParity(), charger.getFlowControl());
    }

    public void setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
        charger.setLine(charger.getBaudRate(), dataBits, stopBits, parity, charger.getFlowControl());
    }

    public void setFlowControl(short flowControl, byte xon, byte xoff) {
        charger.setLine(charger.getBaudRate(), charger.getDataBits(), charger.getStopBits(), charger.getParity(), flowControl);
    }

    /** A USB transfer timing: the stand-in line has no latency to set. */
    public void setLatencyTimer(byte latency) {
    }

    /** Drops whatever is waiting in the receive queue. */
    public void purge(byte flags) {
        // The flags are ignored and only the reply queue is cleared, whereas in D2xx the flags
        // choose the receive and/or transmit buffers.
        charger.clearOutput();
    }

    public void restartInTask() {
        receiving = true;
    }

    public void stopInTask() {
        receiving = false;
    }

    /** The number of received bytes waiting to be read. */
    public int getQueueStatus() {
        if (!open || !receiving) {
            return 0;
        }
        return charger.available();
    }

    public int read(byte[] buffer, int length) {
        if (!open) {
            return 0;
        }
        // Returns at once with whatever is waiting, whereas the D2xx read waits for length bytes
        // up to its read timeout.
        return charger.take(buffer, length);
    }

    public int write(byte[] buffer, int length) {
        if (!open) {
            return 0;
        }
        charger.receive(buffer, length);
        return length;
    }
}

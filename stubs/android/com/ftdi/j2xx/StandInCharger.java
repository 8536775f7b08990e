// Stand-in for an MC charger on the other end of the USB serial cable (behind the FTDI D2xx
// stand-in) or of a BLE module (behind the BLE stand-in). It answers the charger's text commands
// (su <key>, sgn, gs, gss, reeprom, weeprom, chen/chdis, sd/st/ssen/ssdis, reboot), one per line,
// in the forms the app's parsers read, and keeps what it was set to. It is attached by a test
// through attach(key), or by the start command through the system property standin.charger.key
// (the access key `su` accepts; the serial number comes from standin.charger.serial). With none
// attached, no USB device is listed.
package com.ftdi.j2xx;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInCharger {

    public static final String PROPERTY_KEY = "standin.charger.key";
    public static final String PROPERTY_SERIAL = "standin.charger.serial";

    private static StandInCharger attached;

    private final String accessKey;
    private final String serialNumber;
    private final StringBuilder input = new StringBuilder();
    private final StringBuilder output = new StringBuilder();
    private final Map<String, String> eeprom = new LinkedHashMap<>();
    private boolean loggedIn;
    private boolean chargingEnabled = true;
    private String date = "", time = "", startTime = "00:00", stopTime = "00:00";
    private int startMode, stopMode;
    private int baudRate, dataBits, stopBits, parity, flowControl;

    public StandInCharger(String accessKey, String serialNumber) {
        this.accessKey = accessKey;
        this.serialNumber = serialNumber;
        factoryReset();
    }

    public static synchronized StandInCharger attach(String accessKey) {
        attached = new StandInCharger(accessKey, System.getProperty(PROPERTY_SERIAL, "MC00000001"));
        return attached;
    }

    public static synchronized void detach() {
        attached = null;
    }

    public static synchronized StandInCharger attached() {
        if (attached == null && System.getProperty(PROPERTY_KEY) != null) {
            attach(System.getProperty(PROPERTY_KEY));
        }
        return attached;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public synchronized boolean isChargingEnabled() {
        return chargingEnabled;
    }

    /** The EEPROM value at a two-digit address, e.g. "29" (the charging current). */
    public synchronized String getEeprom(String address) {
        return eeprom.get(address);
    }

    public synchronized String getStartTime() {
        return startTime + " " + startMode;
    }

    public synchronized String getStopTime() {
        return stopTime + " " + stopMode;
    }

    synchronized void setLine(int baudRate, int dataBits, int stopBits, int parity, int flowControl) {
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
        this.flowControl = flowControl;
    }

    public synchronized int getBaudRate() {
        return baudRate;
    }

    public synchronized int getDataBits() {
        return dataBits;
    }

    public synchronized int getStopBits() {
        return stopBits;
    }

    public synchronized int getParity() {
        return parity;
    }

    public synchronized int getFlowControl() {
        return flowControl;
    }

    /** Bytes from the line (the cable, or the BLE module in stream mode): each complete line is one command. */
    public synchronized void receive(byte[] data, int length) {
        input.append(new String(data, 0, Math.min(length, data.length), StandardCharsets.US_ASCII));
        int end;
        while ((end = input.indexOf("\n")) >= 0) {
            String line = input.substring(0, end).replace("\r", "").trim();
            input.delete(0, end + 1);
            if (!line.isEmpty()) {
                output.append(answer(line)).append("\r\n");
            }
        }
    }

    /** The number of reply bytes waiting to be taken. */
    public synchronized int available() {
        return output.length();
    }

    /** Moves up to length waiting reply bytes into the buffer; returns how many. */
    public synchronized int take(byte[] buffer, int length) {
        byte[] bytes = output.toString().getBytes(StandardCharsets.US_ASCII);
        int count = Math.min(Math.min(length, buffer.length), bytes.length);
        System.arraycopy(bytes, 0, buffer, 0, count);
        output.delete(0, count);
        return count;
    }

    synchronized void clearOutput() {
        output.setLength(0);
    }

    private void factoryReset() {
        eeprom.clear();
        eeprom.put("27", "32");
        eeprom.put("29", "16");
        eeprom.put("31", "00");
        for (int i = 0; i < 7; i++) {
            eeprom.put("4" + i, "00");
            eeprom.put("5" + i, "00");
        }
    }

    private String answer(String line) {
        String[] words = line.split("\\s+");
        String command = words[0];
        if (command.equals("su")) {
            loggedIn = words.length == 2 && words[1].equals(accessKey);
            return loggedIn ? "Password: Correct" : "Password: Wrong";
        }
        if (!loggedIn) {
            return "Access denied: log in with su first";
        }
        switch (command) {
            case "sgn":
                return "SN: " + serialNumber;
            case "chen":
                chargingEnabled = true;
                return "enabled";
            case "chdis":
                chargingEnabled = false;
                return "disabled";
            case "gs":
                return "Charger status: Ready\r\n"
                        + "Malfunction: None\r\n"
                        + "Temperature: 25 C\r\n"
                        + "Charging current PWM: " + Integer.parseInt(eeprom.get("29")) + " A\r\n"
                        + "Phase 1 current: 0.0 A\r\n"
                        + "Phase 2 current: 0.0 A\r\n"
                        + "Phase 3 current: 0.0 A\r\n"
                        + "Energy consumed: 0.00 kWh\r\n"
                        + "RFID: none\r\n"
                        + "Charging enabled: " + (chargingEnabled ? "yes" : "no");
            case "gss":
                return "gss:0;" + Integer.parseInt(eeprom.get("27")) + ";" + Integer.parseInt(eeprom.get("29")) + ";0;"
                        + startTime + ";" + stopTime + ";" + startMode + ";0";
            case "reeprom": {
                StringBuilder dump = new StringBuilder("EEPROM CONFIGURATION:CS Type:MC;");
                for (Map.Entry<String, String> entry : eeprom.entrySet()) {
                    dump.append(eepromName(entry.getKey())).append(':').append(entry.getValue()).append(';');
                }
                return dump.toString();
            }
            case "weeprom":
                if (words.length != 3 || !words[1].matches("\\d\\d") || !words[2].matches("\\d\\d")) {
                    return "Invalid parameter";
                }
                if (words[1].equals("00") && words[2].equals("00")) {
                    factoryReset();
                    return "EEPROM reset to factory values";
                }
                if ((words[1].equals("27") || words[1].equals("29"))
                        && (Integer.parseInt(words[2]) < 7 || Integer.parseInt(words[2]) > 32)) {
                    return "Invalid value";
                }
                eeprom.put(words[1], words[2]);
                return "EEPROM " + words[1] + " set to " + words[2];
            case "sd":
                if (words.length != 2 || !words[1].matches("\\d\\d/\\d\\d/\\d\\d")) {
                    return "Invalid parameter";
                }
                date = words[1];
                return "The Date to set is " + date;
            case "st":
                if (words.length != 2 || !words[1].matches("\\d\\d:\\d\\d:\\d\\d")) {
                    return "Invalid parameter";
                }
                time = words[1];
                return "The Time to set is " + time;
            case "ssen":
                if (words.length != 3 || !words[1].matches("\\d\\d:\\d\\d") || !words[2].matches("[012]")) {
                    return "Invalid parameter";
                }
                startTime = words[1];
                startMode = Integer.parseInt(words[2]);
                return "The Time to Start is " + startTime;
            case "ssdis":
                if (words.length != 3 || !words[1].matches("\\d\\d:\\d\\d") || !words[2].matches("[012]")) {
                    return "Invalid parameter";
                }
                stopTime = words[1];
                stopMode = Integer.parseInt(words[2]);
                return "The Time to Stop is " + stopTime;
            case "reboot":
                loggedIn = false;
                return "Rebooting...";
            default:
                return "Unknown command: " + command;
        }
    }

    private static String eepromName(String address) {
        switch (address) {
            case "27":
                return "Max. current";
            case "29":
                return "User current";
            case "31":
                return "Audi protocol";
            default:
                if (address.startsWith("4")) {
                    return "Temp limit " + (address.charAt(1) - '0' + 1);
                }
                if (address.startsWith("5")) {
                    return "Current limit " + (address.charAt(1) - '0' + 1);
                }
                return "Address " + address;
        }
    }
}

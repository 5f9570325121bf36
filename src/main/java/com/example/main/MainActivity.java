/*
 * Finds the first attached USB device and asks for permission when needed. It then claims
 * interface 0 and runs a background thread that reads frames of up to 7 bytes from that
 * interface's first bulk IN endpoint, posting each frame as message 2 to a SerialMessageHandler
 * built with this activity. The tests show that handler updating this activity's byte, int, text
 * and flag fields, which refreshDisplay turns into codeText lines for the chosen mode. The options
 * menu switches the mode and the BIOS vendor and toggles auto start, and a USB receiver handles
 * unplugging and granted permissions. Link state lives in connection and request; closeLink sets
 * both to null, and onResume reconnects when connection is null.
 */
package com.example.main;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.example.main6d2.R;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Reads the POST-code card's 7-byte frames over USB and shows what SerialMessageHandler decodes
 * into the fields below.
 */
public class MainActivity extends Activity {
    /**
     * Custom broadcast action for the permission reply: onCreate adds it to the receiver's filter,
     * and connect sends it to this package only.
     */
    static final String ACTION_USB_PERMISSION = "com.example.main6d2.USB_PERMISSION";
    /** Options menu titles; an item's id is its index. */
    static final String[] MENU_ITEMS = {"Debug port", "PCIe E-code", "PCIe", "EC", "LPC",
            "AMI", "Award", "Phoenix", "Insyde", "Auto start"};
    /**
     * Must equal the index of "Auto start" in MENU_ITEMS, because item ids are indexes and
     * onOptionsItemSelected treats every id from 5 up to, but not including, this one as a vendor.
     */
    static final int AUTO_START_ITEM = 9;

    /**
     * Static, so a PCIe choice outlives this activity instance and is seen by the next one built;
     * the tests clear it before each run.
     */
    static boolean pcieMode;
    static String defaultDeviceName;

    byte headerByte, statusByte4, statusByte5, statusByte6;
    byte debugCode, debugCode1, debugCode2, debugCode3, debugCode4, debugCode5, debugCode6, firstDebugCode;
    byte eCode, eCode1, eCode2, eCode3, eCode4, eCode5, eCode6;
    byte pcieCode, lastPcieCode;
    byte ecCode, ecCode1, ecCode2, ecCode3, ecCode4, ecCode5, ecCode6, ecCode7;
    byte lpcCode, lpcCode1, lpcCode2, lpcCode3, lpcCode4, lpcCode5, lpcCode6;

    /**
     * In each numbered history, slot 1 is the newest, since refreshDisplay lists slot 1 first.
     */
    int debugValue, debugValue1, debugValue2, debugValue3, debugValue4, debugValue5, debugValue6;
    int eValue, eValue1, eValue2, eValue3, eValue4, eValue5, eValue6;
    int pcieValue, lastPcieValue;
    int ecValue, ecValue1, ecValue2, ecValue3, ecValue4, ecValue5, ecValue6;
    int lpcValue, lpcValue1, lpcValue2, lpcValue3, lpcValue4, lpcValue5, lpcValue6;
    int lastByteValue, timerCount, c1CodeCount, debugCodeCount, debugChangeCount, debugState;
    int eCodeCount, eResetLevel, eOffCount, ecCodeCount, lpcCodeCount, lpcChangeCount, pcieCodeCount;
    int awakeCount, autoStartOption, connectionMode;
    /** The BIOS vendor whose texts are shown: 0 AMI, 1 Award, 2 Phoenix, 3 Insyde. */
    int biosVendor;

    boolean debugMode, eCodeMode, ecMode, extraMode, lpcCardPresent, displayFlag, dataReceived;
    boolean debugActive, firstDebugCodeSet, awake, autoActionStarted, eOff;

    String amiText1, amiText2, amiText3, amiText4, amiText5, amiText6;
    String awardText1, awardText2, awardText3, awardText4, awardText5, awardText6;
    String phoenixText1, phoenixText2, phoenixText3, phoenixText4, phoenixText5, phoenixText6;
    String insydeText1, insydeText2, insydeText3, insydeText4, insydeText5, insydeText6;
    String eText1, eText2, eText3, eText4, eText5, eText6;
    String pcieText;
    String ecText1, ecText2, ecText3, ecText4, ecText5, ecText6, ecText7, ecText8, ecText9, ecText10,
            ecText11, ecText12, ecText13, ecText14, ecText15, ecText16, ecText17, ecText18, ecText19,
            ecText20, ecText21, ecText22, ecText23, ecText24;
    String lpcAmiText1, lpcAmiText2, lpcAmiText3, lpcAmiText4, lpcAmiText5, lpcAmiText6;
    String lpcAwardText1, lpcAwardText2, lpcAwardText3, lpcAwardText4, lpcAwardText5, lpcAwardText6;
    String lpcPhoenixText1, lpcPhoenixText2, lpcPhoenixText3, lpcPhoenixText4, lpcPhoenixText5, lpcPhoenixText6;
    String lpcText1, lpcText2, lpcText3, lpcText4, lpcText5, lpcText6;
    String deviceName;
    /**
     * Holds two-digit upper-case hex for every unsigned byte value and is filled once in onCreate,
     * so index 127 gives "7F"; callers must pass 0 to 255.
     */
    final String[] hexTexts = new String[256];

    TextView statusText, messageText, codeText;
    SerialMessageHandler handler;
    UsbManager usbManager;
    UsbDeviceConnection connection;
    UsbRequest request;

    final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A detach becomes message 5 carrying the unplugged text under "toast", so the
            // reaction runs in the handler. A permission reply leads to a connect only when it is
            // granted; a refusal is ignored.
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                Message message = handler.obtainMessage(5);
                message.getData().putString("toast", getString(R.string.unplugged));
                handler.sendMessage(message);
            } else if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                connect();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        statusText = findViewById(R.id.statusText);
        messageText = findViewById(R.id.messageText);
        codeText = findViewById(R.id.codeText);
        for (int value = 0; value < 256; value++)
            hexTexts[value] = String.format("%02X", value);
        defaultDeviceName = getString(R.string.app_name);
        handler = new SerialMessageHandler(this);
        usbManager = getSystemService(UsbManager.class);
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        // Registered in onCreate, before the first connect from onResume, so the reply to a
        // permission request made there is not missed.
        registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips when a link is already open; once closeLink has cleared it, returning to the
        // activity tries the card again.
        if (connection == null)
            connect();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(usbReceiver);
        closeLink();
        super.onDestroy();
    }

    /** Opens the first attached USB device and starts reading its frames into the handler. */
    void connect() {
        // Only the first device in the manager's map is tried. With no device, the title shows the
        // no-line text and nothing else happens.
        Iterator<UsbDevice> devices = usbManager.getDeviceList().values().iterator();
        if (!devices.hasNext()) {
            setTitle(R.string.app_NoLine);
            return;
        }
        UsbDevice device = devices.next();
        if (!usbManager.hasPermission(device)) {
            // An explicit package plus FLAG_MUTABLE lets the system add EXTRA_PERMISSION_GRANTED
            // to this intent. usbReceiver then calls connect again, and the permission check now
            // passes.
            Intent permission = new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName());
            usbManager.requestPermission(device,
                    PendingIntent.getBroadcast(this, 0, permission, PendingIntent.FLAG_MUTABLE));
            return;
        }
        UsbInterface usbInterface = device.getInterface(0);
        connection = usbManager.openDevice(device);
        // A failed open or a failed claim is reported as message 4, with the product name under
        // "QiGuanBT10".
        if (connection == null || !connection.claimInterface(usbInterface, true)) {
            Message message = handler.obtainMessage(4);
            message.getData().putString("QiGuanBT10", device.getProductName());
            handler.sendMessage(message);
            return;
        }
        deviceName = device.getProductName();
        setTitle(deviceName);
        // Uses the first bulk IN endpoint of interface 0; if there is none, the device stays open
        // but no reader starts.
        for (int index = 0; index < usbInterface.getEndpointCount(); index++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(index);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                request = new UsbRequest();
                request.initialize(connection, endpoint);
                startReader(connection, request);
                return;
            }
        }
    }

    /**
     * Each pass of the thread queues the 7-byte buffer and blocks in requestWait. A completed read
     * is copied to its filled length and posted as message 2, with that length in arg1; the copy
     * is needed because the buffer is cleared and queued again at once. The loop ends when queue
     * fails or requestWait returns a different request.
     */
    void startReader(UsbDeviceConnection link, UsbRequest reading) {
        new Thread(() -> {
            ByteBuffer buffer = ByteBuffer.allocate(7);
            while (reading.queue(buffer) && link.requestWait() == reading) {
                handler.obtainMessage(2, buffer.position(), 0,
                        Arrays.copyOf(buffer.array(), buffer.position())).sendToTarget();
                buffer.clear();
            }
        }).start();
    }

    /** Closes the request and the connection, which ends the reader thread. */
    void closeLink() {
        if (request != null)
            request.close();
        if (connection != null)
            connection.close();
        request = null;
        connection = null;
    }

    /**
     * The mode flags are tested in the order debug, E-code, PCIe, EC, so the LPC history shows
     * only when all four are false. biosVendor (0 to 3) picks a row, and the fourth LPC row is the
     * lpcText set. PCIe shows one line; every other mode shows six.
     */
    void refreshDisplay() {
        if (debugMode) {
            String[][] vendorTexts = {
                    {amiText1, amiText2, amiText3, amiText4, amiText5, amiText6},
                    {awardText1, awardText2, awardText3, awardText4, awardText5, awardText6},
                    {phoenixText1, phoenixText2, phoenixText3, phoenixText4, phoenixText5, phoenixText6},
                    {insydeText1, insydeText2, insydeText3, insydeText4, insydeText5, insydeText6}};
            showHistory(new int[] {debugValue1, debugValue2, debugValue3, debugValue4, debugValue5, debugValue6},
                    vendorTexts[biosVendor]);
        } else if (eCodeMode) {
            showHistory(new int[] {eValue1, eValue2, eValue3, eValue4, eValue5, eValue6},
                    new String[] {eText1, eText2, eText3, eText4, eText5, eText6});
        } else if (pcieMode) {
            showHistory(new int[] {lastPcieValue}, new String[] {pcieText});
        } else if (ecMode) {
            showHistory(new int[] {ecValue1, ecValue2, ecValue3, ecValue4, ecValue5, ecValue6},
                    new String[] {ecText1, ecText2, ecText3, ecText4, ecText5, ecText6});
        } else {
            String[][] vendorTexts = {
                    {lpcAmiText1, lpcAmiText2, lpcAmiText3, lpcAmiText4, lpcAmiText5, lpcAmiText6},
                    {lpcAwardText1, lpcAwardText2, lpcAwardText3, lpcAwardText4, lpcAwardText5, lpcAwardText6},
                    {lpcPhoenixText1, lpcPhoenixText2, lpcPhoenixText3, lpcPhoenixText4, lpcPhoenixText5, lpcPhoenixText6},
                    {lpcText1, lpcText2, lpcText3, lpcText4, lpcText5, lpcText6}};
            showHistory(new int[] {lpcValue1, lpcValue2, lpcValue3, lpcValue4, lpcValue5, lpcValue6},
                    vendorTexts[biosVendor]);
        }
    }

    /** codeText gets a line a slot, newest first: the value in hex and its text. */
    void showHistory(int[] values, String[] texts) {
        StringBuilder lines = new StringBuilder();
        for (int slot = 0; slot < values.length; slot++) {
            // A null text gives an empty tail, so a code without text still prints, for example as
            // "00  ".
            lines.append(hexTexts[values[slot]]).append("  ")
                    .append(texts[slot] == null ? "" : texts[slot]).append('\n');
        }
        codeText.setText(lines);
    }

    void updateStatus(byte status4, byte status5, byte status6) {
        // Bytes are signed, so & 0xff maps (byte) 0x90, which is -112, to index 144 and the text
        // "90".
        statusText.setText(getString(R.string.powered) + "  " + hexTexts[status4 & 0xff] + " "
                + hexTexts[status5 & 0xff] + " " + hexTexts[status6 & 0xff]);
    }

    void showAwake() {
        messageText.setText(R.string.running);
    }

    /**
     * Turns on the debug-port history and redraws. The other mode flags stay as they are, but
     * debug is tested first in refreshDisplay, so it wins.
     */
    void runAutoAction() {
        debugMode = true;
        refreshDisplay();
    }

    /**
     * Closes the link and resets the title and the message. Because connection is null afterwards,
     * the next onResume tries to connect.
     */
    void onUsbInUse() {
        closeLink();
        setTitle(R.string.app_NoLine);
        messageText.setText("");
    }

    /**
     * Clears the link and the status and code views, but leaves the title and messageText as they
     * are.
     */
    void onDisconnected() {
        closeLink();
        statusText.setText("");
        codeText.setText("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int id = 0; id < MENU_ITEMS.length; id++)
            menu.add(Menu.NONE, id, id, MENU_ITEMS[id]);
        // Only the auto-start item is checkable; its check mark mirrors autoStartOption, which the
        // menu keeps at 0 or 1.
        menu.findItem(AUTO_START_ITEM).setCheckable(true).setChecked(autoStartOption == 1);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Ids 0 to 4 each set one mode flag; LPC (id 4) sets all four to false, which
        // refreshDisplay treats as LPC. Ids 5 to 8 set the vendor to id − 5, so Award (6) gives 1.
        // Id 9 flips autoStartOption between 0 and 1. Every choice redraws at once.
        if (id < 5) {
            debugMode = id == 0;
            eCodeMode = id == 1;
            pcieMode = id == 2;
            ecMode = id == 3;
        } else if (id < AUTO_START_ITEM) {
            biosVendor = id - 5;
        } else {
            autoStartOption = 1 - autoStartOption;
            item.setChecked(autoStartOption == 1);
        }
        refreshDisplay();
        return true;
    }
}

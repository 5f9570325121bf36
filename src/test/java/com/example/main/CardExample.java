package com.example.main;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start example, run by
 * {@code mvn -q test -Dtest=CardExample -Dframes=examples/frames.txt -Dmode="Debug port"}: under
 * Robolectric, whose USB classes stand in for the card, it attaches a card, launches MainActivity,
 * picks the menu item named by -Dmode, writes the frames of the file (one frame a line, bytes in
 * hex) through the card's connection and prints the screen. The tests share its helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class CardExample {
    static final String CARD_NAME = "Test card";

    /** Attaches a card with one bulk IN endpoint on interface 0, with permission granted. */
    static UsbDevice attachCard() {
        UsbEndpoint endpoint = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "uart", 255, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {endpoint});
        UsbConfiguration configuration = new UsbConfiguration(1, "c", 0, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1a86, 0x7523, 0, 0, 0,
                "maker", CARD_NAME, "1.0", new UsbConfiguration[] {configuration}, null,
                false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** Writes all frames at once through the card, then runs the handler's messages. */
    static void send(MainActivity activity, byte[]... frames) throws InterruptedException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (byte[] frame : frames)
            bytes.writeBytes(frame);
        shadowOf(activity.connection).writeIncomingData(bytes.toByteArray());
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses the options menu item with that title. */
    static void pick(MainActivity activity, String title) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int index = 0; index < menu.size(); index++) {
            if (menu.getItem(index).getTitle().toString().equals(title))
                activity.onOptionsItemSelected(menu.getItem(index));
        }
    }

    static byte[] frame(String hex) {
        String[] parts = hex.trim().split("\\s+");
        byte[] frame = new byte[parts.length];
        for (int index = 0; index < parts.length; index++)
            frame[index] = (byte) Integer.parseInt(parts[index], 16);
        return frame;
    }

    @Test
    public void run() throws Exception {
        attachCard();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (System.getProperty("mode") != null)
            pick(activity, System.getProperty("mode"));
        byte[][] frames = Files.readAllLines(Paths.get(System.getProperty("frames")))
                .stream().filter(line -> !line.isBlank()).map(CardExample::frame).toArray(byte[][]::new);
        send(activity, frames);
        System.out.println("title:   " + activity.getTitle());
        System.out.println("status:  " + activity.statusText.getText());
        System.out.println("message: " + activity.messageText.getText());
        System.out.println("codes:\n" + activity.codeText.getText());
    }
}

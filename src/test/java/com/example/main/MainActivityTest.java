/*
 * Robolectric tests of MainActivity against a fake card. Before each test, the static pcieMode and
 * PowerState.shutDown are cleared, a card with permission is attached, and an activity is taken
 * through setup, so it is already connected. Tests then write frames through the fake connection
 * with CardExample.send, which waits and then runs the main looper, or they post handler messages
 * and broadcasts directly. Each test checks the views and the fields the handler sets.
 */
package com.example.main;

import static com.example.main.CardExample.frame;
import static com.example.main.CardExample.pick;
import static com.example.main.CardExample.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Message;

import com.example.bluetoothassist.PowerState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import postcard.cjwt.ljlytssm;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    UsbDevice card;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void start() {
        // Both fields are static and are not reset when a new activity is built, so a test that
        // picks PCIe or powers the target off would otherwise change the next test.
        MainActivity.pcieMode = false;
        PowerState.shutDown = false;
        card = CardExample.attachCard();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** A powered, awake frame with that value at that byte position. */
    static byte[] code(int position, int value) {
        // In the tests below, position 1 carries debug-port, E-code and PCIe codes, and position 2
        // carries EC codes.
        byte[] frame = frame("54 00 00 00 00 00 10");
        frame[position] = (byte) value;
        return frame;
    }

    String codes() {
        return activity.codeText.getText().toString();
    }

    @Test
    public void startShowsTheCardAndItsFrames() throws Exception {
        assertEquals(CardExample.CARD_NAME, activity.getTitle().toString());
        send(activity, frame("54 00 00 00 01 02 13"));
        // Bytes 4 to 6 of the frame appear in hex after the powered text.
        assertEquals("Powered  01 02 13", activity.statusText.getText().toString());

        // After the card is removed, a new activity finds no device and shows the no-line title.
        shadowOf(activity.getSystemService(UsbManager.class)).removeUsbDevice(card);
        MainActivity noCard = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("No POST card connected", noCard.getTitle().toString());
    }

    @Test
    public void withoutPermissionConnectsOnceGranted() {
        UsbManager usbManager = activity.getSystemService(UsbManager.class);
        // Re-adding the card with false withdraws permission, so connect only requests it and
        // connection stays null. Granting permission and sending the broadcast by hand then plays
        // the system's reply.
        shadowOf(usbManager).addOrUpdateUsbDevice(card, false);
        MainActivity waiting = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(waiting.connection);
        shadowOf(usbManager).addOrUpdateUsbDevice(card, true);
        waiting.sendBroadcast(new Intent(MainActivity.ACTION_USB_PERMISSION)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CardExample.CARD_NAME, waiting.getTitle().toString());
    }

    @Test
    public void powerOffShowsHelpAndClearsLpcState() throws Exception {
        // The 54 frame stores 0x10 from byte 3 as lpcValue1. The 00 header that follows reports
        // power off, sets the shared flag, and clears LPC presence and the LPC count, while the
        // LPC history is kept.
        send(activity, frame("54 00 00 10 80 00 10"), frame("00 00 00 00 80 00 10"));
        assertEquals("Target powered off", activity.statusText.getText().toString());
        assertTrue(activity.messageText.getText().toString().contains("Switch the target on."));
        assertTrue(activity.messageText.getText().toString().contains("not a fault of the card"));
        assertTrue(PowerState.shutDown);
        assertEquals(0x10, activity.lpcValue1);
        assertFalse(activity.lpcCardPresent);
        assertEquals(0, activity.lpcCodeCount);
    }

    @Test
    public void debugPortShowsNewestFirstInTheChosenVendorsText() throws Exception {
        pick(activity, "Debug port");
        // Seven frames give 7F, 52, 01 and three 00 fillers: the two 52 frames make one line, and
        // the 05 between the 7F frames makes none. Picking Award redraws the same values with its
        // row, where 01 loses its text and 52 gains one.
        send(activity, code(1, 0x00), code(1, 0x01), code(1, 0x52), code(1, 0x52), code(1, 0x7F),
                code(1, 0x05), code(1, 0x7F));
        assertEquals("7F  \n52  \n01  Power on\n00  \n00  \n00  \n", codes());
        pick(activity, "Award");
        assertEquals("7F  \n52  Memory test\n01  \n00  \n00  \n00  \n", codes());
    }

    @Test
    public void eCodesKeepTheCodesReceivedUntilAnLpcCardIsPresent() throws Exception {
        pick(activity, "PCIe E-code");
        // From the third frame on, byte 3 is AD; the 55 frames after that stay out of the history,
        // and eCode1 to eCode4 hold the raw bytes newest first.
        send(activity, frame("54 10 00 00 00 00 10"), frame("54 60 00 00 00 00 10"),
                frame("54 90 00 AD 00 00 10"), frame("54 55 00 AD 00 00 10"), frame("54 55 00 AD 00 00 10"));
        assertEquals("90  BDS started\n60  DXE started\n10  PEI started\n00  \n00  \n00  \n", codes());
        assertArrayEquals(new byte[] {(byte) 0x90, 0x60, 0x10, 0},
                new byte[] {activity.eCode1, activity.eCode2, activity.eCode3, activity.eCode4});
    }

    @Test
    public void pcieTakesNewCodesOnlyBelowTick401() throws Exception {
        pick(activity, "PCIe");
        // PCIe shows a single line. Setting timerCount to 401 by hand means the two 90 frames
        // leave that line at 60.
        send(activity, code(1, 0x10), code(1, 0x60), code(1, 0x60));
        assertEquals("60  DXE started\n", codes());
        activity.timerCount = 401;
        send(activity, code(1, 0x90), code(1, 0x90));
        assertEquals("60  DXE started\n", codes());
    }

    @Test
    public void ecCodesGoThroughTheEcTable() throws Exception {
        pick(activity, "EC");
        // Codes in byte 2 are shown with the EC texts; here, three frames give two lines plus four
        // 00 fillers.
        send(activity, code(2, 0x80), code(2, 0x83), code(2, 0x83));
        assertEquals("83  Burst disable\n80  Read EC\n00  \n00  \n00  \n00  \n", codes());
    }

    @Test
    public void statusBytesShowAwakeAutoStartOnceAndCountEOffTransitions() throws Exception {
        pick(activity, "Auto start");
        // Two frames with byte 6 at 00 give one eOff transition, not two, and run the auto action,
        // which turns on debugMode. After LPC is picked, a 10 frame followed by two 00 frames adds
        // exactly one more transition, and debugMode stays false, so the auto action does not run
        // again.
        send(activity, frame("54 00 00 00 00 00 00"), frame("54 00 00 00 00 00 00"));
        assertEquals("Target running", activity.messageText.getText().toString());
        assertTrue(activity.debugMode);
        assertEquals(1, activity.eOffCount);

        pick(activity, "LPC");
        send(activity, frame("54 00 00 00 00 00 10"), frame("54 00 00 00 00 00 00"),
                frame("54 00 00 00 00 00 00"));
        assertFalse(activity.debugMode);
        assertEquals(2, activity.eOffCount);
    }

    @Test
    public void cardInUseShowsTheMessageAndClosesTheLink() {
        // Posts message 4, as connect does when a claim fails; the handler is expected to keep the
        // name, show the in-use text and close the link.
        Message message = activity.handler.obtainMessage(4);
        message.getData().putString("QiGuanBT10", "Other card");
        activity.handler.sendMessage(message);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Other card", activity.deviceName);
        assertEquals("\n    The card is in use by another app. Close that app and plug the card in again.",
                activity.messageText.getText().toString());
        assertNull(activity.connection);
    }

    @Test
    public void unplugShowsHelpClosesTheLinkAndResumeReconnects() {
        // The detach broadcast goes through message 5: the test expects the toast with the card
        // name, the no-line title, the help activity started and the link closed. Pausing and
        // resuming then reconnects, because onResume sees a null connection.
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("USB device Test card was unplugged", ShadowToast.getTextOfLatestToast());
        assertEquals("No POST card connected", activity.getTitle().toString());
        assertEquals(ljlytssm.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(activity.connection);

        controller.pause().resume();
        assertEquals(CardExample.CARD_NAME, activity.getTitle().toString());
    }
}

package com.example.bluetoothassist;

/** Whether the target's power header (frame byte 0) last said it is off. */
public class PowerState {
    public static boolean shutDown;
}

/*
 * Decodes the byte frames and connection events that reach this Handler and copies the results
 * into fields of the given MainActivity. For a frame, each byte position has a fixed role: byte 0
 * is the power header, byte 1 a code whose meaning depends on the active mode, byte 2 an EC code,
 * byte 3 an LPC code, and bytes 4 to 6 are status bits. Each code stream keeps a six-deep history,
 * newest in slot 1, and each history slot is turned into display text through string-array
 * lookups. The activity's timerCount is incremented once per frame and reset to 0 whenever a new
 * code arrives while powered. Other message types report that the USB port is in use, report a
 * disconnect, or show a toast.
 */
package com.example.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.example.bluetoothassist.PowerState;
import com.example.main6d2.R;

import postcard.cjwt.ljlytssm;

/**
 * The implicit super() in the constructor binds this Handler to the looper of the thread that
 * creates it. Every decoded value is stored on the activity rather than here, so the activity
 * reads the results after each message.
 */
@SuppressLint("ResourceType")
class SerialMessageHandler extends Handler {
    final MainActivity activity;
    /**
     * Cleared at the start of each frame and then given the hex text of that frame's last byte, so
     * it never holds more than one frame's text.
     */
    StringBuffer textBuffer = new StringBuffer();
    int pendingCount = 0;
    int pendingFlag = 0;

    SerialMessageHandler(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * These are fields, not locals, so they keep their values between messages. After a frame, num
     * still holds the last byte that was read.
     */
    byte[] receivedBytes;
    int i, num;

    /**
     * Reads message.what: 2 is a data frame (obj is the byte array, arg1 its valid length), 4
     * reports the USB port in use, 5 reports a disconnect, and 6 shows a toast.
     */
    @Override
    @SuppressLint({"SetTextI18n", "NewApi"})
    public void handleMessage(Message message) {
        // All seven tables are reloaded on every message, including non-frame ones. They are
        // indexed by unsigned byte values from 0 to 255, so each table needs 256 entries.
        String[] Ec = activity.getApplicationContext().getResources().getStringArray(R.array.ecCode);
        String[] LPC = activity.getApplicationContext().getResources().getStringArray(R.array.lpcCode);
        String[] PCIe = activity.getApplicationContext().getResources().getStringArray(R.array.PCIeCode);
        String[] AMIBios = activity.getApplicationContext().getResources().getStringArray(R.array.AMI_Bios);
        String[] AwardBios = activity.getApplicationContext().getResources().getStringArray(R.array.AWARD_Bios);
        String[] PhoenixBios = activity.getApplicationContext().getResources().getStringArray(R.array.Phoenix_Bios);
        String[] InsydeBios = activity.getApplicationContext().getResources().getStringArray(R.array.Insyde_Bios);

        switch (message.what) {
            case 2:
                textBuffer.setLength(0);
                receivedBytes = (byte[]) message.obj;

                // timerCount wraps from 800 down to 420 before this frame's increment. For
                // example, 800 becomes 420 and then 421, so it stays above the 400 and 401
                // thresholds that later checks use.
                if (activity.timerCount == 800)
                    activity.timerCount = 420;

                activity.refreshDisplay();
                // This call runs before the loop, so it uses the header and status bytes from the
                // previous frame. The call after the loop repeats it with this frame's values.
                if (activity.headerByte == 0x54 & !activity.displayFlag)
                    activity.updateStatus(activity.statusByte4, activity.statusByte5, activity.statusByte6);

                activity.timerCount = activity.timerCount + 1;

                // Only the first arg1 bytes are read, so arg1 must not exceed the array length.
                // Any byte at position 7 or later falls through the switch and is ignored.
                for (i = 0; i < message.arg1; i++) {
                    // Masking gives the unsigned value from 0 to 255 used as a table index. The
                    // raw signed byte is kept separately for comparisons such as -1 meaning 0xFF.
                    num = receivedBytes[i] & 0xff;
                    activity.lastByteValue = num;

                    // Nothing follows this switch inside the loop, so continue and break both just
                    // end the handling of the current byte.
                    switch (i) {
                        case 0:
                            activity.headerByte = receivedBytes[i];
                            // A header of 0x54 means powered. Any other header sets shutDown,
                            // shows the power-off text, and drops the LPC card state and count.
                            if (receivedBytes[i] == 0x54) {
                                PowerState.shutDown = false;
                            } else {
                                activity.statusText.setText(activity.getResources().getString(R.string.zdgj));
                                PowerState.shutDown = true;
                                activity.lpcCardPresent = false;
                                activity.lpcCodeCount = 0;
                                // The extra message text appears only early in the timer window,
                                // while displayFlag is false, and before five C1 codes have been
                                // seen.
                                if (activity.timerCount < 400 & activity.displayFlag == false & activity.c1CodeCount < 5)
                                {
                                    activity.messageText.setText("         "+activity.getResources().getString(R.string.zcmywc)
                                            +"\n         "+activity.getResources().getString(R.string.zcmywc1)+"\n         "+activity.getResources().getString(R.string.zcmywc2));
                                    activity.messageText.append("\n\n         "+activity.getResources().getString(R.string.qzybushiman));
                                }
                            }
                            continue;

                        case 1://Debug口
                            // Byte 1 goes to the first branch whose mode flags match: debug codes,
                            // then e-codes, then PCIe codes. At most one of these histories is
                            // updated per frame.
                            if (activity.debugMode & MainActivity.pcieMode == false) {
                                activity.debugCode = receivedBytes[i];
                                activity.debugValue = num;
                                // Until three debug codes have been accepted, 0x00 and 0xFF (-1 as
                                // a byte) are treated as noise and skipped.
                                if (((activity.debugCode == 0) & (activity.debugCodeCount < 3)) | (activity.debugCode == -1 & activity.debugCodeCount < 3))
                                    continue;

                                // A 05 that follows 75 is rewritten to 7F, so the check below does
                                // not match it and it is stored as 7F. Any later 05 then finds 7F
                                // in slot 1 and is dropped.
                                if ((activity.debugValue == 0x05) & (activity.debugValue1 == 0x75))
                                    activity.debugValue = activity.debugCode = 0x7f;

                                if ((activity.debugValue == 0x05) & (activity.debugValue1 == 0x7f)) {
                                    // A 05 after 7F is never stored. Late in the timer window, on
                                    // a powered board, it still restarts the timer.
                                    if (activity.timerCount > 400 & !PowerState.shutDown)
                                     activity.timerCount=0;

                                    continue;
                                } else {
                                    // Repeats of the newest stored code are dropped, and so is any
                                    // later copy of firstDebugCode.
                                    if ((activity.firstDebugCode == activity.debugCode) | (activity.debugCode == activity.debugCode1))
                                        continue;

                                    // C1 codes are counted here; the power-off message above is
                                    // suppressed once five have arrived.
                                    if (activity.debugCode == (byte) 0xC1)
                                        activity.c1CodeCount = activity.c1CodeCount + 1;
                                    else {
                                        // The first non-C1 code that follows a C1 is remembered
                                        // once, as firstDebugCode, and is never stored in the
                                        // history. The check above then drops any later copy of
                                        // it.
                                        if (activity.debugCode1 == (byte) 0xC1 & activity.debugCode != (byte) 0xC1) {
                                            if (activity.firstDebugCodeSet == false) {
                                                activity.firstDebugCode = activity.debugCode;
                                                activity.firstDebugCodeSet = true;
                                                continue;
                                            }
                                        }
                                    }

                                    activity.displayFlag = false;

                                    // While the board is shut down, a new code updates the history
                                    // but does not restart the timer or raise debugCodeCount.
                                    if (!PowerState.shutDown) {
                                        activity.timerCount = 0;
                                        activity.debugCodeCount = activity.debugCodeCount + 1;
                                    }

                                    activity.debugChangeCount = activity.debugChangeCount + 1;//指示此次e转出现次数

                                    // debugMode is already true inside this branch, so this
                                    // condition always holds. Every code that gets this far sets
                                    // debugActive and debugState to 2, and the clears below may
                                    // then undo debugActive.
                                    if ((activity.debugMode) | ((activity.debugCode4 == (byte) 0x88) & (activity.debugCode3 == 0x44)) | ((activity.debugCode1 == 0x00) & (activity.debugCode == (byte) 0xC1))) {
                                        activity.debugActive = true;
                                        activity.debugState = 2;
                                    }

                                    // These checks run before the history shift, so debugCode is
                                    // the new byte and debugCode1 to debugCode3 are the earlier
                                    // ones. For example, C3 01 18 followed by 25 clears
                                    // debugActive. Both clears come after the set
                                    // above, so they win for this byte.
                                    if ((activity.debugCode3 == (byte) 0xC3) & (activity.debugCode2 == 0x01) & (activity.debugCode1 == 0x18) & (activity.debugCode == 0x25))
                                        activity.debugActive = false;

                                    if ((activity.debugCode1 == (byte) 0x82) & (activity.debugCode == (byte) 0x83))
                                        activity.debugActive = false;

                                    // A 00 right after C1 still updates the counters and flags
                                    // above, but it never enters the history.
                                    if ((activity.debugCode1 == (byte) 0xC1) & (activity.debugCode == (byte) 0x00)) {
                                        continue;
                                    }

                                    // This shifts the history by one: slot 6 is discarded and the
                                    // new code becomes slot 1. The byte codes and the unsigned
                                    // values are shifted in step so that matching slots always
                                    // describe the same code.
                                    activity.debugCode6 = activity.debugCode5;
                                    activity.debugCode5 = activity.debugCode4;
                                    activity.debugCode4 = activity.debugCode3;
                                    activity.debugCode3 = activity.debugCode2;
                                    activity.debugCode2 = activity.debugCode1;
                                    activity.debugCode1 = activity.debugCode;

                                    activity.debugValue6 = activity.debugValue5;
                                    activity.debugValue5 = activity.debugValue4;
                                    activity.debugValue4 = activity.debugValue3;
                                    activity.debugValue3 = activity.debugValue2;
                                    activity.debugValue2 = activity.debugValue1;
                                    activity.debugValue1 = activity.debugValue;

                                    // All six texts are looked up again from each of the four
                                    // tables on every accepted code, not only slot 1. This keeps
                                    // each text index in line with its history slot after the
                                    // shift.
                                    activity.amiText1 = AMIBios[activity.debugValue1];
                                    activity.amiText2 = AMIBios[activity.debugValue2];
                                    activity.amiText3 = AMIBios[activity.debugValue3];
                                    activity.amiText4 = AMIBios[activity.debugValue4];
                                    activity.amiText5 = AMIBios[activity.debugValue5];
                                    activity.amiText6 = AMIBios[activity.debugValue6];

                                    activity.phoenixText1 = PhoenixBios[activity.debugValue1];
                                    activity.phoenixText2 = PhoenixBios[activity.debugValue2];
                                    activity.phoenixText3 = PhoenixBios[activity.debugValue3];
                                    activity.phoenixText4 = PhoenixBios[activity.debugValue4];
                                    activity.phoenixText5 = PhoenixBios[activity.debugValue5];
                                    activity.phoenixText6 = PhoenixBios[activity.debugValue6];

                                    activity.awardText1 = AwardBios[activity.debugValue1];
                                    activity.awardText2 = AwardBios[activity.debugValue2];
                                    activity.awardText3 = AwardBios[activity.debugValue3];
                                    activity.awardText4 = AwardBios[activity.debugValue4];
                                    activity.awardText5 = AwardBios[activity.debugValue5];
                                    activity.awardText6 = AwardBios[activity.debugValue6];

                                    activity.insydeText1 = InsydeBios[activity.debugValue1];
                                    activity.insydeText2 = InsydeBios[activity.debugValue2];
                                    activity.insydeText3 = InsydeBios[activity.debugValue3];
                                    activity.insydeText4 = InsydeBios[activity.debugValue4];
                                    activity.insydeText5 = InsydeBios[activity.debugValue5];
                                    activity.insydeText6 = InsydeBios[activity.debugValue6];
                                }
                            }
                            else if (activity.eCodeMode & !activity.lpcCardPresent & !activity.ecMode) {
                                // This branch runs only when no LPC card is marked and EC mode is
                                // off. The card flag comes from byte 3 of an earlier frame, and
                                // eOff comes from byte 6 of an earlier frame.
                                activity.eCode = receivedBytes[i];
                                activity.eValue = num;
                                // Writes the current e-code state to standard output on every
                                // e-code byte, even when the code is unchanged.
                                System.out.println("4469行& e码个=" + activity.eCodeCount + " eRst_H_L=" + activity.eResetLevel + " T在:" + activity.lpcCardPresent + " L码个=" + activity.lpcCodeCount + " L1=" + activity.lpcCode1 + " 1=" + activity.eCode1 + " 2=" + activity.eCode2 + " 3=" + activity.eCode3 + " 4=" + activity.eCode4 + " 5=" + activity.eCode5 + " 6=" + activity.eCode6 + " JiShi=" + activity.timerCount + " 关机:" + PowerState.shutDown + " XS:" + activity.displayFlag + " E关数=" + activity.eOffCount + " e关" + activity.eOff);
                                // An unchanged e-code leaves everything as it is, so a long run of
                                // the same byte counts once.
                                if (activity.eCode != activity.eCode1) {
                                    // While eOff is set, new e-codes still enter the history, but
                                    // they do not restart the timer or raise eCodeCount.
                                    if (!activity.eOff) {
                                        activity.timerCount = 0;
                                        activity.eCodeCount = activity.eCodeCount + 1;
                                    }

                                    activity.eCode6 = activity.eCode5;
                                    activity.eCode5 = activity.eCode4;
                                    activity.eCode4 = activity.eCode3;
                                    activity.eCode3 = activity.eCode2;
                                    activity.eCode2 = activity.eCode1;
                                    activity.eCode1 = activity.eCode;

                                    activity.eValue6 = activity.eValue5;
                                    activity.eValue5 = activity.eValue4;
                                    activity.eValue4 = activity.eValue3;
                                    activity.eValue3 = activity.eValue2;
                                    activity.eValue2 = activity.eValue1;
                                    activity.eValue1 = activity.eValue;

                                    // The e-code values are looked up in the PCIe table. All six
                                    // slots are refreshed, as in the debug branch.
                                    activity.eText1 = PCIe[activity.eValue1];
                                    activity.eText2 = PCIe[activity.eValue2];
                                    activity.eText3 = PCIe[activity.eValue3];
                                    activity.eText4 = PCIe[activity.eValue4];
                                    activity.eText5 = PCIe[activity.eValue5];
                                    activity.eText6 = PCIe[activity.eValue6];
                                }
                            }
                            else if (activity.debugMode == false & (MainActivity.pcieMode == true & !activity.eCodeMode) & !activity.ecMode & !activity.lpcCardPresent)//Debug 口 PCIe_e转C口
                            {
                                // This is the PCIe path: it keeps only the latest code and its
                                // single text, with no six-deep history.
                                activity.pcieCode = receivedBytes[i];
                                activity.pcieValue= num;
                                // As with the other streams, zero is ignored until three PCIe
                                // codes have been counted.
                                if (((activity.pcieCode==0) & (activity.pcieCodeCount<3)) ==false)
                                {
                                    // A changed code is accepted only while timerCount is below
                                    // 401, so the inner timer check below always holds once this
                                    // block is entered.
                                    if (((activity.pcieCode != activity.lastPcieCode) & activity.timerCount<401) ==true)
                                    {
                                        activity.lastPcieCode = activity.pcieCode;
                                        activity.lastPcieValue = activity.pcieValue;
                                        activity.pcieText=PCIe[activity.lastPcieValue];
                                        if (activity.timerCount<401){activity.pcieCodeCount=activity.pcieCodeCount+1;}
                                        // The count wraps back to zero after 254. For example, 254
                                        // becomes 255 and is then reset to 0, so the count stays
                                        // within 0 to 254.
                                        if (activity.pcieCodeCount>254){activity.pcieCodeCount=0;}
                                    }


                                }
                            }
                            break;

                        case 2: //P标志
                            // ecCode is overwritten even when the mode check below fails, so it
                            // always holds the latest byte 2.
                            activity.ecCode = receivedBytes[i];
                            // This break leaves only the switch. Early 0x00 or 0xFF bytes
                            // therefore skip the EC update, and the loop goes on with byte 3.
                            if (((activity.ecCode == 0) & (activity.ecCodeCount < 3)) | ((activity.ecCode == -1) & (activity.ecCodeCount < 3)))
                                break;

                            // connectionMode 4 accepts EC codes whatever the mode flags are set
                            // to.
                            if ((activity.ecMode & !activity.eCodeMode & !activity.lpcCardPresent) | (activity.connectionMode == 4) ) {
                                activity.ecValue = num;
                                if (activity.ecCode != activity.ecCode1) {
                                    activity.ecCodeCount = activity.ecCodeCount + 1;

                                    // The code history keeps seven entries, but the value history
                                    // keeps only six, so ecCode7 has no matching text.
                                    activity.ecCode7 = activity.ecCode6;
                                    activity.ecCode6 = activity.ecCode5;
                                    activity.ecCode5 = activity.ecCode4;
                                    activity.ecCode4 = activity.ecCode3;
                                    activity.ecCode3 = activity.ecCode2;
                                    activity.ecCode2 = activity.ecCode1;
                                    activity.ecCode1 = activity.ecCode;

                                    activity.ecValue6 = activity.ecValue5;
                                    activity.ecValue5 = activity.ecValue4;
                                    activity.ecValue4 = activity.ecValue3;
                                    activity.ecValue3 = activity.ecValue2;
                                    activity.ecValue2 = activity.ecValue1;
                                    activity.ecValue1 = activity.ecValue;

                                    activity.ecText1 = Ec[activity.ecValue1];
                                    activity.ecText2 = Ec[activity.ecValue2];
                                    activity.ecText3 = Ec[activity.ecValue3];
                                    activity.ecText4 = Ec[activity.ecValue4];
                                    activity.ecText5 = Ec[activity.ecValue5];
                                    activity.ecText6 = Ec[activity.ecValue6];

                                    // ecText7 to 12, 13 to 18 and 19 to 24 receive the same six
                                    // strings as ecText1 to 6, taken from the same slots of the
                                    // same table.
                                    activity.ecText7 = Ec[activity.ecValue1];
                                    activity.ecText8 = Ec[activity.ecValue2];
                                    activity.ecText9 = Ec[activity.ecValue3];
                                    activity.ecText10 = Ec[activity.ecValue4];
                                    activity.ecText11 = Ec[activity.ecValue5];
                                    activity.ecText12 = Ec[activity.ecValue6];

                                    activity.ecText13 = Ec[activity.ecValue1];
                                    activity.ecText14 = Ec[activity.ecValue2];
                                    activity.ecText15 = Ec[activity.ecValue3];
                                    activity.ecText16 = Ec[activity.ecValue4];
                                    activity.ecText17 = Ec[activity.ecValue5];
                                    activity.ecText18 = Ec[activity.ecValue6];

                                    activity.ecText19 = Ec[activity.ecValue1];
                                    activity.ecText20 = Ec[activity.ecValue2];
                                    activity.ecText21 = Ec[activity.ecValue3];
                                    activity.ecText22 = Ec[activity.ecValue4];
                                    activity.ecText23 = Ec[activity.ecValue5];
                                    activity.ecText24 = Ec[activity.ecValue6];

                                    // On a powered board, a changed EC code restarts the timer.
                                    // This check comes after the history shift, so a shutdown does
                                    // not stop the update itself.
                                    if (PowerState.shutDown == false)
                                        activity.timerCount = 0;
                                }
                            }
                            break;

                        case 3: //L标志
                            // LPC codes are ignored entirely while EC mode is on, and in that case
                            // lpcCardPresent is not changed here either.
                            if (activity.ecMode == false) {
                                activity.lpcCode = receivedBytes[i];
                                activity.lpcValue = num;

                                // Early zero or 0xFF LPC bytes end this byte's handling, which
                                // also skips the lpcCardPresent reset below.
                                if (((activity.lpcCode == 0) & (activity.lpcCodeCount < 3)) | ((activity.lpcCode == -1) & (activity.lpcCodeCount < 3)))
                                   continue;

                                System.out.println("4578行LpcBiosCodeJiShu=" + activity.lpcCodeCount + "  TzbZaiLu=" + activity.lpcCardPresent + "  LpcBiosCode0=" + activity.lpcCode + "    1=" + activity.lpcCode1 + "    2=" + activity.lpcCode2);
                                // A changed LPC code raises two counters. lpcCodeCount is reset
                                // when the power header drops, while lpcChangeCount is never reset
                                // in this handler.
                                if (activity.lpcCode != activity.lpcCode1) {
                                    activity.lpcCodeCount = activity.lpcCodeCount + 1;
                                    activity.lpcChangeCount = activity.lpcChangeCount + 1;

                                    activity.lpcCode6 = activity.lpcCode5;
                                    activity.lpcCode5 = activity.lpcCode4;
                                    activity.lpcCode4 = activity.lpcCode3;
                                    activity.lpcCode3 = activity.lpcCode2;
                                    activity.lpcCode2 = activity.lpcCode1;
                                    activity.lpcCode1 = activity.lpcCode;

                                    activity.lpcValue6 = activity.lpcValue5;
                                    activity.lpcValue5 = activity.lpcValue4;
                                    activity.lpcValue4 = activity.lpcValue3;
                                    activity.lpcValue3 = activity.lpcValue2;
                                    activity.lpcValue2 = activity.lpcValue1;
                                    activity.lpcValue1 = activity.lpcValue;

                                    // Each LPC slot gets text from three BIOS tables and from the
                                    // LPC table, and all six slots are refreshed on every change.
                                    activity.lpcAmiText1 = AMIBios[activity.lpcValue1];
                                    activity.lpcAmiText2 = AMIBios[activity.lpcValue2];
                                    activity.lpcAmiText3 = AMIBios[activity.lpcValue3];
                                    activity.lpcAmiText4 = AMIBios[activity.lpcValue4];
                                    activity.lpcAmiText5 = AMIBios[activity.lpcValue5];
                                    activity.lpcAmiText6 = AMIBios[activity.lpcValue6];

                                    activity.lpcPhoenixText1 = PhoenixBios[activity.lpcValue1];
                                    activity.lpcPhoenixText2 = PhoenixBios[activity.lpcValue2];
                                    activity.lpcPhoenixText3 = PhoenixBios[activity.lpcValue3];
                                    activity.lpcPhoenixText4 = PhoenixBios[activity.lpcValue4];
                                    activity.lpcPhoenixText5 = PhoenixBios[activity.lpcValue5];
                                    activity.lpcPhoenixText6 = PhoenixBios[activity.lpcValue6];

                                    activity.lpcAwardText1 = AwardBios[activity.lpcValue1];
                                    activity.lpcAwardText2 = AwardBios[activity.lpcValue2];
                                    activity.lpcAwardText3 = AwardBios[activity.lpcValue3];
                                    activity.lpcAwardText4 = AwardBios[activity.lpcValue4];
                                    activity.lpcAwardText5 = AwardBios[activity.lpcValue5];
                                    activity.lpcAwardText6 = AwardBios[activity.lpcValue6];

                                    activity.lpcText1 = LPC[activity.lpcValue1];
                                    activity.lpcText2 = LPC[activity.lpcValue2];
                                    activity.lpcText3 = LPC[activity.lpcValue3];
                                    activity.lpcText4 = LPC[activity.lpcValue4];
                                    activity.lpcText5 = LPC[activity.lpcValue5];
                                    activity.lpcText6 = LPC[activity.lpcValue6];

                                    System.out.println("4617行L%&  LpcBiosCodeJiShu=" + activity.lpcCodeCount + "  TzbZaiLu=" + activity.lpcCardPresent + "  LpcBiosCodeA0=" + activity.lpcValue + "   1=" + activity.lpcValue1 + "   2=" + activity.lpcValue2 + "   3=" + activity.lpcValue3 + "   4=" + activity.lpcValue4 + "   5=" + activity.lpcValue5 + "   6=" + activity.lpcValue6);

                                    if (PowerState.shutDown == false)
                                        activity.timerCount = 0;

                                    // Any new LPC code marks lpcCardPresent. This flag blocks the
                                    // e-code and PCIe branches. Byte 3 comes after byte 1, so the
                                    // block takes effect from the next frame.
                                    activity.lpcCardPresent = true;
                                }
                                // Runs even when the code has not changed, so a latest LPC code of
                                // 0 always clears lpcCardPresent.
                                if (activity.lpcCode1 == 0 )
                                    activity.lpcCardPresent = false;
                            }
                            break;

                        case 4:
                            activity.statusByte4 = receivedBytes[i];
                            // Only bit 7 of byte 4 is tested: when it is clear the board counts as
                            // awake, and when it is set the board counts as asleep. For example,
                            // 0x7F means awake and 0x80 means asleep.
                            if (((activity.statusByte4 & 0x80) >> 7) == 0) {
                                activity.showAwake();
                                // awakeCount grows on every frame in which the board is awake, not
                                // only when it wakes up.
                                activity.awakeCount = activity.awakeCount + 1;
                                activity.awake = true;
                                // dataReceived is set only after the whole loop, so the very first
                                // frame can never start the auto action. autoActionStarted then
                                // stops it from running a second time.
                                if ((activity.timerCount < 401) & activity.dataReceived == true & activity.autoStartOption == 1 & !activity.autoActionStarted)
                                {
                                    // The auto action runs only when every decode mode is off and
                                    // no LPC card is marked.
                                    if (activity.debugMode ==false & activity.eCodeMode ==false & activity.ecMode ==false &  MainActivity.pcieMode ==false & activity.lpcCardPresent ==false & activity.extraMode ==false) {
                                       activity.autoActionStarted = true;
                                        activity.runAutoAction();
                                    }
                                }
                            } else {// 休眠中
                                activity.awake = false;
                            }
                            break;

                        case 5:
                            activity.statusByte5 = receivedBytes[i];
                            break;

                        case 6:
                            activity.statusByte6 = receivedBytes[i];
                            // Bit 4 of byte 6 clear means eOff. eOffCount goes up only when eOff
                            // changes from false to true, and not in debug mode. For example,
                            // 0x10, 0x00, 0x00 raises it once.
                            if (((activity.statusByte6 & 0x10) >> 4) == 0) {
                                if (activity.eOff == false & activity.debugMode ==false) {
                                    activity.eOff = true;
                                    activity.eOffCount = activity.eOffCount + 1;
                                }
                            } else
                                activity.eOff = false;
                            break;
                    }
                }

                // Set after the loop, so the status bytes read in this frame take part in the
                // auto-action check only from the next frame.
                activity.dataReceived = true;
                // num is the last byte the loop read. If arg1 was 0, it is the last byte of an
                // earlier message, and hexTexts must cover indexes 0 to 255.
                textBuffer.append(activity.hexTexts[num]);
                // By this point headerByte and the status bytes come from this frame, so the
                // status shown matches the frame that was just decoded.
                if (activity.headerByte == 0x54 & !activity.displayFlag)
                    activity.updateStatus(activity.statusByte4, activity.statusByte5, activity.statusByte6);
                break;

            case 4:
                // The name is read from the message bundle under a fixed key, and it stays set
                // until a disconnect message clears it.
                activity.deviceName=message.getData().getString("QiGuanBT10");

                activity.onUsbInUse();

                // The port-in-use text is added to the existing message text rather than replacing
                // it.
                activity.messageText.append("\n    " + activity.getResources().getString(R.string.xUsbZaiQiTa) + activity.getResources().getString(R.string.xUsbZaiQiTa1) + activity.getResources().getString(R.string.xUsbZaiQiTa2));

                break;

            case 5://断开USB连接
                // The stored name is used if a port-in-use message has set one; otherwise the
                // activity's default name is used. The bundle's toast string is added after the
                // name.
                if (activity.deviceName != null)
                {
                    Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.and) + activity.deviceName + message.getData().getString("toast"), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.and) + MainActivity.defaultDeviceName + message.getData().getString("toast"), Toast.LENGTH_SHORT).show();
                }

                activity.setTitle(activity.getResources().getString(R.string.app_NoLine));
                // This opens the ljlytssm activity before onDisconnected runs.
                activity.startActivity(new Intent(activity, ljlytssm.class));
                activity.onDisconnected();
                // Cleared last, after the toast has used it, so a later disconnect without a new
                // name falls back to the default name.
                activity.deviceName = null;
                break;

            case 6:
                Toast.makeText(activity.getApplicationContext(), "", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}

/*
 * Drives SplashActivity under Robolectric with Lamp objects on the shadowed Bluetooth adapter. It
 * checks the splash animation, the tap toasts before and during connection, the five writes made
 * once connected and the hand-over to MainActivity. It also checks reconnection after a dropped
 * link, device choice by scan-record name, and a scan that waits for Bluetooth to be enabled.
 * Every test starts from Host.reset().
 */
package com.example.light;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bradevik.kangaroolight.R;
import com.example.light.ble.BleHelper;
import com.example.light.lamp.Lamp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    /**
     * Clicks the root view and returns the latest toast's text, which is an earlier toast if the
     * click shows none.
     */
    private String tapAndToast(SplashActivity splash) {
        splash.findViewById(R.id.parent).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void connectsSetsUpTheLampAndOpensHome() throws Exception {
        BluetoothAdapter.getDefaultAdapter().enable();
        Lamp lamp = new Lamp(Host.LAMP_ADDRESS, BleHelper.DEVICE_NAME);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View anim = splash.findViewById(R.id.iv_anim);
        // Polls up to 500 times, 10 ms apart with Host.idle() after each sleep, about 5 seconds in
        // all, until the background is an AnimationDrawable; if it never becomes one, the cast
        // below fails.
        for (int i = 0; i < 500 && !(anim.getBackground() instanceof AnimationDrawable); i++) {
            Thread.sleep(10);
            Host.idle();
        }
        assertTrue(((AnimationDrawable) anim.getBackground()).isRunning());
        assertEquals(splash.getString(R.string.not_connected), tapAndToast(splash));

        lamp.advertise(true);
        // Only one main-looper task runs after the advertisement, and a tap at that point must
        // report send_cmd_fail; the Host.idle() that follows lets connection and the command
        // exchange finish.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(splash.getString(R.string.send_cmd_fail), tapAndToast(splash));
        Host.idle();

        assertEquals(splash.getString(R.string.connected), ((TextView) splash.findViewById(R.id.tv_tips)).getText().toString());
        // Only the third byte of the first write is checked. In each of the others the second byte
        // equals the number of bytes after it: 6 in the 8-byte write, 3 in the 5-byte ones and 4
        // in the 6-byte one.
        assertEquals(5, lamp.commands.size());
        assertEquals(0x0c, lamp.commands.get(0)[2]);
        assertArrayEquals(new byte[] {0, 6, 2, 0x5e, (byte) 0xff, (byte) 0xf0, (byte) 0xff, (byte) 0xf0}, lamp.commands.get(1));
        assertArrayEquals(new byte[] {0, 3, 5, 0x5e, 100}, lamp.commands.get(2));
        assertArrayEquals(new byte[] {0, 4, 9, 7, 0x40, 0}, lamp.commands.get(3));
        assertArrayEquals(new byte[] {0, 3, 5, 0x5e, 50}, lamp.commands.get(4));

        // Once connected, a tap starts MainActivity and finishes the splash, and a second
        // SplashActivity built afterwards must start MainActivity from setup alone, with no tap.
        splash.findViewById(R.id.parent).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    /** The clients that the app opened to the lamp, oldest first. */
    private static List<BluetoothGatt> links() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Host.LAMP_ADDRESS)).getBluetoothGatts();
    }

    @Test
    public void aDroppedLinkIsClosedAndTheLampConnectsAgain() throws Exception {
        Lamp lamp = Host.connectedLamp();
        // The newest client is the one in use; reporting its disconnection must make the app close
        // it.
        BluetoothGatt dropped = links().get(links().size() - 1);
        shadowOf(dropped).notifyDisconnection(Host.LAMP_ADDRESS);
        assertTrue(shadowOf(dropped).isClosed());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        lamp.advertise(true);
        Host.idle();
        assertEquals(splash.getString(R.string.connected), ((TextView) splash.findViewById(R.id.tv_tips)).getText().toString());
        // The newest client must be open, so a new one replaced the closed one when the lamp
        // advertised again.
        assertFalse(shadowOf(links().get(links().size() - 1)).isClosed());
    }

    @Test
    public void connectsByTheScanRecordNameOnly() throws Exception {
        BluetoothAdapter.getDefaultAdapter().enable();
        Lamp other = new Lamp("00:11:22:33:44:66", "Other Lighting 17");
        Lamp lamp = new Lamp(Host.LAMP_ADDRESS, BleHelper.DEVICE_NAME);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        other.advertise(true);
        Host.idle();
        // A device advertising another name gets no connection, so BleHelper stays
        // STATE_DISCONNECTED.
        assertEquals(BleHelper.STATE_DISCONNECTED, BleHelper.getInstance(splash, null).getBleState());

        // advertise(false) leaves the device name null, so the lamp can be matched only through
        // the name in its scan record; it must still get the five writes, and the other device
        // none.
        lamp.advertise(false);
        Host.idle();
        assertEquals(5, lamp.commands.size());
        assertTrue(other.commands.isEmpty());
    }

    @Test
    public void asksToEnableBluetoothAndScansOnceEnabled() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With the adapter off, setup asks for ACTION_REQUEST_ENABLE by startActivityForResult and
        // registers no LE scan callback yet.
        Intent request = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        adapter.enable();
        shadowOf(splash).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
    }
}

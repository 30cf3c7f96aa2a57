package com.example.light;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.example.light.ble.BleHelper;
import com.example.light.ble.BleService;
import com.example.light.lamp.Lamp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

/** Does for the app what the phone does: runs the services it starts and idles the main looper. */
public class Host {
    public static final String LAMP_ADDRESS = "00:11:22:33:44:55";
    private static ServiceController<BleService> bleService;

    /** Each test gets a new Bluetooth stack, so BleHelper's singleton from an earlier one goes. */
    public static void reset() throws Exception {
        Field instance = BleHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        bleService = null;
        MainActivity.curEditPlan = null;
    }

    /** Bluetooth on and the lamp in range, connected through the app's BleHelper. */
    public static Lamp connectedLamp() throws Exception {
        reset();
        BluetoothAdapter.getDefaultAdapter().enable();
        Lamp lamp = new Lamp(LAMP_ADDRESS, BleHelper.DEVICE_NAME);
        BleHelper.getInstance(app(), null).connectDevice(LAMP_ADDRESS, null);
        idle();
        return lamp;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the BleService intents started so far on one service, as the system does. */
    public static void runServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (bleService == null) {
                bleService = Robolectric.buildService(BleService.class, intent).create();
            }
            bleService.withIntent(intent).startCommand(0, 1);
            idle();
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}

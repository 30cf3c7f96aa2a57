/*
 * Test support that plays the device's part for the app under Robolectric: it clears static state
 * between tests, brings up Bluetooth and a connected lamp, feeds started BleService intents to one
 * service instance, and idles the main looper so posted work runs. Tests call reset first, then
 * connectedLamp or runServices; bleService works only once runServices has created the service.
 */
package com.example.light;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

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
    /**
     * One controller is reused for every intent, so state the service keeps between commands
     * survives as it would in a single running service; reset clears it.
     */
    private static ServiceController<BleService> bleService;

    /** Each test gets a new Bluetooth stack, so BleHelper's singleton from an earlier one goes. */
    public static void reset() throws Exception {
        Field instance = BleHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        bleService = null;
        // MainActivity.curEditPlan is static, so without this it would outlive the test that set
        // it.
        MainActivity.curEditPlan = null;
    }

    /** Bluetooth on and the lamp in range, connected through the app's BleHelper. */
    public static Lamp connectedLamp() throws Exception {
        reset();
        BluetoothAdapter.getDefaultAdapter().enable();
        Lamp lamp = new Lamp(LAMP_ADDRESS, BleHelper.DEVICE_NAME);
        // Idling afterwards lets the work this connection posted to the main looper run before the
        // lamp is used.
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
        // Drains the started-service queue in order; each command is followed by idle, so anything
        // it posts runs before the next intent.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (bleService == null) {
                // Created once, from the first intent; later intents only trigger startCommand on
                // the same instance.
                bleService = Robolectric.buildService(BleService.class, intent).create();
            }
            bleService.withIntent(intent).startCommand(0, 1);
            idle();
        }
    }

    /** The BleService that runs the intents, once one was started. */
    public static BleService bleService() {
        // Throws NullPointerException before runServices has seen a BleService intent, or after
        // reset.
        return bleService.get();
    }

    /** Taps the radio button of a detail screen and returns the view of its page of this type. */
    public static View page(Activity detail, int radio, Class<? extends Fragment> type) {
        detail.findViewById(radio).performClick();
        // Idling commits the click's fragment transaction before the fragments are searched; when
        // no page of that type exists, the AssertionError names the type.
        idle();
        for (Fragment f : detail.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError(type);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The phone's media provider, which Robolectric lacks: Android asks it to scan the file that an
     * app targeting SDK 22 hands the camera, and it answers with the file's content uri.
     */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media" + path));
            return out;
        }

        /**
         * The remaining overrides return empty results; onCreate reports success so the provider
         * can be created.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}

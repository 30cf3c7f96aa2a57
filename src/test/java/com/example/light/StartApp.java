/*
 * Runs the app's normal path once and prints what it shows instead of asserting: the splash text
 * before and after a named Lamp advertises, the names visible in MainActivity's list after
 * Host.runServices(), and every command the lamp recorded. MainActivity is built from the intent
 * the splash tap started, so home opens as a real tap would open it.
 */
package com.example.light;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradevik.kangaroolight.R;
import com.example.light.ble.BleHelper;
import com.example.light.lamp.Lamp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Starts the app in its host, with Bluetooth on and the lamp stand-in in range: mvn test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.reset();
        BluetoothAdapter.getDefaultAdapter().enable();
        Lamp lamp = new Lamp(Host.LAMP_ADDRESS, BleHelper.DEVICE_NAME);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TextView tips = splash.findViewById(R.id.tv_tips);
        System.out.println("Splash: " + tips.getText());
        lamp.advertise(true);
        Host.idle();
        System.out.println("Splash: " + tips.getText());

        splash.findViewById(R.id.parent).performClick();
        Intent home = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        Host.runServices();
        ViewGroup list = main.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : new int[] {R.id.tv_name1, R.id.tv_name2}) {
                TextView name = list.getChildAt(i).findViewById(id);
                // A row may hold both name views; a name prints only when its parent is visible,
                // and ids missing from a row give null and are skipped.
                if (name != null && ((View) name.getParent()).getVisibility() == View.VISIBLE) {
                    System.out.println("Home: " + name.getText());
                }
            }
        }
        for (byte[] command : lamp.commands) {
            System.out.println("Lamp received: " + Arrays.toString(command));
        }
    }
}

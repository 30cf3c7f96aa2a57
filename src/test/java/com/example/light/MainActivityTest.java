/*
 * Robolectric tests of the home screen: the plan grid, storing the system plans on first start,
 * switching the lamp by tapping a cell, and a highlight that follows light and sound broadcasts
 * and survives a restart. cell maps a plan's position to its view in the two-column grid, and
 * selected reads the highlight from that cell's background resource.
 */
package com.example.light;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradevik.kangaroolight.R;
import com.example.light.ble.BleService;
import com.example.light.db.PlanService;
import com.example.light.domain.Plan;
import com.example.light.lamp.Lamp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        // Clears BleHelper's singleton and the shared statics so each test starts without an
        // earlier connection.
        Host.reset();
    }

    /** The view with the left or right id in the cell of the plan at this index of all plans. */
    static View cell(MainActivity home, int index, int left, int right) {
        // Grid slot 5 is skipped, so positions from 5 on move up one slot: index 2 is row 1 left,
        // and index 5 is slot 6, row 3 left.
        int grid = index > 4 ? index + 1 : index;
        ViewGroup row = (ViewGroup) ((ViewGroup) home.findViewById(R.id.list)).getChildAt(grid / 2);
        return row.findViewById(grid % 2 == 0 ? left : right);
    }

    static View cell(MainActivity home, int index) {
        return cell(home, index, R.id.light1, R.id.light2);
    }

    static boolean selected(MainActivity home, int index) {
        View bg = cell(home, index, R.id.selected_bg1, R.id.selected_bg2);
        // Compares the resource the background was created from, not the drawable instance.
        return shadowOf(bg.getBackground()).getCreatedFromResId() == R.drawable.main_item_selected;
    }

    @Test
    public void firstStartStoresFiveSystemPlansOnce() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] names = {"Glorious", "Foggy", "Energizing", "Napping", "Glow"};
        for (int i = 0; i < 5; i++) {
            assertEquals(names[i], ((TextView) cell(home, i, R.id.tv_name1, R.id.tv_name2)).getText().toString());
        }
        // The first start also starts BleService.
        assertEquals(BleService.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
        // A second launch must not add the system plans again, so the count stays at 5.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(5, new PlanService(home).getAllPlans().size());
    }

    @Test
    public void aTapSwitchesTheLampWithThePlan() throws Exception {
        Lamp lamp = Host.connectedLamp();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the BleService start the activity made, so the intents processed after each tap are
        // the taps' own.
        Host.runServices();

        cell(home, 0).performClick();
        Host.runServices();
        assertTrue(selected(home, 0));
        cell(home, 0).performClick();
        Host.runServices();
        assertTrue(!selected(home, 0));

        // The byte commands the lamp received over both taps, four in all, checked in order.
        List<byte[]> c = lamp.commands;
        assertEquals(4, c.size());
        assertArrayEquals(new byte[] {0, 2, 9, 8}, c.get(0));
        assertArrayEquals(new byte[] {0, 5, 5, 0x1f, 60, 0, 8}, c.get(1));
        assertArrayEquals(new byte[] {0, 3, 5, 0x5e, 0}, c.get(2));
        assertArrayEquals(new byte[] {0, 2, 9, 7}, c.get(3));
    }

    @Test
    public void aPlanWithoutPulseGlowsSteadilyAndNothingGoesOutUnconnected() throws Exception {
        Lamp lamp = Host.connectedLamp();
        Plan steady = new Plan();
        steady.glow = 42;
        // actionType 0 with a plan carrying only a glow value; glow 42 shows up as the last byte
        // of the second command.
        Host.app().startService(new Intent(Host.app(), BleService.class).putExtra("actionType", 0).putExtra("plan", steady));
        Host.runServices();
        assertArrayEquals(new byte[] {0, 2, 9, 7}, lamp.commands.get(0));
        assertArrayEquals(new byte[] {0, 5, 5, 0x5e, 42}, lamp.commands.get(1));

        // reset drops the BleHelper connection, so this service has nothing to talk to: it stops
        // itself and the lamp's count stays at two.
        Host.reset();
        BleService alone = Robolectric.buildService(BleService.class,
                new Intent().putExtra("actionType", 0).putExtra("plan", steady)).create().startCommand(0, 1).get();
        assertTrue(shadowOf(alone).isStoppedBySelf());
        assertEquals(2, lamp.commands.size());
    }

    @Test
    public void lightBroadcastsMoveTheHighlightAndItIsKept() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        // planId 3 highlights index 2 and planId 2 highlights index 1, one below the id in each
        // case.
        home.sendBroadcast(new Intent(MainActivity.ACTION_OPEN_LIGHT).putExtra("planId", 3));
        Host.idle();
        assertTrue(selected(home, 2));
        home.sendBroadcast(new Intent(MainActivity.ACTION_CLOSE_LIGHT));
        Host.idle();
        assertTrue(!selected(home, 2));
        home.sendBroadcast(new Intent(MainActivity.ACTION_SOUND_OPEN).putExtra("planId", 2));
        Host.idle();
        assertTrue(selected(home, 1));
        // After destroy the config preferences hold the last used plan id, and a new activity
        // restores the highlight from it.
        controller.destroy();

        assertEquals(2, home.getSharedPreferences("config", Context.MODE_PRIVATE).getInt("curUsedPlanId", -1));
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(selected(again, 1));
        again.sendBroadcast(new Intent(MainActivity.ACTION_SOUND_CLOSE));
        Host.idle();
        assertTrue(!selected(again, 1));
    }
}

/*
 * Robolectric tests of sound-triggered lighting: the knob on a plan's sound page sets the stored
 * sound level, and saving starts BleService with action 2 to listen or 3 to stop. A loud reading
 * lights the lamp and marks the plan used until the lamp goes out again. A fake microphone fills
 * every read with the shared amplitude and counts reads, so tests wait on reads and raise the
 * amplitude from the test thread while listening runs on another thread.
 */
package com.example.light;

import static com.example.light.MainActivityTest.cell;
import static com.example.light.MainActivityTest.selected;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import com.bradevik.kangaroolight.R;
import com.example.light.ble.BleService;
import com.example.light.db.PlanService;
import com.example.light.domain.Plan;
import com.example.light.fragment.SoundFragment;
import com.example.light.lamp.Lamp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    /**
     * volatile because the microphone is read on a thread other than the test's; each read resets
     * it to 100, so a raised value lasts a single read.
     */
    private static volatile short amplitude;
    private static volatile int reads;
    private ActivityController<MainActivity> home;
    private SharedPreferences config;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        amplitude = 100;
        reads = 0;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                Arrays.fill(buffer, offset, offset + size, amplitude);
                amplitude = 100;
                reads++;
                return size;
            }
        });
        config = Host.app().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        // Sends action 3 so listening started by a test ends before the microphone source is
        // cleared.
        Host.app().startService(new Intent(Host.app(), BleService.class).putExtra("actionType", 3));
        Host.runServices();
        ShadowAudioRecord.clearSource();
    }

    /** The sound page of the first system plan, opened with its +, or of a new plan. */
    private View page(boolean newPlan) {
        home = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs home's BleService start first so it is not taken for the save's service later.
        Host.runServices();
        if (newPlan) {
            home.get().findViewById(R.id.menu).performClick();
        } else {
            cell(home.get(), 0, R.id.iv_add1, R.id.iv_add2).performClick();
        }
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        Class<? extends Activity> screen = newPlan ? CusDetailActivity.class : SysDetailActivity.class;
        Activity detail = Robolectric.buildActivity(screen, intent).setup().get();
        return Host.page(detail, R.id.rb_sound, SoundFragment.class);
    }

    /** Turns the knob by this many degrees, in small steps around its centre. */
    private static void turn(View knob, int degrees) {
        // Radius is half the width, so the touch circle meets the knob's edge; the touch starts at
        // angle 0, the right edge.
        float cx = knob.getWidth() / 2f, cy = knob.getHeight() / 2f, r = cx;
        long t = SystemClock.uptimeMillis();
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx + r, cy, 0));
        // Moves in 5-degree steps up to the absolute angle; with y growing downward, positive
        // degrees turn clockwise on screen, so -70 makes 14 moves ending 70 degrees
        // counterclockwise.
        for (int a = 5; a <= Math.abs(degrees); a += 5) {
            double rad = Math.toRadians(Math.signum(degrees) * a);
            knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE,
                    (float) (cx + r * Math.cos(rad)), (float) (cy + r * Math.sin(rad)), 0));
        }
    }

    /** Saves the page and returns the BleService action it started, or -1 for none. */
    private static int save(View page, boolean on) {
        ((CheckBox) page.findViewById(R.id.cb_switch)).setChecked(on);
        page.findViewById(R.id.btn_save).performClick();
        // Peeks rather than pops, so a later runServices still runs this intent.
        Intent intent = shadowOf(Host.app()).peekNextStartedService();
        return intent == null ? -1 : intent.getIntExtra("actionType", -1);
    }

    private static Plan stored() {
        return new PlanService(Host.app()).getSysPlans().get(0);
    }

    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls for up to 500 × 10 ms = 5 s and then idles the main looper anyway; a timeout shows
        // up only in the asserts that follow.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        Host.idle();
    }

    @Test
    public void aLoudSoundLightsTheLampAndItGoesOutLater() throws Exception {
        Lamp lamp = Host.connectedLamp();
        View page = page(false);
        turn(page.findViewById(R.id.iv_handler), -70);
        assertEquals(2, save(page, true));
        assertEquals(60, stored().sound);
        assertTrue(stored().soundEnable);

        Host.runServices();
        // Two quiet reads at amplitude 100 send nothing to the lamp.
        await(() -> reads >= 2);
        assertTrue(lamp.commands.isEmpty());
        amplitude = 10000;
        await(() -> config.contains("curUsedPlanId"));
        // Plan id 1 belongs to the first system plan; the second command is the same one a tap on
        // that plan sends in MainActivityTest.
        assertEquals(1, config.getInt("curUsedPlanId", -1));
        assertArrayEquals(new byte[] {0, 5, 5, 0x1f, 60, 0, 8}, lamp.commands.get(1));
        assertTrue(selected(home.get(), 0));

        // Wakes the service's private lock again and again, so a wait on it ends early, until the
        // lamp goes out and curUsedPlanId is removed, within a 60 s limit.
        Field field = BleService.class.getDeclaredField("mLock");
        field.setAccessible(true);
        Object lock = field.get(Host.bleService());
        long deadline = System.nanoTime() + 60_000_000_000L;
        while (config.contains("curUsedPlanId") && System.nanoTime() < deadline) {
            synchronized (lock) {
                lock.notifyAll();
            }
        }
        Host.idle();
        assertFalse(config.contains("curUsedPlanId"));
        assertFalse(selected(home.get(), 0));
        int n = lamp.commands.size();
        // The lamp going out ends with the same two commands, in the same order, as the second tap
        // in MainActivityTest.
        assertArrayEquals(new byte[] {0, 3, 5, 0x5e, 0}, lamp.commands.get(n - 2));
        assertArrayEquals(new byte[] {0, 2, 9, 7}, lamp.commands.get(n - 1));
    }

    @Test
    public void theKnobStopsAtItsEndsShowsTheStoredLevelAndSwitchingOffStopsListening() {
        View first = page(false);
        // Turning 170 degrees counterclockwise goes past the end and stores 40.
        turn(first.findViewById(R.id.iv_handler), -170);
        assertEquals(2, save(first, true));
        assertEquals(40, stored().sound);

        View page = page(false);
        View knob = page.findViewById(R.id.iv_handler);
        // 100 ms on the main looper lets the new page place the knob at the stored level, -140
        // degrees in its tag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(-140f, (Float) knob.getTag(), 0.01f);
        // A 340-degree turn overshoots the other end, which is stored as 120.
        turn(knob, 340);
        // Clears the services the pages started so save sees only its own intent.
        shadowOf(Host.app()).clearStartedServices();
        assertEquals(3, save(page, false));
        assertEquals(120, stored().sound);
        assertFalse(stored().soundEnable);
    }

    @Test
    public void aServiceStoppedWhileListeningEndsTheListeningBeforeReleasingTheMicrophone() throws Exception {
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects uncaught exceptions from any thread, including the listening thread; the
        // previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            Plan plan = new Plan();
            plan.id = 1;
            plan.sound = 120;
            Intent listen = new Intent(Host.app(), BleService.class).putExtra("actionType", 2).putExtra("plan", plan);
            ServiceController<BleService> service = Robolectric.buildService(BleService.class, listen).create().startCommand(0, 1);
            // The service stops itself after the command, yet listening keeps reading.
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            await(() -> reads >= 1);
            service.destroy();
            // Waits up to 5 s for the private listening thread to finish after destroy, so a crash
            // during shutdown reaches the handler before the assert.
            Field task = BleService.class.getDeclaredField("detectTask");
            task.setAccessible(true);
            ((Thread) task.get(service.get())).join(5000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertNull(crash[0]);
    }

    @Test
    public void aNewPlanIsNotStored() {
        View page = page(true);
        // Drops earlier starts, so -1 means saving a new plan started no service.
        shadowOf(Host.app()).clearStartedServices();
        assertEquals(-1, save(page, true));
        assertTrue(new PlanService(Host.app()).getCusPlans().isEmpty());
    }
}

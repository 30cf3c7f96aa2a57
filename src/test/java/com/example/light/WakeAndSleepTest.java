/*
 * Tests the wake-up (ClockFragment) and sleep (MoonFragment) schedules of system plans end to end.
 * A page is opened from a home-screen plan's + into SysDetailActivity, set and saved, and then the
 * test reads the stored Plan, the alarm in the shadowed AlarmManager and what firing it starts.
 * setUp rebuilds MainActivity after Host.reset() and discards the service it starts. In "config",
 * a wake-up sets curUsedPlanId to the plan's id, and after a sleep time it reads -1.
 */
package com.example.light;

import static com.example.light.MainActivityTest.cell;
import static com.example.light.MainActivityTest.selected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bradevik.kangaroolight.R;
import com.example.light.db.PlanService;
import com.example.light.domain.Plan;
import com.example.light.fragment.ClockFragment;
import com.example.light.fragment.MoonFragment;
import com.example.light.view.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class WakeAndSleepTest {
    /**
     * Kept as a controller so a test can resume MainActivity after an alarm and check the home
     * screen again.
     */
    private ActivityController<MainActivity> home;
    private AlarmManager alarms;
    private SharedPreferences config;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        home = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(home.get()).getNextStartedService();
        alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        config = Host.app().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /** The page of this fragment class, from the + on the first system plan and its radio button. */
    private View page(Class<? extends Fragment> type, int radio) {
        return page(type, radio, 0);
    }

    /**
     * plan is the row on the home screen, 0 for the first system plan; cell finds its + by either
     * of two ids, and SysDetailActivity is built from the intent that click started.
     */
    private View page(Class<? extends Fragment> type, int radio, int plan) {
        cell(home.get(), plan, R.id.iv_add1, R.id.iv_add2).performClick();
        SysDetailActivity detail = Robolectric.buildActivity(SysDetailActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup().get();
        return Host.page(detail, radio, type);
    }

    /**
     * Presses at 3/5 of the wheel's height and moves up by items fifths of it, with no ACTION_UP;
     * on a 500-pixel wheel, items 2 goes from y 300 to y 100, and the tests expect that to move
     * the hour from 7 to 9.
     */
    private static void drag(WheelView wheel, int items) {
        float step = wheel.getHeight() / 5f;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 3 * step, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 3 * step - items * step, 0));
    }

    /**
     * Fails the test unless saving shows the save_success toast.
     */
    private static void save(View page, boolean on) {
        ((CheckBox) page.findViewById(R.id.cb_switch)).setChecked(on);
        page.findViewById(R.id.btn_save).performClick();
        assertEquals(page.getContext().getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
    }

    /** Fires the only alarm set and returns the BleService intent that the app's receiver started. */
    private Intent fire() {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        shadowOf(alarms).fireAlarm(alarm);
        Host.idle();
        return shadowOf(Host.app()).getNextStartedService();
    }

    private static Calendar at(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }

    @Test
    public void theWakeUpLightTurnsTheLampOnEverySunday() {
        View clock = page(ClockFragment.class, R.id.rb_clock);
        WheelView hour = clock.findViewById(R.id.wv_hour);
        assertEquals(7, hour.getCurrentItem());
        assertEquals(30, ((WheelView) clock.findViewById(R.id.wv_minute)).getCurrentItem());
        // Two hour items turn 07:30 into 09:30. Nine week items must select the setting stored as
        // clockType 7, whose alarm below repeats every 7 days and first falls on a Sunday.
        drag(hour, 2);
        drag(clock.findViewById(R.id.wv_week), 9);
        save(clock, true);

        Plan stored = new PlanService(Host.app()).getSysPlans().get(0);
        assertEquals("09:30", stored.clockTime);
        assertEquals(7, stored.clockType);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar when = at(alarm.getTriggerAtMs());
        assertEquals(Calendar.SUNDAY, when.get(Calendar.DAY_OF_WEEK));
        assertEquals(9, when.get(Calendar.HOUR_OF_DAY));
        // The first trigger must be in the future, so a Sunday 09:30 already past moves to a later
        // Sunday.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());

        Intent service = fire();
        assertEquals(0, service.getIntExtra("actionType", -1));
        assertEquals(1, config.getInt("curUsedPlanId", -1));
        home.resume();
        assertTrue(selected(home.get(), 0));
        assertEquals("09:30", ((TextView) home.get().findViewById(R.id.tv_clock1)).getText().toString());
    }

    @Test
    public void aTimePassedTodayWakesTomorrowAndSwitchingOffCancels() {
        View clock = page(ClockFragment.class, R.id.rb_clock);
        Calendar now = Calendar.getInstance();
        // The hour before now: at 10:05 this gives 9, and 09:30 has passed, so the alarm must fall
        // tomorrow. At 00:05 it gives 23, and 23:30 is still ahead today, which the one-day range
        // below also allows.
        int hour = (now.get(Calendar.HOUR_OF_DAY) + 23) % 24;
        ((WheelView) clock.findViewById(R.id.wv_hour)).setCurrentItem(hour);
        save(clock, true);
        long trigger = shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs();
        assertTrue(trigger > now.getTimeInMillis() && trigger <= now.getTimeInMillis() + AlarmManager.INTERVAL_DAY);
        assertEquals(hour, at(trigger).get(Calendar.HOUR_OF_DAY));
        // With the week wheel untouched, the alarm must not repeat.
        assertEquals(0, shadowOf(alarms).peekNextScheduledAlarm().getIntervalMs());

        save(clock, false);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        // Once the switch is off, the AlarmTest receiver called directly must start no service.
        new AlarmTest().onReceive(Host.app(), new Intent());
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }

    @Test
    public void eachPlanKeepsItsOwnWakeUpAndSleepAlarms() {
        for (int plan = 0; plan < 2; plan++) {
            save(page(ClockFragment.class, R.id.rb_clock, plan), true);
            save(page(MoonFragment.class, R.id.rb_moon, plan), true);
        }
        // Two plans with a wake-up and a sleep alarm each give four alarms. Switching off plan 1's
        // two leaves plan 0's, whose Plan has id 1.
        assertEquals(4, shadowOf(alarms).getScheduledAlarms().size());
        save(page(ClockFragment.class, R.id.rb_clock, 1), false);
        save(page(MoonFragment.class, R.id.rb_moon, 1), false);
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(1, ((Plan) fire().getParcelableExtra("plan")).id);
    }

    @Test
    public void theSleepTimeTurnsTheLampOff() {
        // Set to 1 first, so that the sleep alarm bringing it to -1 can be seen.
        config.edit().putInt("curUsedPlanId", 1).commit();
        View moon = page(MoonFragment.class, R.id.rb_moon);
        save(moon, true);
        Plan stored = new PlanService(Host.app()).getSysPlans().get(0);
        // Saved with its defaults, the sleep page stores 07:30, so the alarm fires at minute 30.
        assertEquals("07:30", stored.closeTime);
        assertTrue(stored.closeEnable);
        assertEquals(30, at(shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs()).get(Calendar.MINUTE));

        Intent service = fire();
        // Sleep starts the service with actionType 1, where wake-up used 0.
        assertEquals(1, service.getIntExtra("actionType", -1));
        assertEquals(-1, config.getInt("curUsedPlanId", -1));
    }
}

package com.example.light;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.bradevik.kangaroolight.R;
import com.example.light.db.PlanService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartStoresFiveSystemPlansOnce() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Glorious", ((TextView) activity.findViewById(R.id.list).findViewById(R.id.tv_name1)).getText().toString());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(5, new PlanService(RuntimeEnvironment.getApplication()).getAllPlans().size());
    }
}

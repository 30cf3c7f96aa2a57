/*
 * Checks PlanService on the Robolectric application's database. addPlans must write a whole batch
 * or nothing, and getSysPlans and getCusPlans must split plans by their place among the rows.
 */
package com.example.light.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.light.domain.Plan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlanServiceTest {
    private final PlanService plans = new PlanService(RuntimeEnvironment.getApplication());

    private static Plan plan(String name) {
        Plan p = new Plan();
        p.name = name;
        p.img = "sys_glow";
        return p;
    }

    @Test
    public void addPlansStoresAllOrNone() {
        ArrayList<Plan> batch = new ArrayList<>();
        batch.add(plan("a"));
        // The null name makes addPlans fail, and "a", added before it in the batch, must not
        // remain; an empty list also gives false.
        batch.add(plan(null));
        assertFalse(plans.addPlans(batch));
        assertTrue(plans.getAllPlans().isEmpty());
        assertFalse(plans.addPlans(new ArrayList<>()));
    }

    @Test
    public void theFirstFiveRowsAreSystemPlansAndTheRestCustom() {
        ArrayList<Plan> batch = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            batch.add(plan("sys_p" + i + "_name"));
        }
        assertTrue(plans.addPlans(batch));
        int first = plans.addPlan("Reading", 30, 0, "a.jpg", false);
        plans.addPlan("Night", 5, 2, "b.jpg", false);
        plans.delPlan(first);
        ArrayList<Plan> sys = plans.getSysPlans();
        assertEquals(5, sys.size());
        assertEquals("sys_p5_name", sys.get(4).name);
        ArrayList<Plan> cus = plans.getCusPlans();
        assertEquals(1, cus.size());
        assertEquals("Night", cus.get(0).name);
        // The five system plans take ids 1 to 5, Reading takes 6 and Night 7. Deleting Reading
        // neither renumbers Night nor makes it a system plan.
        assertEquals(7, cus.get(0).id);
    }
}

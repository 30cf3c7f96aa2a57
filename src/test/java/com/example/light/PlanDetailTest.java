/*
 * Robolectric tests of the plan detail screens: a system plan opens read-only, and a custom plan
 * is created, edited with a camera picture and deleted. Picking an image is driven by answering
 * each activity started for a result in order (gallery or camera, then crop). save clicks the save
 * button and reads back the toast it raised, and PlanService checks what reached the database.
 */
package com.example.light;

import static com.example.light.MainActivityTest.cell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bradevik.kangaroolight.R;
import com.example.light.db.PlanService;
import com.example.light.domain.Plan;
import com.example.light.fragment.SoundFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlanDetailTest {

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @Test
    public void thePlusOnASystemPlanShowsItsDetail() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The plus on cell 2 opens that system plan's detail through an intent that is caught and
        // replayed into a new activity.
        cell(home, 2, R.id.iv_add1, R.id.iv_add2).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        SysDetailActivity detail = Robolectric.buildActivity(SysDetailActivity.class, intent).setup().get();
        assertEquals("Energizing", ((TextView) detail.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(R.drawable.mode_energizing, shadowOf(detail.findViewById(R.id.parent).getBackground()).getCreatedFromResId());
        // A system plan's detail keeps the settings tab and the delete button disabled.
        assertFalse(detail.findViewById(R.id.rb_setting).isEnabled());
        assertFalse(detail.findViewById(R.id.btn_del).isEnabled());
        ViewPager pager = detail.findViewById(R.id.pager);
        assertNotNull(Host.page(detail, R.id.rb_sound, SoundFragment.class));
        // Tapping the sound radio moves the pager to page 3.
        assertEquals(3, pager.getCurrentItem());
        detail.findViewById(R.id.iv_back).performClick();
        assertTrue(detail.isFinishing());
    }

    private static String save(Activity detail) {
        detail.findViewById(R.id.btn_save).performClick();
        // Returns whichever toast came last, so each check reads the message this click produced.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Answers the activity started for a result with this action and returns its request. */
    private static Intent answer(Activity detail, String action, Intent data) {
        // Pops the next result request, so calls must follow the order in which the screen starts
        // them.
        Intent request = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        // RESULT_OK with data delivers the picked or cropped image back as the user would.
        shadowOf(detail).receiveResult(request, Activity.RESULT_OK, data);
        return request;
    }

    private static Intent cropped() {
        // A crop answer carrying a 40x40 Bitmap in the data extra.
        return new Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void theNewCellCreatesACustomPlanWithAGalleryPicture() throws Exception {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // Drains home's BleService start so the next started service read below is the detail
        // screen's.
        shadowOf(home.get()).getNextStartedService();
        home.get().findViewById(R.id.menu).performClick();
        // Home goes to the background as it would under the detail screen; start and resume later
        // make it show the new plan.
        home.pause().stop();
        Activity detail = Robolectric.buildActivity(CusDetailActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup().get();
        assertFalse(detail.findViewById(R.id.btn_del).isEnabled());
        // An empty name is refused first, then a missing image, and nothing is stored.
        assertEquals(detail.getString(R.string.name_cant_empty), save(detail));
        ((EditText) detail.findViewById(R.id.et_plan_name)).setText("Reading");
        assertEquals(detail.getString(R.string.not_select_img), save(detail));
        PlanService plans = new PlanService(detail);
        assertEquals(0, plans.getCusPlans().size());

        SeekBar glow = detail.findViewById(R.id.sb_glow);
        glow.setProgress(33);
        // Invokes the listener as lifting the finger would; the detail screen then starts
        // BleService with a plan holding glow 33.
        shadowOf(glow).getOnSeekBarChangeListener().onStopTrackingTouch(glow);
        Plan lit = shadowOf(detail).getNextStartedService().getParcelableExtra("plan");
        assertEquals(33, lit.glow);

        // A real JPEG in the files dir gives the gallery answer a file uri with a readable path.
        File photo = new File(detail.getFilesDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        detail.findViewById(R.id.iv_select_photo).performClick();
        answer(detail, Intent.ACTION_GET_CONTENT, new Intent().setData(Uri.fromFile(photo)));
        answer(detail, "com.android.camera.action.CROP", cropped());
        assertEquals(detail.getString(R.string.save_success), save(detail));

        Plan stored = plans.getCusPlans().get(0);
        assertEquals("Reading", stored.name);
        assertEquals(33, stored.glow);
        // The stored picture keeps the source file's name but lives in the cache dir.
        assertEquals(new File(detail.getCacheDir(), "photo.jpg").getPath(), stored.img);
        assertTrue(new File(stored.img).exists());
        detail.findViewById(R.id.iv_back).performClick();
        home.start().resume();
        // The first custom plan sits at index 5, after the five system plans.
        assertEquals("Reading", ((TextView) cell(home.get(), 5, R.id.tv_name1, R.id.tv_name2)).getText().toString());
    }

    @Test
    public void aGalleryPictureWithoutAFilePathIsCroppedIntoTheCache() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        home.get().findViewById(R.id.menu).performClick();
        Activity detail = Robolectric.buildActivity(CusDetailActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup().get();
        ((EditText) detail.findViewById(R.id.et_plan_name)).setText("Reading");
        Robolectric.buildContentProvider(Host.MediaProvider.class).create("media");
        // A content uri with no file path; the MediaProvider registered above answers calls on the
        // media authority.
        Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/7"));

        detail.findViewById(R.id.iv_select_photo).performClick();
        answer(detail, Intent.ACTION_GET_CONTENT, picked);
        // A crop answer without a bitmap fails with img_load_fail and leaves no image, so saving
        // is still refused.
        answer(detail, "com.android.camera.action.CROP", new Intent());
        assertEquals(detail.getString(R.string.img_load_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(detail.getString(R.string.not_select_img), save(detail));

        // The second attempt repeats the pick, this time answered with a cropped bitmap.
        detail.findViewById(R.id.iv_select_photo).performClick();
        answer(detail, Intent.ACTION_GET_CONTENT, picked);
        answer(detail, "com.android.camera.action.CROP", cropped());
        assertEquals(detail.getString(R.string.save_success), save(detail));
        File stored = new File(new PlanService(detail).getCusPlans().get(0).img);
        // Even without a source path, the cropped picture is written into the cache dir.
        assertEquals(detail.getCacheDir(), stored.getParentFile());
        assertTrue(stored.exists());
    }

    @Test
    public void theCameraPictureEditsACustomPlanAndDeleteRemovesIt() throws Exception {
        PlanService plans = new PlanService(Host.app());
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // Added straight to the database, so home is recreated to show it in its grid.
        plans.addPlan("Reading", 10, 2, "none.jpg", false);
        home.recreate();
        // Kept so that after editing the test can check the cell's background was replaced.
        Drawable before = cell(home.get(), 5).getBackground();
        cell(home.get(), 5, R.id.iv_add1, R.id.iv_add2).performClick();
        Activity detail = Robolectric.buildActivity(CusDetailActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup().get();
        ((EditText) detail.findViewById(R.id.et_plan_name)).setText("Night");
        ((SeekBar) detail.findViewById(R.id.sb_pulse)).setProgress(5);
        // Registered before the camera is used, since the capture path asks the media provider for
        // the file's uri.
        Robolectric.buildContentProvider(Host.MediaProvider.class).create("media");
        detail.findViewById(R.id.iv_take_photo).performClick();
        // The camera answer carries no data intent.
        answer(detail, MediaStore.ACTION_IMAGE_CAPTURE, null);
        // The crop request's data uri names the file; its last segment is the name stored under
        // the cache dir.
        Uri output = answer(detail, "com.android.camera.action.CROP", cropped()).getData();
        assertEquals(detail.getString(R.string.save_success), save(detail));
        Plan edited = plans.getCusPlans().get(0);
        assertEquals("Night", edited.name);
        assertEquals(5, edited.pulse);
        assertEquals(new File(detail.getCacheDir(), output.getLastPathSegment()).getPath(), edited.img);
        detail.findViewById(R.id.iv_back).performClick();
        home.resume();
        assertEquals("Night", ((TextView) cell(home.get(), 5, R.id.tv_name1, R.id.tv_name2)).getText().toString());
        // The new picture gave the cell a different background object.
        assertNotSame(before, cell(home.get(), 5).getBackground());

        // Built without an intent, this detail screen still edits the same plan, as the delete
        // below removes it.
        detail = Robolectric.buildActivity(CusDetailActivity.class).setup().get();
        detail.findViewById(R.id.btn_del).performClick();
        // Cancel in the confirmation dialog leaves the plan in place.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertEquals(1, plans.getCusPlans().size());
        detail.findViewById(R.id.btn_del).performClick();
        assertEquals(detail.getString(R.string.del_msg),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(plans.getCusPlans().isEmpty());
        assertTrue(detail.isFinishing());
        home.resume();
        // With the custom plan gone the grid has six slots again, three rows of two.
        assertEquals(3, ((android.view.ViewGroup) home.get().findViewById(R.id.list)).getChildCount());
    }
}

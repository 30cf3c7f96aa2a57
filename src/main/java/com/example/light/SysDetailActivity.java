/*
 * Shows the plan in MainActivity.curEditPlan in read-only form. The background image is chosen
 * from the plan's image name, the button images come from MyStyle after initStyle(0), and a
 * four-page ViewPager holds info, clock, moon and sound fragments. The pager ignores touches, so
 * pages change only through the radio group. The setting button and the delete button are
 * disabled, and the back icon closes the activity.
 */
package com.example.light;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.example.light.fragment.ClockFragment;
import com.example.light.fragment.InfoFragment;
import com.example.light.fragment.MoonFragment;
import com.example.light.fragment.SoundFragment;
import com.example.light.util.MyStyle;
import com.bradevik.kangaroolight.R;

/** The detail Activity of the plan being edited, showing its pages with setting and delete disabled.
 */
public class SysDetailActivity extends FragmentActivity {
	
	private static final String TAG = SysDetailActivity.class.getSimpleName();
	
	/**The main view.*/
	private View parent;
	/**The ImageView of the cancel button in top.*/
	private ImageView ivBack;
	/**The MyPagerAdapter instances.*/
	private MyPagerAdapter adapter;
	private ViewPager viewPager;
	/**The delete Button in bottom of this Activity.*/
	private Button btnDelete;
	private RadioGroup radioGroup;
	private RadioButton rbSetting,rbClock,rbMoon,rbSound;
	/**The clickListener of this Activity.*/
	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the back icon is registered with this listener.
			if(v ==  ivBack)
				finish();
		}
	};
	/**The onCheckedChangeListener of radioGroup.*/
	private final RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Only the clock, moon and sound buttons map to pages 1 to 3. The setting button is
			// disabled, so page 0 (InfoFragment) appears only as the first page shown.
			if (checkedId == R.id.rb_clock)
				viewPager.setCurrentItem(1);
			else if (checkedId == R.id.rb_moon)
				viewPager.setCurrentItem(2);
			else if (checkedId == R.id.rb_sound)
				viewPager.setCurrentItem(3);
		}
	};
	/**@see FragmentActivity superClass method.*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_detail);
		MyStyle.initStyle(0);
		parent = findViewById(R.id.parent);
		ivBack = (ImageView)findViewById(R.id.iv_back);
		viewPager = (ViewPager)findViewById(R.id.pager);
		radioGroup = (RadioGroup)findViewById(R.id.rg_option);
		rbSetting = (RadioButton)findViewById(R.id.rb_setting);
		rbClock = (RadioButton)findViewById(R.id.rb_clock);
		rbMoon = (RadioButton)findViewById(R.id.rb_moon);
		rbSound = (RadioButton)findViewById(R.id.rb_sound);
		btnDelete = (Button)findViewById(R.id.btn_del);
		// The image name has "sys_" replaced by "mode_", so "sys_x" becomes "mode_x".
		// getIdentifier returns 0 when no drawable has that name, and the background is then
		// cleared.
		String imgname = MainActivity.curEditPlan.img.replace("sys_", "mode_");
		int rid = getResources().getIdentifier(imgname, "drawable",getPackageName());
		parent.setBackgroundResource(rid);
		ivBack.setImageResource(MyStyle.backRes);
		rbSetting.setBackgroundResource(MyStyle.rbSettingRes);
		rbClock.setBackgroundResource(MyStyle.rbClockRes);
		rbMoon.setBackgroundResource(MyStyle.rbMoonRes);
		rbSound.setBackgroundResource(MyStyle.rbSoundRes);
		btnDelete.setBackgroundResource(MyStyle.btnDeleteRes);
		rbSetting.setEnabled(false);
		btnDelete.setEnabled(false);
		// getFragmentManager is used because the v13 FragmentPagerAdapter works with
		// android.app.Fragment.
		adapter = new MyPagerAdapter(getFragmentManager());
		viewPager.setAdapter(adapter);
		// Swiping is blocked; pages change only through the radio buttons.
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch, so the pager never sees a swipe.
				return true;
			}
		});
		ivBack.setOnClickListener(clickListener);
		radioGroup.setOnCheckedChangeListener(checkedChangeListener);
	}
	
	/**The Adapter of this Activity.*/
	class MyPagerAdapter extends FragmentPagerAdapter {
		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = new InfoFragment();
				break;
			case 1:
				fragment = new ClockFragment();
				break;
			case 2:
				fragment = new MoonFragment();
				break;
			case 3:
				fragment = new SoundFragment();
			default:
				break;
			}
			return fragment;
		}
		@Override
		public int getCount() {
			// This count must match the four positions handled in getItem.
			return 4;
		}
	}
}

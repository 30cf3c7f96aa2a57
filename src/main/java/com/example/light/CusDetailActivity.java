/*
 * Shows the detail screen for the plan held in MainActivity.curEditPlan. A four-page ViewPager
 * holds the setting, clock, moon and sound fragments, and only the radio group can change the
 * page. The delete button is enabled only for a plan with a non-zero id. Deleting asks for
 * confirmation, removes the plan through PlanService, resets the shared plan's id to 0 and closes
 * the screen. Look resources come from MyStyle after initStyle(1) runs.
 */
package com.example.light;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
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

import com.example.light.db.PlanService;
import com.example.light.fragment.ClockFragment;
import com.example.light.fragment.MoonFragment;
import com.example.light.fragment.SettingFragment;
import com.example.light.fragment.SoundFragment;
import com.example.light.util.MyStyle;
import com.example.light.view.YesNoDialog;
import com.bradevik.kangaroolight.R;

/**
 *定制详情页 
 */
public class CusDetailActivity extends FragmentActivity
{
	private static final String TAG = CusDetailActivity.class.getSimpleName();
	private View parent;
	private ViewPager viewPager;	
	private RadioGroup radioGroup;
	private RadioButton rbSetting;
	private RadioButton rbClock;
	private RadioButton rbMoon;
	private RadioButton rbSound;
	private ImageView ivBack;
	private Button btnDelete;
	private PlanService planService;
	private MyPagerAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_detail);
		// This runs before any MyStyle resource field is read in the lines below.
		MyStyle.initStyle(1);
		
		planService = new PlanService(this);
		parent = findViewById(R.id.parent);
		ivBack = (ImageView) findViewById(R.id.iv_back);
		viewPager = (ViewPager) findViewById(R.id.pager);
		radioGroup = (RadioGroup) findViewById(R.id.rg_option);
		rbSetting = (RadioButton) findViewById(R.id.rb_setting);
		rbClock = (RadioButton) findViewById(R.id.rb_clock);
		rbMoon = (RadioButton) findViewById(R.id.rb_moon);
		rbSound = (RadioButton) findViewById(R.id.rb_sound);
		btnDelete = (Button) findViewById(R.id.btn_del);
		
		parent.setBackgroundResource(R.drawable.white);
		ivBack.setImageResource(MyStyle.backRes);
		rbSetting.setBackgroundResource(MyStyle.rbSettingRes);
		rbClock.setBackgroundResource(MyStyle.rbClockRes);
		rbMoon.setBackgroundResource(MyStyle.rbMoonRes);
		rbSound.setBackgroundResource(MyStyle.rbSoundRes);
		btnDelete.setBackgroundResource(MyStyle.btnDeleteRes);
		
		rbSetting.setEnabled(true);
		btnDelete.setEnabled(true);
		// The settings button is checked before the listener is attached further down, so this
		// does not call setCurrentItem. The pager already starts at page 0, so the two agree.
		rbSetting.setChecked(true);
		if(MainActivity.curEditPlan != null){
			if(MainActivity.curEditPlan.id == 0){
				btnDelete.setEnabled(false);
			}else{
				btnDelete.setEnabled(true);
			}
		}else{
			btnDelete.setEnabled(false);
		}
		
		adapter = new MyPagerAdapter(getFragmentManager());
		viewPager.setAdapter(adapter);
		//禁止滑动切换页面
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch is consumed, so the pages change only through checkedChangeListener.
				return true;
			}
		});
		ivBack.setOnClickListener(clickListener);
		btnDelete.setOnClickListener(clickListener);
		radioGroup.setOnCheckedChangeListener(checkedChangeListener);
	}
	
	/**
	 * One listener serves both views and tells them apart by reference.
	 */
	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v == ivBack){
				finish();
			}else if(v == btnDelete){
				final YesNoDialog dialog = new YesNoDialog(CusDetailActivity.this);
				dialog.setInfo(R.string.del_plan, R.string.del_msg);
				dialog.setBtnLabel(R.string.confirm, R.string.cancel);
				dialog.setOnYesBtnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// The delete uses the id before it is reset, so these two lines must stay
						// in this order. Reopening with the same plan object then finds id 0 and
						// disables delete.
						planService.delPlan(MainActivity.curEditPlan.id);
						MainActivity.curEditPlan.id = 0;//0代表置空
						finish();
					}
				});
				dialog.show();
			}
		}	
	};
	
	/**
	 * Each radio id maps to the page index whose fragment getItem builds, from 0 for settings to 3
	 * for sound.
	 */
	private final RadioGroup.OnCheckedChangeListener checkedChangeListener =  new RadioGroup.OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if(checkedId == R.id.rb_setting){
				viewPager.setCurrentItem(0);
			}else if(checkedId == R.id.rb_clock){
				viewPager.setCurrentItem(1);
			}else if(checkedId == R.id.rb_moon){
				viewPager.setCurrentItem(2);
			}else if(checkedId == R.id.rb_sound){
				viewPager.setCurrentItem(3);
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds the fragment for each position 0 to 3. Any other position yields null.
	 */
	class MyPagerAdapter extends FragmentPagerAdapter{
		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch(position){
				case 0:
					fragment = new SettingFragment();
					break;
				case 1:
					fragment = new ClockFragment();
					break;
				case 2:
					fragment = new MoonFragment();
					break;
				case 3:
					fragment = new SoundFragment();
					break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// This count must match the four cases in getItem and the four radio mappings.
			return 4;
		}
	}
}

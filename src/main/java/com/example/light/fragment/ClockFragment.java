/*
 * Lets the user pick a wake-up time and a repeat day for the plan held in
 * MainActivity.curEditPlan, which must be set before this screen is created. onCreateView fills
 * three wheels with two-digit hours, two-digit minutes and day labels, and positions them from the
 * plan's stored clock fields. Pressing save writes the chosen values back to that shared plan and
 * to the database through PlanService. It then schedules or cancels the plan's alarm with
 * AlarmManager, which sends AlarmTest a broadcast carrying the plan.
 */
package com.example.light.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.light.AlarmTest;
import com.example.light.MainActivity;
import com.example.light.db.PlanService;
import com.example.light.util.MyStyle;
import com.example.light.view.ArrayWheelAdapter;
import com.example.light.view.WheelView;
import com.bradevik.kangaroolight.R;

import java.util.Arrays;
import java.util.Calendar;

public class ClockFragment extends Fragment {

	private final String TAG = getClass().getSimpleName();
	
	private View line1,line2,line3,line4;
	private TextView tvTitle,tvLabelTime,tvLabelRepeat;
	private ImageView ivIcon;
	private WheelView wvHour,wvMinute,wvWeek;
	
	private Button btnSave;
	private CheckBox cbSwitch;
	
	private Activity activity;
	private AlarmManager am;
	private PlanService planService;
	private ArrayWheelAdapter<String> hourAdapter;
	private ArrayWheelAdapter<String> minuteAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_clock, null);
		
		activity = getActivity();
		planService = new PlanService(activity);
		am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);

		line1 = view.findViewById(R.id.line1);
		line2 = view.findViewById(R.id.line2);
		line3 = view.findViewById(R.id.line3);
		line4 = view.findViewById(R.id.line4);
		tvTitle = (TextView)view.findViewById(R.id.tv_title);
		tvLabelTime = (TextView)view.findViewById(R.id.tv_label_time);
		tvLabelRepeat = (TextView)view.findViewById(R.id.tv_label_repeat);
		ivIcon = (ImageView)view.findViewById(R.id.iv_clock_icon);
		wvHour = (WheelView)view.findViewById(R.id.wv_hour);
		wvMinute = (WheelView)view.findViewById(R.id.wv_minute);
		wvWeek = (WheelView)view.findViewById(R.id.wv_week);
		btnSave = (Button)view.findViewById(R.id.btn_save);

		cbSwitch = (CheckBox)view.findViewById(R.id.cb_switch);

		
		line1.setBackgroundColor(MyStyle.lineColor);
		line2.setBackgroundColor(MyStyle.lineColor);
		line3.setBackgroundColor(MyStyle.lineColor);
		line4.setBackgroundColor(MyStyle.lineColor);
		tvTitle.setTextColor(MyStyle.textColor);
		tvLabelTime.setTextColor(MyStyle.textColor);
		tvLabelRepeat.setTextColor(MyStyle.textColor);
		ivIcon.setImageResource(MyStyle.clockIcon);
		wvHour.setItemColor(MyStyle.wvItemColor);
		wvHour.setValueColor(MyStyle.textColor);
		wvMinute.setItemColor(MyStyle.wvItemColor);
		wvMinute.setValueColor(MyStyle.textColor);
		wvWeek.setItemColor(MyStyle.wvItemColor);
		wvWeek.setValueColor(MyStyle.textColor);
		
		btnSave.setOnClickListener(clickListener);
		cbSwitch.setOnCheckedChangeListener(checkedChangeListener);

		//小时
		int hCount = 24;
		// Labels are zero-padded so they match the "HH" part of a stored time; hours[7] is "07".
		String[] hours = new String[hCount];
		for(int i=0;i<hCount;i++){
			hours[i] = String.format("%02d", i);
		}
		wvHour.setVisibleItems(5);
		wvHour.setCyclic(false);
		hourAdapter = new ArrayWheelAdapter<String>(hours);
		wvHour.setAdapter(hourAdapter);
		
		String clocktime = MainActivity.curEditPlan.clockTime;
		String minute = null;
		// A stored "09:05" splits into "09" and "05", and each part is looked up in its label
		// array. If a value is not found, that wheel's current item is not set here. With no
		// stored time the wheels open at 07:30.
		if(!TextUtils.isEmpty(clocktime)){
			String[] ct = clocktime.split(":");
			String hour = ct[0];
			minute = ct[1];

			int idx = Arrays.asList(hours).indexOf(hour);
			if(idx!=-1){
				wvHour.setCurrentItem(idx);
			}
		} else {
			wvHour.setCurrentItem(7);
		}
		
		//分钟
		int mCount = 60;
		String[] minutes = new String[mCount];
		for(int i=0;i<mCount;i++){
			minutes[i] = String.format("%02d", i);
		}
		wvMinute.setVisibleItems(5);
		wvMinute.setCyclic(false);
		minuteAdapter = new ArrayWheelAdapter<String>(minutes);

		wvMinute.setAdapter(minuteAdapter);
		if(minute!=null){
			int idx = Arrays.asList(minutes).indexOf(minute);
			if(idx!=-1){
				wvMinute.setCurrentItem(idx);
			}
		} else {
			wvMinute.setCurrentItem(30);
		}

		// 星期
		String[] weeks = new String[] {getString(R.string.not_lop), getString(R.string.mond),
				getString(R.string.tues), getString(R.string.wed), getString(R.string.thur), getString(R.string.fri),
				getString(R.string.sat), getString(R.string.sund) };
		wvWeek.setVisibleItems(5);
		wvWeek.setCyclic(false);
		wvWeek.setAdapter(new ArrayWheelAdapter<String>(weeks));
		
		// The wheel index equals clockType: item 0 is the non-repeating label and items 1 to 7 run
		// Monday to Sunday.
		wvWeek.setCurrentItem(MainActivity.curEditPlan.clockType);

		cbSwitch.setChecked(MainActivity.curEditPlan.clockEnable);

		return view;
	}



	/**
	 * Does nothing on toggle. The switch's state is read only when save is pressed, so toggling
	 * alone neither saves nor changes alarms.
	 */
	private CompoundButton.OnCheckedChangeListener checkedChangeListener=new CompoundButton.OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
		}
	};
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String hour = hourAdapter.getItem(wvHour.getCurrentItem());
			String minute = minuteAdapter.getItem(wvMinute.getCurrentItem());
			// Both parts come from the zero-padded labels, so clocktime has the five-character
			// "HH:MM" shape that the char(5) column holds.
			String clocktime = hour+":"+minute;
			int clocktype = wvWeek.getCurrentItem();
			MainActivity.curEditPlan.clockTime = clocktime;
			MainActivity.curEditPlan.clockType = clocktype;

			MainActivity.curEditPlan.clockEnable = cbSwitch.isChecked();
			planService.editPlanClock(MainActivity.curEditPlan.id, clocktime, clocktype, cbSwitch.isChecked());
			//下面是闹钟
			Intent intent = new Intent(activity, AlarmTest.class);
			intent.putExtra("type", "clock");
			intent.putExtra("plan", MainActivity.curEditPlan);
			// Extras are not part of PendingIntent identity, so the request code tells the plans
			// apart: even for each plan's clock, odd for its sleep time in MoonFragment.
			// FLAG_CANCEL_CURRENT replaces the plan's own one so the alarm carries the current plan.
			PendingIntent sender = PendingIntent.getBroadcast(activity, MainActivity.curEditPlan.id*2, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			if(cbSwitch.isChecked()){
				Calendar calendar = Calendar.getInstance();
				// A non-repeating alarm fires once at the chosen time today, or one day later if
				// that moment has already passed. At 08:00 with 07:30 chosen, 07:30 today is
				// earlier than now, so the alarm is set for 07:30 tomorrow.
				if(clocktype==0){
					calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(hour));
					calendar.set(Calendar.MINUTE, Integer.valueOf(minute));
					calendar.set(Calendar.SECOND,0);
					long time = calendar.getTimeInMillis();
					if(time<System.currentTimeMillis()){ //表示设置的时间已经过去,因此从第二天开始执行
						time+=AlarmManager.INTERVAL_DAY;
					}
					am.set(AlarmManager.RTC_WAKEUP, time, sender);
				} else {
					// Calendar numbers Sunday as 1 and Monday as 2, so clockType 1 to 6 (Monday to
					// Saturday) map to clockType+1 and 7 (Sunday) maps to 1. For example,
					// Wednesday, type 3, becomes DAY_OF_WEEK 4. Setting the day moves the date
					// within the calendar's current week.
					if(clocktype==7){
						calendar.set(Calendar.DAY_OF_WEEK, 1);	
					} else {
						calendar.set(Calendar.DAY_OF_WEEK, clocktype+1);
					}
					calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(hour));
					calendar.set(Calendar.MINUTE, Integer.valueOf(minute));
					calendar.set(Calendar.SECOND,0);
					long time = calendar.getTimeInMillis();
					// After the first firing, the alarm repeats every seven days.
					long intervalMillis = AlarmManager.INTERVAL_DAY*7;
					// 设置的时间已经过去,从下一周开始执行
					if(time<System.currentTimeMillis()){
						time+=intervalMillis;
					}
					am.setRepeating(AlarmManager.RTC_WAKEUP, time, intervalMillis, sender);
				}
			} else {
				// cancel matches by intent identity, not extras, so it removes whatever alarm was
				// set from this screen for this plan.
				am.cancel(sender);
			}
			// The confirmation shows after every save, whether the alarm was set or cancelled.
			Toast.makeText(getActivity(), R.string.save_success, Toast.LENGTH_SHORT).show();
		}
	};

}

/*
 * Lets the user choose a sleep time on two wheels, hour then minute, and switch it on or off for
 * the plan being edited, which lives in the shared MainActivity.curEditPlan. onCreateView builds
 * the wheels and sets them from the plan's stored "HH:mm" close time, or from 07:30 when none is
 * stored. The save click reads the wheels back through the same adapters and writes the time and
 * switch state to the shared plan and to PlanService. It then sets or cancels a one-shot
 * RTC_WAKEUP broadcast to AlarmTest tagged "sleep". onCreateView must run before any click, since
 * the listener uses the views, adapters and AlarmManager it assigns.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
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

public class MoonFragment extends Fragment {
	
	private final String TAG = this.getClass().getSimpleName();
	private Activity activity;
	private PlanService planService;
	private AlarmManager am;
	private View line1,line2,line3;
	private TextView tvTitle,tvLabelTime;
	private ImageView ivIcon;
	private WheelView wvHour,wvMinute;
	private Button btnSave;
	private CheckBox cbSwitch;
	/**
	 * Kept as fields so the save click can turn each wheel's selected index back into its "HH" or
	 * "mm" text.
	 */
	private ArrayWheelAdapter<String> hourAdapter,minuteAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_moon, null);
		activity = getActivity();
		planService = new PlanService(activity);
		// Obtained once here and used only by the save click to set or cancel the sleep alarm.
		am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		
		line1 = view.findViewById(R.id.line1);
		line2 = view.findViewById(R.id.line2);
		line3 = view.findViewById(R.id.line3);
		tvTitle = (TextView) view.findViewById(R.id.tv_title);
		tvLabelTime = (TextView) view.findViewById(R.id.tv_label_time);
		ivIcon = (ImageView) view.findViewById(R.id.iv_moon_icon);
		wvHour = (WheelView) view.findViewById(R.id.wv_hour);
		wvMinute = (WheelView) view.findViewById(R.id.wv_minute);
		btnSave = (Button) view.findViewById(R.id.btn_save);
		cbSwitch = (CheckBox) view.findViewById(R.id.cb_switch);
		
		//应用样式
		line1.setBackgroundColor(MyStyle.lineColor);
		line2.setBackgroundColor(MyStyle.lineColor);
		line3.setBackgroundColor(MyStyle.lineColor);
		tvTitle.setTextColor(MyStyle.textColor);
		tvLabelTime.setTextColor(MyStyle.textColor);
		ivIcon.setImageResource(MyStyle.moonIcon);
		wvHour.setItemColor(MyStyle.wvItemColor);
		wvHour.setValueColor(MyStyle.textColor);
		wvMinute.setItemColor(MyStyle.wvItemColor);
		wvMinute.setValueColor(MyStyle.textColor);
		
		//注册事件
		btnSave.setOnClickListener(clickListener);
		cbSwitch.setOnCheckedChangeListener(checkedChangeListener);
		
		//外层滚轮(小时)
		int hCount = 24;
		// Index equals hour, and "%02d" pads each label, so "00".."23" match the stored "HH" text
		// exactly.
		String[] hours = new String[hCount];
		for(int i = 0;i < hCount;i ++) {
			hours[i] = String.format("%02d", i);
		}
		wvHour.setVisibleItems(5);
		wvHour.setCyclic(false);
		hourAdapter = new ArrayWheelAdapter<String>(hours);
		wvHour.setAdapter(hourAdapter);
		//显示当前方案州定的关闭时间
		String closetime = MainActivity.curEditPlan.closeTime;
		// Stays null when no close time is stored, which sends the minute wheel to its default
		// branch below.
		String minute = null;
		if(!TextUtils.isEmpty(closetime)) {
			// closeTime must contain a colon, as the save click writes it, because ct[1] is read
			// without a length check.
			String[] ct = closetime.split(":");
			String hour = ct[0];
			minute = ct[1];
			// String lookup: "07" from "07:30" gives index 7; an unpadded or unknown value gives
			// -1 and the wheel is left where it was.
			int idx = Arrays.asList(hours).indexOf(hour);
			if(idx != -1) wvHour.setCurrentItem(idx);
		} else {//默认7点
			// Index 7 is the "07" label, because labels follow their indexes.
			wvHour.setCurrentItem(7);
		}
		
		//内层滚轮(分钟)
		int mCount = 60;
		String[] minutes = new String[mCount];
		for(int i = 0;i < mCount;i ++) {
			minutes[i] = String.format("%02d", i);
		}
		wvMinute.setVisibleItems(5);
        wvMinute.setCyclic(false);
		minuteAdapter = new ArrayWheelAdapter<String>(minutes);
		wvMinute.setAdapter(minuteAdapter);
		//显示当前方案州定的关闭时间
		if(minute != null) {
			int idx = Arrays.asList(minutes).indexOf(minute);
			if(idx != -1) wvMinute.setCurrentItem(idx);
		} else {//默认时间30分
			// Index 30 is "30", giving a default of 07:30 when no time is stored.
			wvMinute.setCurrentItem(30);
		}
		
		//是否开启睡眠时刻
		cbSwitch.setChecked(MainActivity.curEditPlan.closeEnable);
		
		return view;
	}
	
	private OnCheckedChangeListener checkedChangeListener = new OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		}
	};
	
	private OnClickListener clickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String hour = hourAdapter.getItem(wvHour.getCurrentItem());
			String minute = minuteAdapter.getItem(wvMinute.getCurrentItem());
			// For example, hour index 22 and minute index 5 give "22:05", the same format the
			// loader above splits on ":".
			String closetime = hour+":"+minute;
			
			MainActivity.curEditPlan.closeTime = closetime;
			MainActivity.curEditPlan.closeEnable = cbSwitch.isChecked();
			// The time and switch are stored in two places: the shared in-memory plan above and
			// the database row keyed by the plan's id.
			planService.editPlanCloseTime(MainActivity.curEditPlan.id, closetime, cbSwitch.isChecked());
			
			Intent intent = new Intent(activity, AlarmTest.class);
			intent.putExtra("type", "sleep");
			intent.putExtra("plan", MainActivity.curEditPlan);
			// AlarmManager matches alarms by target class and request code, not by extras, so this
			// new PendingIntent can still cancel one set earlier for this plan; the odd code keeps
			// it apart from the plan's clock. FLAG_CANCEL_CURRENT makes the delivered intent carry
			// the plan as it is saved now.
			PendingIntent sender = PendingIntent.getBroadcast(activity, MainActivity.curEditPlan.id*2+1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			if(cbSwitch.isChecked()) {//开启睡眠时刻
				// Starts from the current moment and replaces hour, minute and second, so the
				// result is the chosen time today; milliseconds stay as they are now.
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(hour));
				calendar.set(Calendar.MINUTE, Integer.valueOf(minute));
				calendar.set(Calendar.SECOND, 0);
	            long time = calendar.getTimeInMillis();
	            // A time already passed today moves to the same time tomorrow. For example, saving
	            // 22:05 at 23:10 gives 22:05 on the next day.
	            if(time < System.currentTimeMillis()) {
	            	time += AlarmManager.INTERVAL_DAY;
	            }
	            // One-shot alarm; nothing in this class sets it again after it fires.
	            am.set(AlarmManager.RTC_WAKEUP, time, sender);
			} else {//关闭睡眠时刻
				// Clears any pending sleep alarm for this plan, matched through the request code
				// and target of the intent built above.
				am.cancel(sender);
			}
			
			Toast.makeText(getActivity(), R.string.save_success, Toast.LENGTH_SHORT).show();
		}
	};
}

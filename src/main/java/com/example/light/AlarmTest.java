/*
 * Turns a timed broadcast into a light command. The "type" extra picks the action and the "plan"
 * extra picks the plan. For "clock" or "sleep" it starts BleService with the matching open or
 * close action and sends an app broadcast carrying the plan id. It then records the plan in the
 * "config" preferences as the one in use, or removes that record.
 */
package com.example.light;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.example.light.ble.BleService;
import com.example.light.domain.Plan;
import com.example.light.util.LogUtil;

public class AlarmTest extends BroadcastReceiver {
	private String TAG = AlarmTest.class.getSimpleName();
	private String actionType;//"clock" 开灯, "sleep" 关灯
	private Plan p;
	private SharedPreferences mSetting;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		actionType = intent.getStringExtra("type");
		p = intent.getParcelableExtra("plan");
		
		LogUtil.showMsg(TAG + " onReceive actionType:" + actionType+",p:"+p);
		// A missing or empty type ends here, so no service starts and the preferences stay
		// untouched.
		if(!TextUtils.isEmpty(actionType)){
			mSetting = context.getSharedPreferences("config", Context.MODE_PRIVATE);
			
			//操作蓝牙
			if("clock".equals(actionType)){
				sendCommand(context, BleService.ACTION_OPEN_LIGHT, p);
				Intent i = new Intent("com.example.light.OPEN_LIGHT");
				i.putExtra("planId", p.id);
				context.sendBroadcast(i);
				// commit() writes at once, so "curUsedPlanId" is stored before onReceive returns.
				mSetting.edit().putInt("curUsedPlanId", p.id).commit();
			}else if("sleep".equals(actionType)){
				sendCommand(context, BleService.ACTION_CLOSE_LIGHT, p);
				Intent i = new Intent("com.example.light.CLOSE_LIGHT");
				i.putExtra("planId", p.id);
				context.sendBroadcast(i);
				// The key is removed rather than overwritten, so readers of "curUsedPlanId" see no
				// plan in use after a close.
				mSetting.edit().remove("curUsedPlanId").commit();
			}
		}
	}
	
	/**
	 * 发送命令
	 * @param actionType 命令类型 BleService.ACTION_OPEN_LIGHT 开灯; BleService.ACTION_CLOSE_LIGHT 关灯
	 * @param p 所用方案
	 */
	private void sendCommand(Context context, int actionType, Plan p){
		// The int action and the plan travel as extras on an explicit intent, so BleService alone
		// receives them.
		Intent intent = new Intent(context, BleService.class);
		intent.putExtra("actionType", actionType);
		intent.putExtra("plan", p);
		context.startService(intent);
	}
	
}

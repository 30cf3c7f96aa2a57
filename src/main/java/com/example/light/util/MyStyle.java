/*
 * Holds the resource ids and packed colour ints for two visual themes, system and custom, in
 * static fields shared across the app. initStyle picks the theme and writes every non-final field.
 * Screens such as SoundFragment read these fields afterwards, so the call has to come before their
 * views are styled.
 */
package com.example.light.util;

import com.bradevik.kangaroolight.R;

public class MyStyle {
	/**
	 * Theme selectors accepted by initStyle.
	 */
	public static final int ITEM_TYPE_SYS=0;
	public static final int ITEM_TYPE_CUS=1;

	//通用
	public static int lineColor;
	public static int textColor;
	
	//系统闹钟和用户自定义的颜色不同
	public static int rbSettingRes;
	public static int rbClockRes;
	public static int rbMoonRes;
	public static int rbSoundRes;
	
	public static int backRes;
	
	//闹钟列表
	public static int btnDeleteRes;
	
	//转盘控件
	public static int wvItemColor;
	
	//系统闹钟和用户自定义闹钟图标不同
	public static int clockIcon;
	public static int moonIcon;
	public static int soundIcon;
	
	//系统闹钟和用户自定义闹钟背景不同
	public static int soundBg;
	
	//系统闹钟和用户自定义闹钟旋转点不同
	public static int soundHandlerRes;
	
	/**
	 * Both branches assign the same set of fields, so switching themes replaces every value. Any
	 * itemType other than the two constants changes nothing, leaving the previous theme's values,
	 * or 0 if no theme was ever chosen.
	 */
	public static void initStyle(int itemType){
		if(itemType==MyStyle.ITEM_TYPE_SYS){
			backRes=R.drawable.back;
			textColor=0xffffffff;
			lineColor=0xffffffff;
			rbSettingRes=R.drawable.rb_setting_sys;
			rbClockRes=R.drawable.rb_clock_sys;
			rbMoonRes=R.drawable.rb_moon_sys;
			rbSoundRes=R.drawable.rb_sound_sys;
			
			btnDeleteRes=R.drawable.btn_del_sys;
			
			wvItemColor=0xb2ffffff;
			
			clockIcon=R.drawable.alarm_button;
			moonIcon=R.drawable.sleep_button;
			soundIcon=R.drawable.sound_button;
			
			soundBg=R.drawable.set_sensitivity_bar_sys;
			soundHandlerRes=R.drawable.sensitivity_regulator;
		}else if(itemType==MyStyle.ITEM_TYPE_CUS){
			backRes=R.drawable.back_grey;
			textColor=0xff808285;
			lineColor=0xff808285;
			rbSettingRes=R.drawable.rb_setting_cus;
			rbClockRes=R.drawable.rb_clock_cus;
			rbMoonRes=R.drawable.rb_moon_cus;
			rbSoundRes=R.drawable.rb_sound_cus;
			
			btnDeleteRes=R.drawable.btn_del_cus;
			
			wvItemColor=0xffb1b2b3;
			
			clockIcon=R.drawable.alarm_button_grey;
			moonIcon=R.drawable.sleep_button_grey;
			soundIcon=R.drawable.sound_button_grey;
			
			soundBg=R.drawable.set_sensitivity_bar_cus;
			soundHandlerRes=R.drawable.sensitivity_regulator_grey;
		}
		
	}
}

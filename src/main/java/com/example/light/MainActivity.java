/*
 * Shows lighting plans as a grid of two-cell rows and lets the user pick one to switch the light
 * on or off. onCreate loads the built-in plans from PlanService, seeding five if storage has none,
 * and the user's own plans. It then builds three fixed rows for the built-in plans plus a new-plan
 * cell, followed by one row for every two custom plans. Taps send commands to BleService through
 * startService, while received broadcasts change which plan is marked active and redraw the grid.
 * The static curEditPlan hands the plan being edited to the detail screens and back, and onResume
 * reads it to add, drop or redraw that plan.
 */
package com.example.light;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.light.ble.BleService;
import com.example.light.db.PlanService;
import com.example.light.domain.Plan;
import com.example.light.util.ActivityUtil;
import com.example.light.util.ImageUtil;
import com.example.light.util.LogUtil;
import com.bradevik.kangaroolight.R;

import java.util.ArrayList;

/**
 * 主界面
 * 
 */
public class MainActivity extends Activity {
	private static final String TAG = MainActivity.class.getSimpleName();
	private LinearLayout listLayout;
	private LayoutInflater inflater;
	private PlanService planService;
	private SharedPreferences mSetting;

	/**
	 * The grid code reads five built-in plans from this list, and every combined list puts
	 * built-in plans first, so custom plans start at combined index 5.
	 */
	private ArrayList<Plan> sysList = new ArrayList<Plan>();
	private ArrayList<Plan> cusList = new ArrayList<Plan>();
	/**
	 * Plan id saved under "curUsedPlanId" in preferences, where -1 means none; it is only read in
	 * onCreate and written in onDestroy, while curUsedPlan holds the live selection.
	 */
	private int curUsedPlanId;
	/**
	 * The selected plan, compared by reference in initItemView to draw the highlight; it is null
	 * when the light is off.
	 */
	private Plan curUsedPlan;
	private int gridItemHeight;

	/**
	 * Broadcast actions handled by lightReceiver; the open actions carry a "planId" int extra.
	 */
	public static final String ACTION_OPEN_LIGHT = "com.example.light.OPEN_LIGHT";
	public static final String ACTION_CLOSE_LIGHT = "com.example.light.CLOSE_LIGHT";
	public static final String ACTION_SOUND_OPEN = "com.example.light.SOUND_OPEN";
	public static final String ACTION_SOUND_CLOSE = "com.example.light.SOUND_CLOSE";
	private BroadcastReceiver lightReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			ArrayList<Plan> tmp = new ArrayList<Plan>();
			tmp.addAll(sysList);
			tmp.addAll(cusList);
			// A missing extra gives 0; if no plan has the id, curUsedPlan keeps its previous value
			// but the grid is still redrawn.
			int planId = intent.getIntExtra("planId", 0);
			if (ACTION_SOUND_OPEN.equals(action)) {
				for (Plan p : tmp) {
					if (p.id == planId) {
						curUsedPlan = p;
						break;
					}
				}
				refreshAllView(tmp);
			} else if (ACTION_SOUND_CLOSE.equals(action)) {
				curUsedPlan = null;
				refreshAllView(tmp);
			} else if (ACTION_OPEN_LIGHT.equals(action)) {
				for (Plan p : tmp) {
					if (p.id == planId) {
						curUsedPlan = p;
						break;
					}
				}
				refreshAllView(tmp);
			} else if (ACTION_CLOSE_LIGHT.equals(action)) {
				curUsedPlan = null;
				refreshAllView(tmp);
			}
		}

	};
	private IntentFilter filter;

	/**
	 * Static handoff of the plan being edited between this screen and the detail screens; onResume
	 * reconciles whatever it holds on return.
	 */
	public static Plan curEditPlan;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		planService = new PlanService(this);
		inflater = getLayoutInflater();
		mSetting = getSharedPreferences("config",
				Context.MODE_PRIVATE);

		filter = new IntentFilter(ACTION_OPEN_LIGHT);
		filter.addAction(ACTION_CLOSE_LIGHT);
		filter.addAction(ACTION_SOUND_OPEN);
		filter.addAction(ACTION_SOUND_CLOSE);
		// Registered here and unregistered in onDestroy, so the receiver stays active for the
		// whole activity lifetime, not only while the screen is visible.
		registerReceiver(lightReceiver, filter);

		listLayout = (LinearLayout) findViewById(R.id.list);
		int screenHeight = getResources().getDisplayMetrics().heightPixels;
		int statusHeight = ActivityUtil.getStatusHeight(this);
		int bottomHeight = getResources().getDimensionPixelSize(
				R.dimen.main_bottom_height);
		// For example, a 1920 px screen minus a 75 px status bar and a 240 px bottom bar gives
		// 1605, so each row is 535 px tall and three rows fill that area.
		int gridHeight = screenHeight - statusHeight - bottomHeight;
		gridItemHeight = gridHeight / 3;

		curUsedPlanId = mSetting.getInt("curUsedPlanId", -1);
		sysList = planService.getSysPlans();
		// With no stored built-in plans, five are seeded with ids 1 to 5 and saved, so later
		// launches read them back instead.
		if (sysList.size() == 0) {
			for (int i = 0; i < 5; i++) {
				Plan p = new Plan();
				p.id = i + 1;
				if (i == 0) {
					// Names starting with sys_p are string resource names that initItemView looks
					// up, and sys_ images map to home_ drawables.
					p.name = "sys_p1_name";
					p.img = "sys_glorious";
					p.glow = 60;
					p.pulse = 1;
				} else if (i == 1) {
					p.name = "sys_p2_name";
					p.img = "sys_foggy";
					p.glow = 20;
					p.pulse = 8;
				} else if (i == 2) {
					p.name = "sys_p3_name";
					p.img = "sys_energizing";
					p.glow = 90;
					p.pulse = 8;
				} else if (i == 3) {
					p.name = "sys_p4_name";
					p.img = "sys_napping";
					p.glow = 20;
					p.pulse = 4;
				} else if (i == 4) {
					p.name = "sys_p5_name";
					p.img = "sys_glow";
					p.glow = 5;
					p.pulse = 8;
				}
				sysList.add(p);
			}
			planService.addPlans(sysList);
		}
		cusList = planService.getCusPlans();
		ArrayList<Plan> tmp = new ArrayList<Plan>();
		tmp.addAll(sysList);
		tmp.addAll(cusList);
		// The saved id is matched against both lists; no match, including -1, leaves curUsedPlan
		// null.
		for (Plan p : tmp) {
			if (p.id == curUsedPlanId) {
				curUsedPlan = p;
				break;
			}
		}

		// initSysList must run first, because initCusList keeps the first three rows and rebuilds
		// everything after them.
		initSysList();
		initCusList();

		if (!ActivityUtil.isServiceRunning(this, BleService.class.getName())) {
			LogUtil.showMsg(TAG + " oncreate service not run-------");
			Intent service = new Intent(this, BleService.class);
			startService(service);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// curEditPlan is set by a cell tap, the add button or the new-plan cell before a detail
		// screen opens, so here it names the plan to reconcile.
		if (curEditPlan != null) {
			if (curEditPlan.id == 0) {// 说明从取消编辑场景进主界面
				cusList.remove(curEditPlan);
				initCusList();
				curEditPlan = null;
			} else {// 从编辑界面进入主界面
				ArrayList<Plan> tmp = new ArrayList<Plan>();
				tmp.addAll(sysList);
				tmp.addAll(cusList);
				// Not found in either list means a plan new to this screen, so a clone goes into
				// cusList and the custom rows are rebuilt.
				if (tmp.indexOf(curEditPlan) == -1) {// 创建新计划场景
					Plan plan = curEditPlan.clone();
					cusList.add(plan);
					initCusList();
					curEditPlan = null;
				} else {
					// Combined index becomes grid position by skipping the new-plan cell at 5:
					// index 4 stays 4, index 5 becomes 6.
					int position = tmp.indexOf(curEditPlan);
					if (position > 4) {
						position++;
					}
					refreshItemView(position, curEditPlan);
				}
			}
		}
	}

	/**
	 * Each command is a startService intent carrying "actionType" and the plan, delivered to
	 * BleService's onStartCommand.
	 */
	public void sendCommand(int actionType, Plan p) {
		Intent command = new Intent(MainActivity.this, BleService.class);
		command.putExtra("actionType", actionType);
		command.putExtra("plan", p);
		MainActivity.this.startService(command);
	}

	private void initSysList() {
		// 前三行显示五个系统场景，位置5为新建菜单，其后为用户自定义场景
		for (int i = 0; i < 3; i++) {
			// Row i holds positions i*2 and i*2+1: rows 0 and 1 take built-in plans 0 to 3, and
			// row 2 takes plan 4 beside the new-plan menu at position 5.
			final int position = i * 2;
			View convertView;
			if (i == 2) {
				convertView = inflater.inflate(R.layout.list_light_menu1, null);
				View planView = convertView.findViewById(R.id.light1);
				View menuView = convertView.findViewById(R.id.menu);
				final int pos2 = position + 1;
				planView.setOnClickListener(new OnItemClickListener(position));
				menuView.setOnClickListener(new OnItemClickListener(pos2));
				ViewHolder holder = getHolder1(convertView);
				Plan p1 = sysList.get(position);
				initItemView(planView, position, holder, p1);
			} else {
				convertView = inflater.inflate(R.layout.list_light_item1, null);
				View plan1View = convertView.findViewById(R.id.light1);
				View plan2View = convertView.findViewById(R.id.light2);
				plan1View.setOnClickListener(new OnItemClickListener(position));
				ViewHolder holder1 = getHolder1(convertView);
				Plan p1 = sysList.get(position);
				initItemView(plan1View, position, holder1, p1);

				final int tmp = position + 1;
				if (tmp <= sysList.size() - 1) {
					plan2View.setVisibility(View.VISIBLE);
					plan2View
							.setOnClickListener(new OnItemClickListener(tmp));
					ViewHolder holder2 = getHolder2(convertView);
					Plan p2 = sysList.get(tmp);
					initItemView(plan2View, tmp, holder2, p2);
				} else {
					plan2View.setVisibility(View.INVISIBLE);
				}
			}
			FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, gridItemHeight);
			convertView.setLayoutParams(param);
			listLayout.addView(convertView);
		}
	}

	private void initCusList() {
		// The loop keeps removing index 3 and re-reads the child count, so all custom rows go
		// while the three built-in rows stay; with three or fewer rows it does nothing.
		int count = listLayout.getChildCount();
		// 删除系统区域之后的所有行
		for (int i = 3; i < count; count = listLayout.getChildCount()) {
			listLayout.removeViewAt(i);
		}
		// Two custom plans per row: 3 plans give ceil(1.5) = 2 rows, the second with its right
		// cell hidden.
		int len = (int) Math.ceil(cusList.size() / 2.0);
		for (int i = 0; i < len; i++) {
			final int position = i * 2;
			View convertView = inflater.inflate(R.layout.list_light_item1, null);
			View plan1View = convertView.findViewById(R.id.light1);
			View plan2View = convertView.findViewById(R.id.light2);
			// Custom cells use list index + 6, skipping the five built-in cells and the new-plan
			// cell, so custom plan 0 is position 6.
			plan1View.setOnClickListener(new OnItemClickListener(position + 6));
			ViewHolder holder1 = getHolder1(convertView);
			Plan p1 = cusList.get(position);
			initItemView(plan1View, position + 6, holder1, p1);

			final int tmp = position + 1;
			if (tmp < cusList.size()) {
				plan2View.setVisibility(View.VISIBLE);
				plan2View.setOnClickListener(new OnItemClickListener(tmp + 6));
				ViewHolder holder2 = getHolder2(convertView);
				Plan p2 = cusList.get(tmp);
				initItemView(plan2View, tmp + 6, holder2, p2);
			} else {
				plan2View.setVisibility(View.INVISIBLE);
			}
			FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, gridItemHeight);
			convertView.setLayoutParams(param);
			listLayout.addView(convertView);
		}
	}

	private void refreshItemView(int position, Plan item) {
		View planView;
		ViewHolder holder;
		// Row is ceil((position + 1) / 2) - 1 and odd positions go right: position 7 gives row 3
		// right, position 3 gives row 1 right, position 6 gives row 3 left.
		View convertView = listLayout.getChildAt((int) (Math
				.ceil((position + 1) / 2.0) - 1));
		if ((position + 1) % 2 == 0) {
			planView = convertView.findViewById(R.id.light2);
			holder = getHolder2(convertView);
		} else {
			planView = convertView.findViewById(R.id.light1);
			holder = getHolder1(convertView);
		}
		initItemView(planView, position, holder, item);
	}

	/**
	 * Redraws every existing row from a combined list, built-in then custom, after the selection
	 * changes; for custom rows pos is lowered by one to skip the new-plan cell, so row 3 shows
	 * combined indexes 5 and 6.
	 */
	private void refreshAllView(ArrayList<Plan> plans) {
		int count = listLayout.getChildCount();
		for (int i = 0; i <count; i++) {
			View convertView = listLayout.getChildAt(i);
			int pos=i * 2;
			// Row 2 only redraws its left cell, built-in plan 4, because the right cell is the
			// new-plan menu.
			if (i == 2) {
				ViewHolder holder1 = getHolder1(convertView);
				View planView = convertView.findViewById(R.id.light1);
				initItemView(planView, pos, holder1,plans.get(pos));
			} else {
				ViewHolder holder1 = getHolder1(convertView);
				View plan1View = convertView.findViewById(R.id.light1);
				View plan2View = convertView.findViewById(R.id.light2);
				if(pos>5){
					pos--;
				}
				// The position passed here is only compared with 5 by the add button; it stays
				// below 5 for built-in rows and at 6 or more for custom rows.
				initItemView(plan1View, pos+1, holder1, plans.get(pos));

				int tmp = pos + 1;
				if (tmp <plans.size()) {
					plan2View.setVisibility(View.VISIBLE);
					ViewHolder holder2 = getHolder2(convertView);
					initItemView(plan2View, tmp+1, holder2, plans.get(tmp));
				} else {
					plan2View.setVisibility(View.INVISIBLE);
				}
			}
		}

	}

	/**
	 * Holders are built fresh on each call from the left-cell ids, and getHolder2 does the same
	 * for the right cell, so nothing is cached on the row view.
	 */
	private ViewHolder getHolder1(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.tvName = (TextView) convertView.findViewById(R.id.tv_name1);
		holder.tvClock = (TextView) convertView.findViewById(R.id.tv_clock1);
		holder.tvSleep = (TextView) convertView.findViewById(R.id.tv_moon1);
		holder.tvSound = (TextView) convertView.findViewById(R.id.tv_sound1);
		holder.ivAdd = (ImageView) convertView.findViewById(R.id.iv_add1);
		holder.selectedBg = convertView.findViewById(R.id.selected_bg1);
		return holder;
	}

	private ViewHolder getHolder2(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.tvName = (TextView) convertView.findViewById(R.id.tv_name2);
		holder.tvClock = (TextView) convertView.findViewById(R.id.tv_clock2);
		holder.tvSleep = (TextView) convertView.findViewById(R.id.tv_moon2);
		holder.tvSound = (TextView) convertView.findViewById(R.id.tv_sound2);
		holder.ivAdd = (ImageView) convertView.findViewById(R.id.iv_add2);
		holder.selectedBg = convertView.findViewById(R.id.selected_bg2);
		return holder;
	}

	private void initItemView(View convertView, final int position,
			ViewHolder holder, final Plan item) {
		// Built-in names are resource names resolved to localised strings; any other name is shown
		// as entered.
		if (item.name.startsWith("sys_p")) {
			int resId = getResources().getIdentifier(item.name, "string",
					getPackageName());
			holder.tvName.setText(resId);
		} else {
			holder.tvName.setText(item.name);
		}
		if (item.clockEnable) {
			holder.tvClock.setVisibility(View.VISIBLE);
			holder.tvClock.setText(item.clockTime);
		} else {
			holder.tvClock.setVisibility(View.INVISIBLE);
		}
		if (item.closeEnable) {
			holder.tvSleep.setVisibility(View.VISIBLE);
			holder.tvSleep.setText(item.closeTime);
		} else {
			holder.tvSleep.setVisibility(View.INVISIBLE);
		}
		if (item.soundEnable) {
			holder.tvSound.setVisibility(View.VISIBLE);
			// Volume tiers: up to 40 is low, 41 to 80 mid, 81 to 120 high; above 120 the label
			// keeps its previous text.
			if (item.sound <= 40) {
				holder.tvSound.setText("low");
			} else if (item.sound > 40
					&& item.sound <= 80) {
				holder.tvSound.setText("mid");
			} else if (item.sound > 80
					&& item.sound <= 120) {
				holder.tvSound.setText("high");
			}
		} else {
			holder.tvSound.setVisibility(View.INVISIBLE);
		}

		holder.ivAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Positions below 5 are built-in plans and open SysDetailActivity; the rest open
				// CusDetailActivity, with curEditPlan carrying the plan across.
				MainActivity.curEditPlan = item;
				if (position < 5) {
					Intent intent = new Intent(MainActivity.this,
							SysDetailActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(MainActivity.this,
							CusDetailActivity.class);
					startActivity(intent);
				}
			}
		});
		// The drawable is resolved once and cached on the plan in bgImg, so later redraws reuse
		// it; for example sys_foggy loads drawable home_foggy.
		if (item.img.startsWith("sys_")) {
			if (item.bgImg == null) {
				String imgname=item.img.replace("sys_", "home_");
				int resId = getResources().getIdentifier(imgname, "drawable",
						getPackageName());
				item.bgImg = getResources().getDrawable(resId);
			}
		} else {
			LogUtil.showMsg(TAG + " draw:" + (item.bgImg == null) + ",imgpath:"
					+ item.img);
			// A custom image is a file path, decoded into a bitmap on first display.
			if (item.bgImg == null) {
				item.bgImg = ImageUtil.bitmap2Drawable(BitmapFactory
						.decodeFile(item.img));
			}
		}
		// Reference equality, so the highlight follows the exact Plan object held in the lists.
		if(item==curUsedPlan){
			holder.selectedBg.setBackgroundResource(R.drawable.main_item_selected);
		}else{
			holder.selectedBg.setBackgroundResource(R.drawable.transparent);
		}
		convertView.setBackground(item.bgImg);
	}

	class ViewHolder {
		TextView tvName;
		TextView tvClock;
		TextView tvSleep;
		TextView tvSound;
		ImageView ivAdd;
		View selectedBg;
	}

	/**
	 * Click handler bound to a grid position: 5 is the new-plan menu, and other positions map to
	 * the combined list index.
	 */
	private final class OnItemClickListener implements View.OnClickListener {

		private int position;

		public OnItemClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			if (position == 5) {
				// A fresh Plan with glow 1 is handed to CusDetailActivity; onResume later uses its
				// id to decide whether to add or drop it.
				MainActivity.curEditPlan = new Plan();
				MainActivity.curEditPlan.glow=1;
				Intent intent = new Intent(MainActivity.this,
						CusDetailActivity.class);
				startActivity(intent);
			} else {
				ArrayList<Plan> tmp = new ArrayList<Plan>();
				tmp.addAll(sysList);
				tmp.addAll(cusList);
				// Positions above 5 skip the menu cell, so position 6 maps to combined index 5,
				// the first custom plan.
				int tmpPos=position>5?position-1:position;
				Plan p = tmp.get(tmpPos);
				MainActivity.curEditPlan = p;
				// Tapping the selected plan turns it off. Tapping any other plan selects it and
				// turns it on.
				if (curUsedPlan == null) {
					curUsedPlan = p;
					sendCommand(BleService.ACTION_OPEN_LIGHT, p);
				} else if (curUsedPlan == p) {
					curUsedPlan = null;
					sendCommand(BleService.ACTION_CLOSE_LIGHT, p);
				} else {
					curUsedPlan = p;
					sendCommand(BleService.ACTION_OPEN_LIGHT, p);
				}
				refreshAllView(tmp);
			}
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(lightReceiver);
		// The selection's id, or -1 for none, is saved so onCreate can restore it; commit writes
		// synchronously before the activity goes away.
		curUsedPlanId = curUsedPlan == null ? -1 : curUsedPlan.id;
		mSetting.edit().putInt("curUsedPlanId", curUsedPlanId).commit();
		// Clearing the static handoff keeps a later instance's onResume from picking up a stale
		// plan.
		curEditPlan = null;
		super.onDestroy();
	}
}

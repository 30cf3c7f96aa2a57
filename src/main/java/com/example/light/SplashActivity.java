/*
 * Shows a connecting screen that finds a Bluetooth LE device, connects to it and sends it a fixed
 * series of start-up commands before MainActivity opens. If BleHelper already reports a
 * connection, onCreate opens MainActivity at once. Otherwise it scans, or first asks the user to
 * turn Bluetooth on, and connects to each new address reported by the scan. Once connected, the
 * time and init commands are sent directly and three more are queued; the result callback sends
 * one queued command for each 5-byte reply whose last byte is zero. Tapping the screen opens
 * MainActivity only when the device is connected and the queue is empty.
 */
package com.example.light;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.light.ble.BleHelper;
import com.example.light.domain.BleDevice;
import com.example.light.util.LogUtil;
import com.bradevik.kangaroolight.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Queue;

/**The SplashActivity shows the connecting bluetooth tips.
 */
public class SplashActivity extends Activity {
	/**The main View.*/
	private View parent;
	/**The ImageView to show the explode AnimationDrawable.*/
	private ImageView ivAnim;
	/**The TextView to show connected or connecting tips.*/
	private TextView tvTips;
	/**The explode AnimationDrawable.*/
	private AnimationDrawable animDrawable;
	/**The Handler of this Activity message loop.*/
	private Handler handler = new Handler() {
		// Only loadAnim sends message 0, after a worker thread has built animDrawable; the
		// drawable is attached and started here so that view work stays on the UI thread.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				ivAnim.setBackgroundDrawable(animDrawable);
				animDrawable.start();
				break;
			default:
				break;
			}
		}
	};
	/**The clickListener of this Activity.
	 * If connected, click it will finish this Activity, then show the mainActivity.*/
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// MainActivity opens only when the device is connected and every queued command has
			// already been sent; each of those sends followed an accepted reply.
			if (bleHelper.getBleState() == BleHelper.STATE_CONNECTED) {
				if (commands.size() == 0) {
					final Intent intent = new Intent(SplashActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				} else {
					Toast.makeText(SplashActivity.this, R.string.send_cmd_fail, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(SplashActivity.this, R.string.not_connected, Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**The Queue of this Activity,will push command in offer method,and sendCmd with poll method.*/
	private Queue<byte[]> commands = new LinkedList<byte[]>();
	/**The ble helper instances.*/
	private BleHelper bleHelper;
	/**The ble scan listener,will try to connect the ble device when get the scan result.*/
	private BleHelper.BleScanListener scanListener = new BleHelper.BleScanListener() {
		// Addresses handled by this listener, so a device that the scan reports many times is
		// connected only on its first report.
		ArrayList<String> list = new ArrayList<String>();

		@Override
		public void onBleScanFinish() {}
		
		@Override
		public void onBleScan(final BleDevice device) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!list.contains(device.address)) {
						list.add(device.address);
						LogUtil.showMsg(TAG + " onBleScan name:" + device.name + " address:" + device.address);
						// commit writes at once, and each new address overwrites "address" in the
						// "config" preferences, so the address stored last is the one kept.
						mSetting.edit().putString("address", device.address).commit();
						bleHelper.connectDevice(device.address, bleStateChangedListener);
					}
				}
			});
		}
	};
	/**The call back of ResultCallback of sending data,will send the poll command if the result has 5 bytes and value[4] is 0x00.*/
	private BleHelper.ResultCallback callback = new BleHelper.ResultCallback() {
		@Override
		public void onResult(final byte[] value) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A null reply counts as length 0 and is ignored. A 5-byte reply ending in
					// 0x00 releases the next command, while a 4-byte reply, or one with a non-zero
					// value[4], releases nothing.
					int len = value == null? 0 : value.length;
					if (len != 5 || value[4] != 0x00) {
						return;
					}
					// poll removes the head of the queue, so accepted replies send alarm2, ledSet
					// and alarm3 in that order. Once the queue is empty, later replies do nothing.
					if (commands.size() > 0) {
						byte[] command = commands.poll();
						bleHelper.sendData(command);
					}
				}
			});
		}
	};
	/**The BleStateChangedListener,will send command when state is Connected.*/
	private BleHelper.BleStateChangedListener bleStateChangedListener = new BleHelper.BleStateChangedListener() {
		@Override
		public void onStateChanged(final int state) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(state == BleHelper.STATE_CONNECTED) {
						tvTips.setText(R.string.connected);
						final Calendar calendar = Calendar.getInstance();
						// The last three bytes come from the local clock; at 14:05:09 they are 14,
						// 5 and 9. Each value is below 60, so the byte cast keeps it unchanged.
						byte[] time = new byte[]{0x00,0x04,0x0c,
								(byte)(calendar.get(Calendar.HOUR_OF_DAY)),
								(byte)(calendar.get(Calendar.MINUTE)),
								(byte)(calendar.get(Calendar.SECOND))};
						byte[] init = new byte[]{0x00,0x06,0x02,
								(byte)0x5e,
								(byte)0xff,(byte)0xf0,
								(byte)0xff,(byte)0xf0,
								};
						byte[] alarm2 = new byte[]{0x00,0x03,0x05,
								0x5e,
								100
								};
						byte[] ledSet = new byte[]{0x00,0x04,0x09,
								0x07,
								0x40,
								0x00
								};
						byte[] alarm3 = new byte[]{0x00,0x03,0x05,
								0x5e,
								50
								};
						// Queued commands are sent one by one from the result callback.
						commands.offer(alarm2);
						commands.offer(ledSet);
						commands.offer(alarm3);
						bleHelper.sendData(time);
						// The time and init sends are 500 ms apart, and the sleep blocks the UI
						// thread for that whole time.
						SystemClock.sleep(500);
						bleHelper.sendData(init);
					}
				}
			});	
		}
	};
	/**@see Activity surper method.*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// If the helper already reports a connection, the splash screen is skipped and returns
		// before any view is set up, so clickListener and the other listeners never use those
		// views.
		bleHelper = BleHelper.getInstance(this, null);
		mSetting = getSharedPreferences("config", Context.MODE_PRIVATE);
		if (bleHelper.getBleState() == BleHelper.STATE_CONNECTED) {
			final Intent intent = new Intent(SplashActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		setContentView(R.layout.activity_splash);
		parent = findViewById(R.id.parent);
		ivAnim = (ImageView) findViewById(R.id.iv_anim);
		tvTips = (TextView) findViewById(R.id.tv_tips);
		tvTips.setText(R.string.connecting);
		parent.setOnClickListener(clickListener);
		LogUtil.showMsg(TAG + " oncreate btopen:" + bleHelper.isBluetoothOpen());
		// The callback is registered before any scan or connect starts, so replies from a
		// connection made here feed this activity's queue.
		bleHelper.setCallback(callback);
		if (bleHelper.isBluetoothOpen()) {
			bleHelper.scanBleDevice(scanListener);
			loadAnim();
		} else {
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(intent, REQCODE_OPEN_BT);
			// On models whose name starts with "SM-", scanning also starts after 1000 ms, whatever
			// the enable dialog returns, and onActivityResult may start it again.
			if (Build.MODEL.startsWith("SM-")) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						bleHelper.scanBleDevice(scanListener);
						loadAnim();
					}
				}, 1000);
			}
		}
	}
	/**
	 * Each call starts a new thread and replaces animDrawable once decoding finishes.
	 */
	private void loadAnim() {
		new Thread() {
			public void run() {
				animDrawable = getAnim();
				handler.sendEmptyMessage(0);
			}
		}.start();
	}
	
	/**The request code of sending open ble device intent.*/
	private final static int REQCODE_OPEN_BT = 0;
	private SharedPreferences mSetting;
	
	/**@see Activity super method.*/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A refused enable request leaves the screen on the connecting tip, and no scan starts.
		if (requestCode == REQCODE_OPEN_BT && resultCode == RESULT_OK) {
			bleHelper.scanBleDevice(scanListener);	
			loadAnim();
		}
	}
	
	/** Log TAG.*/
	private final static String TAG = SplashActivity.class.getSimpleName();
	
	/**Read the drawable frames as an AnimationDrawable.*/
	private AnimationDrawable getAnim() {
		AnimationDrawable anim = new AnimationDrawable();
		anim.setOneShot(false);
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 keeps no alpha and uses two bytes per pixel, which cuts the memory used by the
		// decoded frames.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		// j takes the values 0, 2, … 56, which is 29 possible frames; j = 4 names the field
		// "iphone6plus_exagon_00004". The loop stops at the first missing name, so the frames end
		// at the first gap.
		for (int j = 0; j <= 56; j+=2) {
			try {
				Field f = R.drawable.class.getDeclaredField("iphone6plus_exagon_000" + String.format("%02d", j));
				int rId = f.getInt(null);
				Bitmap map = BitmapFactory.decodeResource(getResources(), rId, opt);
				// Every frame lasts 50 ms and the animation repeats, so 29 frames make one cycle
				// of 1450 ms.
				anim.addFrame(new BitmapDrawable(map), 50);
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
				break;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				break;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				break;
			}
		}
		return anim;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// animDrawable stays null until the loadAnim thread finishes, and loadAnim never runs if
		// Bluetooth was not turned on.
		if (animDrawable != null)
			animDrawable.stop();
	}
	
	@Override
	protected void onDestroy() {
		// The connection is dropped only when unsent commands remain. An activity that was skipped
		// because the device was already connected has an empty queue, so it leaves that
		// connection as it is.
		int size = commands == null? 0 : commands.size();
		if (size > 0)
			bleHelper.disconnect();
		super.onDestroy();
	}
}

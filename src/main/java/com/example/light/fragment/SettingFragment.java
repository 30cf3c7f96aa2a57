/*
 * Edits the shared MainActivity.curEditPlan: its name, glow, pulse, enable switch and background
 * image. Releasing either seek bar sends the current glow and pulse to BleService right away
 * through startService. The image path runs gallery pick or camera capture, then the system crop
 * activity, then a JPEG written into the cache directory. selectedImg follows the file through
 * each step and is kept in saved instance state, so it survives recreation while another activity
 * is open. Saving adds a new plan when the plan id is 0, and an image is then required; otherwise
 * it updates the existing plan.
 */
package com.example.light.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import com.example.light.MainActivity;
import com.example.light.ble.BleService;
import com.example.light.db.PlanService;
import com.example.light.domain.Plan;
import com.example.light.util.ImageUtil;
import com.example.light.util.LogUtil;
import com.bradevik.kangaroolight.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 设置fragment中主要内容
 */
public class SettingFragment extends Fragment {
	
	/**
	 * These request codes tell onActivityResult which launched activity is returning: gallery,
	 * camera or crop.
	 */
	private static final int REQCODE_CUT_IMAGE = 2;
	private static final int REQCODE_SELECTPHOTO = 1;
	private static final int REQCODE_TAKEPHOTO = 0;
	private final String TAG = this.getClass().getSimpleName();
	private Activity activity;
	private PlanService planService;
	/**
	 * Used as both the width and height of the square crop output, and as the target size when a
	 * file is decoded with sampling.
	 */
	private int homeImgSize;//首页自定义选项中图片的宽高
	private int detailImgW,detailImgH;//详情页面中上部图片的宽高
	private ImageView ivSelectPhoto,ivTakePhoto;
	private EditText etName;
	private SeekBar sbGlow,sbPulse;
	private CheckBox cbSwitch;
	private Button btnSave;
	/**
	 * Holds, in turn, the picked file's path, the camera's temporary file, and finally the cropped
	 * copy in the cache directory; the save click stores whatever it holds at that moment.
	 */
	private String selectedImg;//方案的背景图片

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_setting, null);
		// Restoring the path is what lets the camera branch of onActivityResult find the photo if
		// this fragment was recreated while the camera was open.
		if(savedInstanceState != null) {
			selectedImg = savedInstanceState.getString("selectedImg");
		}
		LogUtil.showMsg(TAG+" onCreateView selectedImg:"+selectedImg);
		
		activity = getActivity();
		planService = new PlanService(activity);
		Resources res = getResources();
		homeImgSize = res.getDimensionPixelSize(R.dimen.cus_home_img_size);
		detailImgW = res.getDimensionPixelSize(R.dimen.cus_detail_img_w);
		detailImgH = res.getDimensionPixelSize(R.dimen.cus_detail_img_h);
		
		etName = (EditText) view.findViewById(R.id.et_plan_name);
		sbGlow = (SeekBar) view.findViewById(R.id.sb_glow);
		sbPulse = (SeekBar) view.findViewById(R.id.sb_pulse);
		ivSelectPhoto = (ImageView) view.findViewById(R.id.iv_select_photo);
		ivTakePhoto = (ImageView) view.findViewById(R.id.iv_take_photo);
		btnSave = (Button) view.findViewById(R.id.btn_save);
		cbSwitch = (CheckBox) view.findViewById(R.id.cb_switch);
		
		//加载方案信息
		etName.setText(MainActivity.curEditPlan.name);
		// Puts the cursor after the loaded name.
		etName.setSelection(etName.length());
		sbGlow.setProgress(MainActivity.curEditPlan.glow);
		sbPulse.setProgress(MainActivity.curEditPlan.pulse);
		cbSwitch.setChecked(MainActivity.curEditPlan.enable);
		
		//注册事件
		sbGlow.setOnSeekBarChangeListener(seekBarChangeListener);
		sbPulse.setOnSeekBarChangeListener(seekBarChangeListener);
		ivSelectPhoto.setOnClickListener(clickListener);
		ivTakePhoto.setOnClickListener(clickListener);
		btnSave.setOnClickListener(clickListener);
		cbSwitch.setOnCheckedChangeListener(checkedChangeListener);
		
		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		if (requestCode == REQCODE_SELECTPHOTO) {// 选择图片
			if (data != null) {
				Uri uri = data.getData();
				if (uri != null) {
					//截取图片
					selectedImg = getRealFilePath(getActivity(), uri);
					cropImage(uri);
				} else {
					Toast.makeText(getActivity(), R.string.img_load_fail, Toast.LENGTH_LONG).show();
				}
			}
		} else if(requestCode == REQCODE_TAKEPHOTO) {//拍照
			// Relies on selectedImg having been set to the temporary file before the camera was
			// launched, or restored from saved state.
			File file = new File(selectedImg);
			cropImage(Uri.fromFile(file));
		} else if (requestCode == REQCODE_CUT_IMAGE) {
			if (data != null) {
				// 截图后保存图片
				try {
					// The crop intent asks for "return-data", so the cropped bitmap comes back in
					// the "data" extra rather than as a file.
					Bitmap bitmap = data.getParcelableExtra("data");
					if (bitmap != null) {
						copyImage(bitmap, getActivity().getCacheDir());
					} else {
						Toast.makeText(getActivity(), R.string.img_load_fail, Toast.LENGTH_LONG).show();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	// 裁剪图片方法实现
	private void cropImage(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		//设置裁剪
		intent.putExtra("crop", "true");
		//裁剪宽高比 1:1
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		//裁剪图片大小
		intent.putExtra("outputX", homeImgSize);
		intent.putExtra("outputY", homeImgSize);
		//缩放
		intent.putExtra("scale", true);
		//返回数据
	    intent.putExtra("return-data", true);  
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, REQCODE_CUT_IMAGE);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		//保存选择的图片
		if(!TextUtils.isEmpty(selectedImg)) {
			// Only a non-empty path is saved, so after restore selectedImg is null when nothing
			// had been chosen.
			outState.putString("selectedImg", selectedImg);
		}
		LogUtil.showMsg(TAG+" onSaveInstanceState selectedImg:"+selectedImg);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
	}
	
	private OnClickListener clickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v == ivSelectPhoto) {
				Intent intent = new Intent();  
				/* 开启Pictures画面Type设定为image */  
				intent.setType("image/*");  
				/* 使用Intent.ACTION_GET_CONTENT这个Action */  
				intent.setAction(Intent.ACTION_GET_CONTENT);   
				/* 取得相片后返回本画面 */  
				startActivityForResult(intent, REQCODE_SELECTPHOTO);  
			} else if(v == ivTakePhoto) {
				//存储文件随机文件名
				String filename = newImageName();
				//创建临时文件,用来保存拍照后的照片
				File tmpFile = new File(Environment.getExternalStorageDirectory(), filename);
				// Recorded before launch because the camera result does not say where the photo
				// went; the camera writes to the EXTRA_OUTPUT file given below.
				selectedImg = tmpFile.getPath();
				
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpFile));
				startActivityForResult(intent, REQCODE_TAKEPHOTO);
			} else if(v == btnSave) {
				// Trimmed first, so a name of only spaces is refused as empty.
				String name = etName.getText().toString().trim();
				if(TextUtils.isEmpty(name)) {
					Toast.makeText(getActivity(), R.string.name_cant_empty, Toast.LENGTH_SHORT).show();
				} else {
					int glow = sbGlow.getProgress();
					int pulse = sbPulse.getProgress();
					// Id 0 marks a plan not yet stored.
					if(MainActivity.curEditPlan.id == 0) {//新增
						if(TextUtils.isEmpty(selectedImg)) {
							Toast.makeText(getActivity(), R.string.not_select_img, Toast.LENGTH_SHORT).show();
						} else {
							// Only a positive returned id counts as success; only then is it
							// copied into the shared plan, so the next save takes the edit branch.
							int id = planService.addPlan(name, glow, pulse, selectedImg, cbSwitch.isChecked());
							if(id > 0) {
								Toast.makeText(getActivity(), R.string.save_success, Toast.LENGTH_SHORT).show();
								//修改当前编辑plan的信息
								MainActivity.curEditPlan.id = id;
								MainActivity.curEditPlan.name = name;
								MainActivity.curEditPlan.glow = glow;
								MainActivity.curEditPlan.pulse = pulse;
								MainActivity.curEditPlan.img = selectedImg;
								MainActivity.curEditPlan.enable = cbSwitch.isChecked();
							}
						}
					} else {//编辑
						MainActivity.curEditPlan.name = name;
						MainActivity.curEditPlan.glow = glow;
						MainActivity.curEditPlan.pulse = pulse;
						MainActivity.curEditPlan.enable = cbSwitch.isChecked();
						// When no image was chosen during this visit, the plan keeps its current
						// one; a new one is loaded again on the home screen.
						if(!TextUtils.isEmpty(selectedImg)) {
							MainActivity.curEditPlan.img = selectedImg;
							MainActivity.curEditPlan.bgImg = null;
						}
						// Passes the plan's current image, which is unchanged unless a new one was
						// chosen above.
						planService.editPlan(MainActivity.curEditPlan.id, name, glow, pulse, MainActivity.curEditPlan.img, cbSwitch.isChecked());
						Toast.makeText(getActivity(), R.string.save_success, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	};
	
	private OnCheckedChangeListener checkedChangeListener = new OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
		}
	};
	
	private OnSeekBarChangeListener seekBarChangeListener = new OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if(seekBar == sbGlow) {
				//发送命令
				int glow = sbGlow.getProgress();
				// A glow of 0 sends nothing from the glow bar, but the pulse bar below sends its
				// command even when glow is 0.
				if(glow >= 1) {
					// A fresh Plan carries only glow and pulse to the service; the edited plan
					// itself is not changed until save.
					Plan p = new Plan();
					p.glow = glow;
					p.pulse = sbPulse.getProgress();
					sendCommand(BleService.ACTION_OPEN_LIGHT, p);	
				}
			} else if(seekBar == sbPulse) {
				//发送命令
				Plan p = new Plan();
				p.glow = sbGlow.getProgress();
				p.pulse = sbPulse.getProgress();
				sendCommand(BleService.ACTION_OPEN_LIGHT, p);
			}
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			
		}
	};
	/**
	 * 发送指令
	 * @param actionType
	 * @param p
	 */
	public void sendCommand(int actionType,Plan p) {
		// Each call starts BleService with the action code and plan as extras; the service reads
		// them from the intent it receives.
		Intent command = new Intent(activity, BleService.class);
		command.putExtra("actionType", actionType);
		command.putExtra("plan", p);
		activity.startService(command);
	}
	
	
	/**
	 * 获得图片真实路径
	 * 
	 * @param context
	 * @param uri
	 * @return
	 */
	public String getRealFilePath(final Context context, final Uri uri) {
		if (null == uri)
			return null;
		final String scheme = uri.getScheme();
		String data = null;
		// A URI with no scheme or a file scheme already holds the path; a content URI is looked
		// up; any other scheme returns null.
		if (scheme == null)
			data = uri.getPath();
		else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
			data = uri.getPath();
		} else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			// Reads the MediaStore DATA column of the first row; an empty result or a null cursor
			// leaves the result null.
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] { ImageColumns.DATA }, null, null, null);
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					data = cursor.getString(0);
				}
				cursor.close();
			}
		}
		return data;
	}
	
	/**
	 * 拷贝图片
	 * @param srcPath
	 * @param destDir
	 * @return
	 * @throws IOException
	 */
	private String copyImage(String srcPath,File destDir) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// First pass reads only the dimensions; no pixels are allocated.
		BitmapFactory.decodeFile(srcPath, options);
		int width = options.outWidth;//图片原始宽
		int height  = options.outHeight;//图片原始高
		int heightRatio = Math.round((float) height / (float) homeImgSize);
		int widthRatio = Math.round((float) width / (float) homeImgSize);
		// Uses the smaller of the two rounded ratios, so the decoded image stays at least about
		// homeImgSize on its shorter side. For example, 4000x3000 with a size of 200 gives ratios
		// 20 and 15, so 15 is used; the decoder may round this down to a power of two.
		int inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		
		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		Bitmap map = BitmapFactory.decodeFile(srcPath, options);
		// Sets the shared plan's in-memory background as well as writing the file.
		MainActivity.curEditPlan.bgImg = ImageUtil.bitmap2Drawable(map);
		
		// Keeps the source file's own name, taken after the last "/".
		String filename = srcPath.substring(srcPath.lastIndexOf("/")+1);
		File file = new File(destDir, filename);
		//保存
		FileOutputStream fos = new FileOutputStream(file);
		map.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		fos.flush();
		fos.close();
		return file.getPath();
	}
	
	private static String newImageName() {
		return "sl_"+System.currentTimeMillis()+".jpg";
	}
	
	private String copyImage(Bitmap bitmap,File destDir) throws IOException {
		// The cropped image keeps the picked or camera file's name but is written to the cache
		// directory, and selectedImg now points there, so a later save stores the cropped copy.
		// A picked picture with no file path gets a new name, as a camera photo does.
		String filename = TextUtils.isEmpty(selectedImg) ? newImageName()
				: selectedImg.substring(selectedImg.lastIndexOf("/")+1);
		File file = new File(destDir, filename);
		selectedImg = file.getPath();
		FileOutputStream fos = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		fos.flush();
		fos.close();
		return file.getPath();
	}
}

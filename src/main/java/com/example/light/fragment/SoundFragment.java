/*
 * Lets the user set a sound-detection threshold by dragging a knob image around its centre, then
 * save it with an on/off switch into MainActivity.curEditPlan. The knob's view tag carries its
 * cumulative rotation in degrees, held within ±angRange. The touch listener adds each drag step to
 * that tag and rotates the image matrix to match. The save listener maps the angle linearly onto
 * minSound..maxSound, and initData maps a saved value back to an angle. Saving always updates the
 * in-memory plan, and for plans with a positive id also PlanService and BleService.
 */
package com.example.light.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.light.MainActivity;
import com.example.light.ble.BleService;
import com.example.light.db.PlanService;
import com.example.light.util.LogUtil;
import com.example.light.util.MyStyle;
import com.example.light.util.Utils;
import com.bradevik.kangaroolight.R;

import java.text.DecimalFormat;

/**
 * 声音感应类
 *
 */
public class SoundFragment extends Fragment {
    private final String TAG = getClass().getSimpleName();

    /**
     * Sound range stored in the plan; the full knob sweep from -angRange to +angRange covers 40 to
     * 120, so each 3.5 degrees of rotation is one unit.
     */
    private static final int minSound = 40;
    private static final int maxSound = 120;
    /**
     * Half the knob's sweep in degrees: the stored angle runs from -140 (minSound) through 0 (80)
     * to 140 (maxSound).
     */
    private static final float angRange = 140;

    private View line1;
    private View line2;
    private View line3;
    private View line4;

    private TextView tvTitle;
    private TextView tvLabelSound;
    private TextView tvLabelDecibel;
    private ImageView ivIcon;

    private View soundBg;
    private ImageView ivHandler;
    private Button btnSave;
    private CheckBox cbSwitch;

    /**
     * Scratch matrix shared by the touch listener and the delayed restore; each use first copies
     * the image's current matrix, so rotations accumulate on top of it.
     */
    private Matrix matrix = new Matrix();
    private DecimalFormat dFormat = new DecimalFormat("0.00");
    /**
     * Angle of the previous touch point about the knob centre, so each move event contributes only
     * the change since the last event.
     */
    private float startAngle;
    private PlanService planService;

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Angles are measured about the view's centre in its own coordinates, the same point
            // used as the pivot for postRotate.
            float centerX = v.getWidth() / 2.0f;
            float centerY = v.getHeight() / 2.0f;
            float touchX = event.getX();
            float touchY = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startAngle = Utils.getAngle(centerX, centerY, touchX, touchY);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float nowAngle = Utils.getAngle(centerX, centerY, touchX, touchY);
                    // startAngle is updated before the jump check, so after an ignored jump the
                    // next move is measured from the new point rather than reporting the jump
                    // again.
                    float ang = nowAngle - startAngle;
                    startAngle = nowAngle;
                    // a jump this large is treated as a glitch and ignored
                    if (Math.abs(ang) >= 10.0f) {
                        break;
                    }
                    // The tag holds the cumulative angle as a Float and is parsed back from its
                    // string form; changes of 0.01 degrees or less leave the tag untouched.
                    float tmpAng = Float.valueOf(v.getTag().toString());
                    if (Math.abs(ang) > 0.01) {
                        tmpAng += ang;
                        // At either limit the tag is pinned to ±140 and the image is not rotated
                        // for this event. For example, tag 138 plus a 5 degree move gives 143,
                        // which is stored as 140.
                        if (tmpAng > angRange) {
                            tmpAng = angRange;
                        } else if (tmpAng < -angRange) {
                            tmpAng = -angRange;
                        } else {
                            matrix.set(ivHandler.getImageMatrix());
                            matrix.postRotate(ang, centerX, centerY);
                            ivHandler.setImageMatrix(matrix);
                        }
                        v.setTag(tmpAng);
                    }
                    break;
                default:
                    break;
            }
            // Returning true keeps the later MOVE events of the gesture coming to this listener.
            return true;
        }
    };

    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {

        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shifts the angle into 0..280, divides by 280, scales to 0..80 and adds 40. For
            // example, tag 0 gives 0.5 * 80 = 40, so sound 80. Tag 1 gives 141/280 * 80 = 40.29,
            // which the int cast truncates to 40, so sound is also 80.
            float tmpAng = Float.valueOf(ivHandler.getTag().toString()) + angRange;
            float per = tmpAng / (angRange * 2);

            int sound = (int) (per * (maxSound - minSound)) + minSound;
            LogUtil.showMsg(TAG + " save sound:" + sound + ",tmpAng:" + tmpAng);

            // The in-memory plan is always updated, but only a plan with a positive id is
            // persisted, sent to BleService and confirmed by a toast.
            MainActivity.curEditPlan.soundEnable = cbSwitch.isChecked();
            MainActivity.curEditPlan.sound = sound;
            if (MainActivity.curEditPlan.id > 0) {
                planService.editPlanSound(MainActivity.curEditPlan.id, sound, cbSwitch.isChecked());
                Intent service = new Intent(getActivity(), BleService.class);
                // Starting detection sends the plan to the service; stopping it, when the switch
                // is off, is sent without a plan.
                if (cbSwitch.isChecked()) {
                    service.putExtra("actionType", BleService.ACTION_START_RECORD);
                    service.putExtra("plan", MainActivity.curEditPlan);
                } else {
                    service.putExtra("actionType", BleService.ACTION_STOP_RECORD);
                }
                getActivity().startService(service);
                Toast.makeText(getActivity(), R.string.save_success, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout parameters on the XML root element are not
        // applied.
        View rootView = inflater.inflate(R.layout.fragment_sound, null);
        planService = new PlanService(getActivity());

        // Order matters: initView fills the view fields that initStyle and initData then use.
        initView(rootView);
        initStyle();
        initData();
        return rootView;
    }

    private void initView(View rootView) {
        line1 = rootView.findViewById(R.id.line1);
        line2 = rootView.findViewById(R.id.line2);
        line3 = rootView.findViewById(R.id.line3);
        line4 = rootView.findViewById(R.id.line4);

        tvTitle = (TextView) rootView.findViewById(R.id.tv_title);
        tvLabelSound = (TextView) rootView.findViewById(R.id.tv_label_sound_sensivity);
        tvLabelDecibel = (TextView) rootView.findViewById(R.id.tv_label_decibel);
        ivIcon = (ImageView) rootView.findViewById(R.id.iv_sound_icon);

        soundBg = rootView.findViewById(R.id.sound_bg);
        ivHandler = (ImageView) rootView.findViewById(R.id.iv_handler);
        btnSave = (Button) rootView.findViewById(R.id.btn_save);
        cbSwitch = (CheckBox) rootView.findViewById(R.id.cb_switch);
    }

    /**
     * Reads values set by MyStyle.initStyle; if it has not run, these fields are still Java's
     * default 0.
     */
    private void initStyle() {
        line1.setBackgroundColor(MyStyle.lineColor);
        line2.setBackgroundColor(MyStyle.lineColor);
        line3.setBackgroundColor(MyStyle.lineColor);
        line4.setBackgroundColor(MyStyle.lineColor);
        tvTitle.setTextColor(MyStyle.textColor);
        tvLabelSound.setTextColor(MyStyle.textColor);
        tvLabelDecibel.setTextColor(MyStyle.textColor);
        ivIcon.setImageResource(MyStyle.soundIcon);
        soundBg.setBackgroundResource(MyStyle.soundBg);
    }

    private void initData() {
        Bitmap map = readBitmap(getActivity(), MyStyle.soundHandlerRes);
        ivHandler.setImageBitmap(map);
        ivHandler.setOnTouchListener(onTouchListener);
        btnSave.setOnClickListener(clickListener);
        cbSwitch.setOnCheckedChangeListener(checkedChangeListener);
        // The knob is turned to the saved value only when detection is enabled; otherwise its tag
        // and image are left as they are.
        cbSwitch.setChecked(MainActivity.curEditPlan.soundEnable);
        if (MainActivity.curEditPlan.soundEnable) {
            // Delayed 100 ms so the view has been laid out and getWidth/getHeight give a real
            // pivot instead of 0.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    float centerX = ivHandler.getWidth() / 2.0f;
                    float centerY = ivHandler.getHeight() / 2.0f;
                    int sound = MainActivity.curEditPlan.sound;
                    // Inverse of the save mapping. For example, sound 80 gives 40/80 * 280 - 140 =
                    // 0, sound 120 gives 140, and sound 40 gives -140.
                    float ang = (sound - minSound) / (maxSound - minSound * 1.0f) * (angRange * 2) - angRange;
                    matrix.set(ivHandler.getImageMatrix());
                    matrix.postRotate(ang, centerX, centerY);
                    ivHandler.setImageMatrix(matrix);
                    ivHandler.setTag(ang);
                }
            }, 100);
        }
    }

    /**
     * 读取一个资源id的bitmap
     * @param id 资源id
     * @return 对应Bitmap
     */
    private Bitmap readBitmap(Context context, int id) {
        // Decodes through the fragment's own resources, so the fragment must already be attached
        // to an activity.
        return BitmapFactory.decodeResource(getResources(), id);
    }
}

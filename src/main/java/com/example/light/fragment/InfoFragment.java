/*
 * Shows the name of MainActivity.curEditPlan, which must be set before the view is created.
 */
package com.example.light.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.light.MainActivity;
import com.example.light.domain.Plan;
import com.bradevik.kangaroolight.R;

public class InfoFragment extends Fragment{

	private TextView tvName;
	private final String TAG = getClass().getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_info, null);
		tvName = (TextView) view.findViewById(R.id.tv_name);
		
		Plan item = MainActivity.curEditPlan;
		// A name starting with "sys_p" is treated as a string resource name in the app package,
		// and the resolved text is shown instead. Any other name is shown as stored.
		if(item.name.startsWith("sys_p")){
			int resId = getResources().getIdentifier(item.name, "string", getActivity().getPackageName());
			tvName.setText(resId);
		}else {
			tvName.setText(item.name);
		}
		
		return view;
	}
	
}

/*
 * Shows a non-cancelable confirmation dialog whose title, message and button labels come from
 * string resource ids stored in fields. onCreate reads those fields and the yes listener, so
 * setInfo, setBtnLabel and setOnYesBtnClickListener must run before the dialog is first shown.
 */
package com.example.light.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.bradevik.kangaroolight.R;

public class YesNoDialog extends Dialog {
    private int titleRes;
    private int msgRes;

    private Button btnYes;
    private Button btnNo;
    private View.OnClickListener onYesBtnClickListener;

    public YesNoDialog(Context context) {
        super(context, R.style.myDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_yesno);

        // Back presses and outside touches cannot close it, so the dialog closes only through No
        // or a yes listener that dismisses it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Sets the behind-window dim amount, on a 0 to 1 scale.
        lp.dimAmount = 0.4f;
        getWindow().setAttributes(lp);

        ((TextView) findViewById(R.id.tv_title))
                .setText(titleRes);

        ((TextView) findViewById(R.id.tv_msg))
                .setText(msgRes);

        btnYes = (Button) findViewById(R.id.btn_ok);
        btnNo = (Button) findViewById(R.id.btn_cancel);

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YesNoDialog.this.dismiss();
            }
        });

        btnYes.setText(yesRes);
        btnNo.setText(noRes);

        // Yes does not dismiss the dialog itself, and a null listener leaves the button inert.
        btnYes.setOnClickListener(onYesBtnClickListener);
    }

    /**
     * Both ids must be valid string resources because onCreate passes them to setText(int).
     */
    public void setInfo(int titleRes, int msgRes) {
        this.titleRes = titleRes;
        this.msgRes = msgRes;
    }

    private int yesRes;
    private int noRes;

    public void setBtnLabel(int yesRes, int noRes) {
        this.yesRes = yesRes;
        this.noRes = noRes;
    }

    public void setOnYesBtnClickListener(View.OnClickListener onYesBtnClickListener) {
        this.onYesBtnClickListener = onYesBtnClickListener;
    }
}

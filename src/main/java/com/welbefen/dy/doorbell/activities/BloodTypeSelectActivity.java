/*
 * Lets the user pick one of four blood types by tapping rows; each row shows a marker image tagged
 * with its enum value. The marker of the chosen row is made visible and its tag's text is stored.
 * The save button returns that text under the BLOOD_TYPE key with RESULT_OK. "A" is preselected by
 * default.
 */
package com.welbefen.dy.doorbell.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.welbefen.dy.doorbell.R;
import com.welbefen.dy.doorbell.util.Logger;

public class BloodTypeSelectActivity extends BaseActivity implements View.OnClickListener {
    private String TAG = "BloodTypeSelectActivity";
    public static String BLOOD_TYPE = "bloodtype";
    private ImageView imgA;
    private ImageView imgB;
    private ImageView imgO;
    private ImageView imgAB;
    /**
     * Positions 1 to 4 stand for A, B, O and AB, as passed in onClick; the start value of 1
     * matches the default A.
     */
    private int oldPosition = 1;
    /**
     * Returned as-is if the user saves without tapping a row.
     */
    private String bloodType = BloodType.A.toString();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blood_type_select);
        try {
            // Setup failures are only logged, leaving the screen without its listeners.
            initTopButton(R.string.activity_bloodtype_select_title, R.drawable.left_back, R.string.save);
            initView();
        } catch (Exception e) {
            Logger.I(TAG, e.getMessage());
        }
    }

    private void initView() {
        findViewById(R.id.ly_a).setOnClickListener(this);
        findViewById(R.id.ly_b).setOnClickListener(this);
        findViewById(R.id.ly_o).setOnClickListener(this);
        findViewById(R.id.ly_ab).setOnClickListener(this);
        findViewById(R.id.rightBtn).setOnClickListener(this);
        imgA = (ImageView) findViewById(R.id.img_a);
        // The tag stores the enum, and switchImageView reads its toString to get the letter that
        // is returned.
        imgA.setTag(BloodType.A);
        imgB = (ImageView) findViewById(R.id.img_b);
        imgB.setTag(BloodType.B);
        imgO = (ImageView) findViewById(R.id.img_o);
        imgO.setTag(BloodType.O);
        imgAB = (ImageView) findViewById(R.id.img_ab);
        imgAB.setTag(BloodType.AB);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ly_a:
                switchImageView(imgA, 1);
                break;
            case R.id.ly_b:
                switchImageView(imgB, 2);
                break;
            case R.id.ly_o:
                switchImageView(imgO, 3);
                break;
            case R.id.ly_ab:
                switchImageView(imgAB, 4);
                break;
            case R.id.rightBtn:
                Intent data = new Intent();
                data.putExtra(BLOOD_TYPE, bloodType);
                setResult(Activity.RESULT_OK, data);
                finish();
                break;
            default:
                break;
        }
    }

    private void switchImageView(ImageView imgview, int position) {
        // All four markers are hidden only when the choice changes. Going from A (1) to O (3)
        // hides all of them, shows imgO and sets bloodType to "O"; tapping the current row again
        // only re-shows its marker.
        if (oldPosition != position) {
            imgA.setVisibility(View.INVISIBLE);
            imgB.setVisibility(View.INVISIBLE);
            imgO.setVisibility(View.INVISIBLE);
            imgAB.setVisibility(View.INVISIBLE);
        }
        oldPosition = position;
        imgview.setVisibility(View.VISIBLE);
        bloodType = imgview.getTag().toString();

    }

    private enum BloodType {
        AB("AB"),
        B("B"),
        O("O"),
        A("A");
        private String name;

        private BloodType(String name) {
            this.name = name;
        }

        /**
         * Returns the label passed to the constructor; the result intent carries this label.
         */
        public String toString() {
            return this.name;
        }
    }
}

/*
 * Shows the app's name and installed version on one line and closes the screen from the back
 * image. The version is read from PackageManager at creation, and a NameNotFoundException leaves
 * only the name.
 */
package com.norrotia.carpool.Activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrotia.carpool.R;

/**
 * About: the app's name and version.
 */
public class AcercaActivity extends AppCompatActivity {

    ImageView backImg;
    TextView versionTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acerca);

        backImg = (ImageView) findViewById(R.id.backImg);
        versionTxt = (TextView) findViewById(R.id.versionTxt);

        try {
            // The name and the versionName are joined with one space; AcercaActivityTest expects
            // "Carpool 1.0".
            versionTxt.setText(getString(R.string.app_name) + " "
                    + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            versionTxt.setText(getString(R.string.app_name));
        }

        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onBackPressed finishes this screen, as the test checks with isFinishing.
                onBackPressed();
            }
        });
    }
}

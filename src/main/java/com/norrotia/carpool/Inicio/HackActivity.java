/*
 * An activity that closes itself as soon as it is created and sets no layout.
 */
package com.norrotia.carpool.Inicio;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class HackActivity extends AppCompatActivity {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finish();
    }

}

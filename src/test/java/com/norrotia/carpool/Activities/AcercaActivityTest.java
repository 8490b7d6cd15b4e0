/*
 * Robolectric test that opens the About screen and checks that the version line reads the app
 * name, a space and the version. It then checks that tapping the back image finishes the activity.
 */
package com.norrotia.carpool.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import com.norrotia.carpool.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AcercaActivityTest {

    @Test
    public void muestraElNombreYLaVersionYAtrasLaCierra() {
        // setup() takes the activity through create, start and resume, so onCreate has already
        // filled versionTxt.
        AcercaActivity acerca = Robolectric.buildActivity(AcercaActivity.class).setup().get();

        assertEquals("Carpool 1.0", ((TextView) acerca.findViewById(R.id.versionTxt)).getText().toString());
        acerca.findViewById(R.id.backImg).performClick();
        assertTrue(acerca.isFinishing());
    }
}

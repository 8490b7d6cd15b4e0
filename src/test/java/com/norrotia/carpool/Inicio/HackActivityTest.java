/*
 * Tests that HackActivity finishes during setup without setting a layout and without starting
 * another activity.
 */
package com.norrotia.carpool.Inicio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HackActivityTest {

    @Test
    public void terminaEnseguidaSinMostrarNada() {
        HackActivity hack = Robolectric.buildActivity(HackActivity.class).setup().get();

        assertTrue(hack.isFinishing());
        // The content frame has no children, so no layout was ever set.
        assertEquals(0, ((ViewGroup) hack.findViewById(android.R.id.content)).getChildCount());
        assertNull(shadowOf(hack).getNextStartedActivity());
    }
}

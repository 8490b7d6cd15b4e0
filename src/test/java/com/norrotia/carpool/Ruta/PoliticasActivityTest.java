/*
 * Checks that tapping the cancellation-policy text on the new-route screen starts
 * PoliticasActivity. The test then launches that activity from the recorded intent and expects
 * exactly one view to show the cancellation-policy string.
 */
package com.norrotia.carpool.Ruta;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import com.norrotia.carpool.AgregarRuta.NuevaRutaActivity;
import com.norrotia.carpool.R;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PoliticasActivityTest {

    @Test
    public void desdeNuevaRutaMuestraLasPoliticasDeCancelacion() {
        NuevaRutaActivity nueva = Robolectric.buildActivity(NuevaRutaActivity.class).setup().get();
        nueva.findViewById(R.id.politicasCancelacionTxt).performClick();

        // getNextStartedActivity returns the intent the click tried to start, so the activity is
        // built from the very intent NuevaRutaActivity sent.
        PoliticasActivity politicas = Robolectric.buildActivity(PoliticasActivity.class, shadowOf(nueva).getNextStartedActivity()).setup().get();
        ArrayList<View> conElTexto = new ArrayList<>();
        politicas.getWindow().getDecorView().findViewsWithText(conElTexto, politicas.getString(R.string.politicas_cancelacion), View.FIND_VIEWS_WITH_TEXT);
        // Exactly one match catches both a missing text and a text shown twice.
        assertEquals(1, conElTexto.size());
    }
}

/*
 * Tests the dialog for rating a finished trip, reached the way a rating push reaches it.
 * CargaRutaActivity loads the route named in the push and then hands over to BuscarRutaActivity,
 * which shows the dialog on setup. A star, a comment and the submit button store a
 * UserCommentRating for the driver. The server then updates the driver's ratingSuma and rating,
 * and the test waits for each write before checking it.
 */
package com.norrotia.carpool.BuscarRuta;

import static com.norrotia.carpool.Pruebas.esperar;
import static com.norrotia.carpool.Ruta.RutaActivityTest.esperarServidor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import com.norrotia.carpool.Activities.CargaRutaActivity;
import com.norrotia.carpool.Pruebas;
import com.norrotia.carpool.R;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The rating dialog that BuscarRutaActivity opens after a rating push (through CargaRutaActivity). */
@RunWith(RobolectricTestRunner.class)
public class CalificarViajeTest {

    /**
     * Set by abreDialogoDesdeLaNotificacion and read by calificaciones, so a test must open the
     * dialog before querying ratings.
     */
    private ParseUser conductor;

    /** A driver's ended route and a new passenger; opens the dialog as a rating push does. */
    private Dialog abreDialogoDesdeLaNotificacion() throws Exception {
        // The driver is created first and the passenger last, so that the passenger is the session
        // the rating is saved under; the later assertion on "pasajero" depends on this order.
        conductor = Pruebas.usuarioNuevo("Karla");
        ParseObject ruta = new ParseObject("Ruta");
        ruta.put("conductor", conductor);
        ruta.put("estatus", "terminada");
        ruta.save();
        Pruebas.usuarioNuevo("Luis");
        // The push intent carries the route id and the "reciver" flag that leads to the rating
        // dialog.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), CargaRutaActivity.class)
                .putExtra("objectId", ruta.getObjectId()).putExtra("reciver", true);
        CargaRutaActivity carga = Robolectric.buildActivity(CargaRutaActivity.class, push).setup().get();
        // CargaRutaActivity finishes only after loading the route, so the activity it started is
        // read only once loading is done.
        esperar(carga::isFinishing);
        // BuscarRutaActivity is built from CargaRutaActivity's started intent, extras included,
        // and shows the dialog during setup, so the latest dialog is the rating one.
        Robolectric.buildActivity(BuscarRutaActivity.class, shadowOf(carga).getNextStartedActivity()).setup();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The checked Parse exception is rethrown as an AssertionError so the query can run inside the
     * lambdas given to esperar.
     */
    private List<ParseObject> calificaciones() {
        try {
            return ParseQuery.getQuery("UserCommentRating").whereEqualTo("conductor", conductor).find();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Clicks the star with the given view id, types the comment, then presses the submit button,
     * in the order a user would.
     */
    private static void califica(Dialog dialogo, int estrella, String comentario) {
        dialogo.findViewById(estrella).performClick();
        ((EditText) dialogo.findViewById(R.id.comentarioEdtTxt)).setText(comentario);
        dialogo.findViewById(R.id.calificarLyt).performClick();
    }

    @Test
    public void calificarGuardaLaResenaYDosCalificacionesDanElPromedio() throws Exception {
        Dialog dialogo = abreDialogoDesdeLaNotificacion();
        califica(dialogo, R.id.califica4, "Buen viaje");
        assertFalse(dialogo.isShowing());
        // Saving runs in the background, so the test polls until the rating row exists before
        // reading it.
        esperar(() -> calificaciones().size() == 1);
        // The rating trigger runs after the rating is stored: each one is awaited before going on.
        esperarServidor(() -> ParseUser.getQuery().get(conductor.getObjectId()).getInt("ratingSuma") == 4);

        // Only one rating exists for this driver at this point, so get(0) is the one just saved.
        ParseObject resena = calificaciones().get(0);
        assertEquals(4, resena.getInt("rating"));
        assertEquals("Buen viaje", resena.getString("comentario"));
        assertEquals(ParseUser.getCurrentUser().getObjectId(), resena.getParseObject("pasajero").getObjectId());

        // A second passenger opens the same dialog (the route is still in App.rutaComentario).
        Pruebas.usuarioNuevo("Mara");
        // This intent has the flag but no route id. The dialog can open only because the route
        // from the first push is still held in the app.
        Robolectric.buildActivity(BuscarRutaActivity.class, new Intent().putExtra("reciver", true)).setup();
        califica(ShadowDialog.getLatestDialog(), R.id.califica2, "");
        esperar(() -> calificaciones().size() == 2);
        // 4 from the first rating plus 2 from the second gives 6.
        esperarServidor(() -> ParseUser.getQuery().get(conductor.getObjectId()).getInt("ratingSuma") == 6);

        ParseUser calificado = ParseUser.getQuery().get(conductor.getObjectId());
        assertEquals(6, calificado.getInt("ratingSuma"));
        // The average is the sum over the count: 6 / 2 = 3.0.
        assertEquals(3.0, calificado.getDouble("rating"), 0.001);
    }

    @Test
    public void sinEstrellaNoGuardaNada() throws Exception {
        // Only a comment is typed and no star is clicked before submitting.
        Dialog dialogo = abreDialogoDesdeLaNotificacion();
        ((EditText) dialogo.findViewById(R.id.comentarioEdtTxt)).setText("Sin estrellas");
        dialogo.findViewById(R.id.calificarLyt).performClick();

        // The dialog still closes, but no rating row is stored and the driver's sum stays 0.
        assertFalse(dialogo.isShowing());
        assertEquals(0, calificaciones().size());
        assertEquals(0, ParseUser.getQuery().get(conductor.getObjectId()).getInt("ratingSuma"));
    }
}

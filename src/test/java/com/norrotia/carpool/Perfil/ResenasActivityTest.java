/*
 * Tests the reviews screen through two entry points: from the profile for the logged-in driver,
 * and for a route's driver placed in App.usuario. conductorCalificado saves two ratings by two new
 * passengers; one review has a comment and the other comes from a passenger with a photo.
 * muestraLaResena waits for the average and the list. It then rebinds one row across both reviews
 * to prove the photo, name, comment and stars are reset. The second test also runs with a Central
 * European default time zone and restores the previous zone in finally.
 */
package com.norrotia.carpool.Perfil;

import static com.norrotia.carpool.Pruebas.conFoto;
import static com.norrotia.carpool.Pruebas.esperar;
import static com.norrotia.carpool.Pruebas.fotoCargada;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.norrotia.carpool.App.App;
import com.norrotia.carpool.Pruebas;
import com.norrotia.carpool.R;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResenasActivityTest {

    /** A driver rated 4 with a comment by a new passenger, and 5 without by another with a photo, who stays logged in; returns the driver. */
    private static ParseUser conductorCalificado() throws Exception {
        // Each usuarioNuevo logs in the user it creates, so the driver is no longer current after
        // the loop.
        ParseUser conductor = Pruebas.usuarioNuevo("Gael");
        for (int estrellas = 4; estrellas <= 5; estrellas++) {
            // The first pass gives rating 4 through one passenger; the second gives rating 5
            // through another passenger who also gets a photo.
            ParseUser pasajero = Pruebas.usuarioNuevo(estrellas == 4 ? "Hilda" : "Ines");
            if (estrellas == 5) conFoto(pasajero);
            ParseObject resena = new ParseObject("UserCommentRating");
            resena.put("rating", estrellas);
            resena.put("conductor", conductor);
            // The current user is the passenger just signed up, not the driver.
            resena.put("pasajero", ParseUser.getCurrentUser());
            // Only the 4-star review has a comment.
            if (estrellas == 4) resena.put("comentario", "Muy puntual");
            resena.save();
        }
        return conductor;
    }

    private static int estrella(View fila, int id) {
        // The resource the star image was created from, which tells a filled star from an outlined
        // one.
        return shadowOf(((ImageView) fila.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Waits for the list and checks the average and the review with a comment, shown in the row the other review used. */
    private static void muestraLaResena(ResenasActivity resenas) {
        ListView lista = (ListView) resenas.findViewById(R.id.listaResenas);
        TextView calificacion = (TextView) resenas.findViewById(R.id.calificacionesTxt);
        // The average is (4 + 5) / 2 = 4.5; waiting for it ensures the rating query has also
        // answered.
        esperar(() -> lista.getAdapter() != null && "4.5".equals(calificacion.getText().toString()));

        assertEquals("4.5", calificacion.getText().toString());
        assertEquals(2, lista.getAdapter().getCount());
        // The test does not fix the list order, so the position of the 4-star review is found from
        // the first item.
        int conComentario = ((ParseObject) lista.getAdapter().getItem(0)).getInt("rating") == 4 ? 0 : 1;
        // Binds the other review, by the passenger with a photo, into a new view and waits for
        // Glide to draw the photo.
        View fila = lista.getAdapter().getView(1 - conComentario, null, lista);
        ImageView foto = fotoCargada(fila, R.id.fotoPerfilResena);
        // Rebinding the same view with the commented review, whose author has no photo, must clear
        // the image.
        lista.getAdapter().getView(conComentario, fila, lista);
        assertNull(foto.getDrawable());
        assertEquals("Hilda Prueba", ((TextView) fila.findViewById(R.id.nombreTxt)).getText().toString());
        assertEquals("Muy puntual", ((TextView) fila.findViewById(R.id.comentarioTxt)).getText().toString());
        // A rating of 4 fills stars one to four and leaves the fifth outlined.
        assertEquals(R.mipmap.estrella, estrella(fila, R.id.calificacion4));
        assertEquals(R.mipmap.contornoestrella, estrella(fila, R.id.calificacion5));
        // Binding back to the review without a comment must blank the comment text left from
        // before.
        lista.getAdapter().getView(1 - conComentario, fila, lista);
        assertEquals("", ((TextView) fila.findViewById(R.id.comentarioTxt)).getText().toString());
    }

    @Test
    public void desdeElPerfilMuestraLasResenasDelUsuarioComoConductor() throws Exception {
        ParseUser conductor = conductorCalificado();
        // Logs the driver back in, since conductorCalificado leaves the last passenger logged in;
        // the password is the one usuarioNuevo sets.
        ParseUser.logIn(conductor.getUsername(), "secreta1");
        PerfilActivity perfil = Robolectric.buildActivity(PerfilActivity.class).setup().get();

        perfil.findViewById(R.id.resenasTxt).performClick();
        // The activity is built from the intent the profile actually started, so it gets the same
        // extras.
        muestraLaResena(Robolectric.buildActivity(ResenasActivity.class, shadowOf(perfil).getNextStartedActivity()).setup().get());
    }

    @Test
    public void desdeElConductorDeUnaRutaMuestraSusResenas() throws Exception {
        ParseUser conductor = conductorCalificado();
        // A route exists only so the driver can be loaded through include on its conductor field.
        ParseObject ruta = new ParseObject("Ruta");
        ruta.put("conductor", conductor);
        ruta.put("estatus", "activa");
        ruta.save();

        ((App) RuntimeEnvironment.getApplication()).usuario =
                ParseQuery.getQuery("Ruta").include("conductor").get(ruta.getObjectId()).getParseObject("conductor");
        // On a device in Spain (CET), whose zone name the old date parser did not know.
        TimeZone zona = TimeZone.getDefault();
        // setDefault changes the whole JVM, so the previous zone is restored in finally even when
        // an assertion fails.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
        try {
            muestraLaResena(Robolectric.buildActivity(ResenasActivity.class).setup().get());
        } finally {
            TimeZone.setDefault(zona);
        }
    }
}

/*
 * Drives the car-edit screen against a Parse server. abreEdicion creates a user and a car, keeps
 * the car in the auto field and opens EditarAutoActivity with the car's values as intent extras.
 * autoGuardado re-reads that car from the Auto class, so it can only run after abreEdicion. The
 * tests check that an emptied field or an untouched brand keeps the stored value, and that a
 * gallery or camera photo is saved as fotoId.
 */
package com.norrotia.carpool.Perfil;

import static com.norrotia.carpool.Pruebas.esperar;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import com.norrotia.carpool.Pruebas;
import com.norrotia.carpool.R;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EditarAutoActivityTest {

    /**
     * Set by abreEdicion and read by autoGuardado; it is null until the first call.
     */
    private ParseObject auto;

    /** A user with a car, and the edit screen opened on it as the profile opens it. */
    private ActivityController<EditarAutoActivity> abreEdicion() throws Exception {
        auto = Pruebas.autoNuevo(Pruebas.usuarioNuevo("Fede"));
        // The extras fill the form, and objectId names the row that saving updates.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditarAutoActivity.class)
                .putExtra("modelo", "Fiesta").putExtra("placa", "ABC123").putExtra("color", "Rojo")
                .putExtra("marca", "Ford").putExtra("objectId", auto.getObjectId());
        return Robolectric.buildActivity(EditarAutoActivity.class, intent).setup();
    }

    private ParseObject autoGuardado() {
        try {
            // Wraps any lookup failure in an AssertionError, so the lambdas passed to esperar can
            // call it without a throws clause.
            return ParseQuery.getQuery("Auto").get(auto.getObjectId());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void guardaModeloColorMarcaElegidaYFotoDeIdentificacion() throws Exception {
        EditarAutoActivity editar = abreEdicion().get();
        assertEquals("Fiesta", ((EditText) editar.findViewById(R.id.modeloEdtTxt)).getText().toString());

        ((EditText) editar.findViewById(R.id.modeloEdtTxt)).setText("Corolla");
        ((EditText) editar.findViewById(R.id.placaEdtTxt)).setText("");
        ((EditText) editar.findViewById(R.id.colorEdtTxt)).setText("Azul");
        String[] marcas = editar.getResources().getStringArray(R.array.marcas);
        ((Spinner) editar.findViewById(R.id.spinnerMarca)).setSelection(Arrays.asList(marcas).indexOf("Toyota"));
        EditarPerfilActivityTest.eligeFotoDeGaleria(editar, R.id.adjuntarLyt);
        editar.findViewById(R.id.guardarLyt).performClick();
        // The screen can finish before the photo upload reaches the row, so the test waits for
        // both.
        esperar(() -> editar.isFinishing() && autoGuardado().getParseFile("fotoId") != null);

        ParseObject guardado = autoGuardado();
        assertEquals("Toyota", guardado.getString("marca"));
        assertEquals("Corolla", guardado.getString("modelo"));
        assertEquals("ABC123", guardado.getString("placa"));
        assertEquals("Azul", guardado.getString("color"));
    }

    @Test
    public void sinMarcaElegidaConservaLaGuardada() throws Exception {
        EditarAutoActivity editar = abreEdicion().get();

        ((EditText) editar.findViewById(R.id.colorEdtTxt)).setText("Verde");
        editar.findViewById(R.id.guardarLyt).performClick();
        esperar(() -> editar.isFinishing() && "Verde".equals(autoGuardado().getString("color")));

        // With no spinner selection, the brand passed in the intent, Ford, stays saved.
        assertEquals("Ford", autoGuardado().getString("marca"));
    }

    @Test
    public void fotoDeLaCamaraSeGuardaAunqueLaPantallaSeRecree() throws Exception {
        // Reuses the profile test's camera helper, pointed at this screen's attach view.
        EditarAutoActivity editar = EditarPerfilActivityTest.tomaFotoYRecrea(abreEdicion(), R.id.adjuntarLyt);
        editar.findViewById(R.id.guardarLyt).performClick();
        esperar(() -> editar.isFinishing() && autoGuardado().getParseFile("fotoId") != null);
    }
}

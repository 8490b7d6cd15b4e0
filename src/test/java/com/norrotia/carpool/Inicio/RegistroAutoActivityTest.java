/*
 * Tests the car registration form. A complete form with the age box ticked saves an Auto for the
 * current user and moves on to the route search. A photo from the gallery or camera is uploaded as
 * fotoId, and the account number and ID flag are written on the user. Missing fields, an unticked
 * age box or a server refusal keep the form open without saving, and skipping moves on with no
 * car.
 */
package com.norrotia.carpool.Inicio;

import static com.norrotia.carpool.Pruebas.esperar;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import com.norrotia.carpool.BuscarRuta.BuscarRutaActivity;
import com.norrotia.carpool.Pruebas;
import com.norrotia.carpool.R;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistroAutoActivityTest {

    /**
     * `marca` is a spinner position: position 0 counts as no brand chosen, and position 1 is saved
     * as "Chevrolet".
     */
    private static void llenar(Activity a, int marca, String modelo, String placa, String color) {
        ((Spinner) a.findViewById(R.id.spinnerMarca)).setSelection(marca);
        ((EditText) a.findViewById(R.id.modeloEdtTxt)).setText(modelo);
        ((EditText) a.findViewById(R.id.placaEdtTxt)).setText(placa);
        ((EditText) a.findViewById(R.id.colorEdtTxt)).setText(color);
    }

    /**
     * Counts the server's Auto rows for the user, so the tests can show that nothing was saved.
     */
    private static int autosDe(ParseUser usuario) throws ParseException {
        return ParseQuery.getQuery("Auto").whereEqualTo("usuario", usuario).count();
    }

    @Test
    public void autoConEdadFotoYClabeSeGuardaYSigueABuscarRuta() throws Exception {
        ParseUser usuario = Pruebas.usuarioNuevo("Chofer");
        ActivityController<RegistroAutoActivity> controlador = Robolectric.buildActivity(RegistroAutoActivity.class).setup();
        RegistroAutoActivity activity = controlador.get();
        byte[] foto = "identificacion de prueba".getBytes();

        activity.findViewById(R.id.adjuntarLyt).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Intent galeria = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, galeria.getAction());
        // The gallery is asked for images from external storage.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, galeria.getData());
        // The form is paused while the picker is in front and the result arrives before resume, as
        // on a device.
        controlador.pause();
        shadowOf(activity).receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(Pruebas.fotoEnGaleria(foto)));
        controlador.resume();
        // Once a photo is attached, the attach label reads "CAMBIAR".
        assertEquals("CAMBIAR", ((TextView) activity.findViewById(R.id.textoadjuntar)).getText().toString());

        llenar(activity, 1, "Aveo", "ABC-123", "Rojo");
        ((CheckBox) activity.findViewById(R.id.checkEdad)).setChecked(true);
        ((EditText) activity.findViewById(R.id.clabe)).setText("012345678901234567");
        activity.findViewById(R.id.guardarLyt).performClick();
        esperar(activity::isFinishing);

        // After saving, the next screen is the route search.
        assertEquals(BuscarRutaActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ParseObject auto = ParseQuery.getQuery("Auto").whereEqualTo("usuario", usuario).getFirst();
        assertEquals("Chevrolet", auto.getString("marca"));
        assertEquals("Aveo", auto.getString("modelo"));
        assertEquals("ABC-123", auto.getString("placa"));
        assertEquals("Rojo", auto.getString("color"));
        assertArrayEquals(foto, auto.getParseFile("fotoId").getData());
        ParseUser guardado = ParseUser.getQuery().get(usuario.getObjectId());
        // Attaching an ID photo sets "identificacion" on the user as well as fotoId on the car.
        assertTrue(guardado.getBoolean("identificacion"));
        assertEquals("012345678901234567", guardado.getString("clabe"));
    }

    @Test
    public void fotoDeLaCamaraLlegaAunqueElSistemaRecreeElFormulario() throws Exception {
        ParseUser usuario = Pruebas.usuarioNuevo("Camara");
        // Registers the test media provider so the camera option can get an output URI.
        Robolectric.setupContentProvider(Pruebas.Medios.class, MediaStore.AUTHORITY);
        ActivityController<RegistroAutoActivity> controlador = Robolectric.buildActivity(RegistroAutoActivity.class).setup();
        controlador.get().findViewById(R.id.adjuntarLyt).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        Intent camara = shadowOf(controlador.get()).getNextStartedActivityForResult().intent;
        byte[] foto = "foto de la camara".getBytes();
        Uri salida = camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is written where the camera was told to write it before the form is recreated.
        Files.write(new File(salida.getPath()).toPath(), foto);

        // The form is recreated as the system does while the camera is in front, and the result is
        // delivered to the new instance.
        RegistroAutoActivity activity = controlador.recreate().get();
        controlador.pause();
        // The result has no data. The recreated form must still know the output URI to upload the
        // photo.
        shadowOf(activity).receiveResult(camara, Activity.RESULT_OK, null);
        controlador.resume();
        llenar(activity, 1, "Aveo", "ABC-123", "Rojo");
        ((CheckBox) activity.findViewById(R.id.checkEdad)).setChecked(true);
        activity.findViewById(R.id.guardarLyt).performClick();
        esperar(activity::isFinishing);
        assertArrayEquals(foto, ParseQuery.getQuery("Auto").whereEqualTo("usuario", usuario).getFirst().getParseFile("fotoId").getData());
    }

    @Test
    public void siElServidorRechazaElAutoLoDiceYSigueEnElFormulario() throws Exception {
        Pruebas.usuarioNuevo("SesionVencida");
        // The session ends on the server (expired or closed elsewhere), so the save is refused.
        Pruebas.sesionVencida();
        RegistroAutoActivity activity = Robolectric.buildActivity(RegistroAutoActivity.class).setup().get();

        llenar(activity, 1, "Aveo", "ABC-123", "Rojo");
        ((CheckBox) activity.findViewById(R.id.checkEdad)).setChecked(true);
        activity.findViewById(R.id.guardarLyt).performClick();
        // The form's progress dialog closes once the server answers, and only then is the toast
        // checked.
        esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The refusal is shown as a toast starting "Error Guardando", and the form stays open.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error Guardando"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void faltaMarcaModeloPlacaColorOEdadNoGuardaElAuto() throws Exception {
        ParseUser usuario = Pruebas.usuarioNuevo("Incompleto");
        RegistroAutoActivity activity = Robolectric.buildActivity(RegistroAutoActivity.class).setup().get();
        ((CheckBox) activity.findViewById(R.id.checkEdad)).setChecked(true);

        // Each case leaves out exactly one thing: the brand, given as spinner position 0, then the
        // model, the plate and the color.
        String[][] casos = {{"0", "Aveo", "ABC-123", "Rojo"}, {"1", "", "ABC-123", "Rojo"}, {"1", "Aveo", "", "Rojo"}, {"1", "Aveo", "ABC-123", ""}};
        for (String[] caso : casos) {
            llenar(activity, Integer.parseInt(caso[0]), caso[1], caso[2], caso[3]);
            activity.findViewById(R.id.guardarLyt).performClick();
            // The same message is expected for each missing field.
            assertEquals("Llene todos los campos.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        // Everything filled but the age box unticked: nothing is saved and no dialog keeps the form locked.
        llenar(activity, 1, "Aveo", "ABC-123", "Rojo");
        ((CheckBox) activity.findViewById(R.id.checkEdad)).setChecked(false);
        activity.findViewById(R.id.guardarLyt).performClick();
        // The last dialog is not showing, so nothing is left blocking the form.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
        // None of the five attempts saved a car for the user.
        assertEquals(0, autosDe(usuario));
    }

    @Test
    public void omitirSigueABuscarRutaSinAuto() throws Exception {
        ParseUser usuario = Pruebas.usuarioNuevo("SinAuto");
        RegistroAutoActivity activity = Robolectric.buildActivity(RegistroAutoActivity.class).setup().get();

        // Skipping goes straight to the route search and saves no car.
        activity.findViewById(R.id.omitirLyt).performClick();
        assertEquals(BuscarRutaActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, autosDe(usuario));
    }
}

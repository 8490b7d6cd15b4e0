/*
 * Tests the sign-up form. Valid data, with or without a photo from the gallery or camera, creates
 * the user on the server and moves on to the card screen. Each invalid field shows its own dialog
 * and creates nothing, and a taken address shows a toast. abrir opens the form the way address
 * validation does, llenar fills it and registrar submits it and reads the saved user back.
 */
package com.norrotia.carpool.Inicio;

import static com.norrotia.carpool.Pruebas.esperar;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import com.norrotia.carpool.App.App;
import com.norrotia.carpool.Pruebas;
import com.norrotia.carpool.R;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistroActivityTest {

    /**
     * Fixed bytes, compared byte for byte with the uploaded profile file to show the chosen image
     * itself was sent.
     */
    private static final byte[] FOTO = "bytes de una foto de prueba".getBytes();

    /** Opens sign-up as ValidarCorreoActivity does: the seeded company in App.empresa and the address locked. */
    private static ActivityController<RegistroActivity> abrir(String correo) throws Exception {
        // The company is read from the server by its domain, so that company must already exist
        // there.
        App app = (App) org.robolectric.RuntimeEnvironment.getApplication();
        app.empresa = ParseQuery.getQuery("Empresa").whereEqualTo("dominio", "norrotia.com").getFirst();
        Intent intent = new Intent(app, RegistroActivity.class);
        // Without an address the form is opened with the address field editable, which the
        // validation test uses.
        if (correo != null) intent.putExtra("correo", correo);
        return Robolectric.buildActivity(RegistroActivity.class, intent).setup();
    }

    private static void llenar(Activity a, String correo, String contrasena, String confirmacion, boolean terminos) {
        ((EditText) a.findViewById(R.id.nombreEdtTxt)).setText("Ana");
        ((EditText) a.findViewById(R.id.apellidoEdtTxt)).setText("Prueba");
        ((EditText) a.findViewById(R.id.telefonoEdtTxt)).setText("5512345678");
        // When the form was opened with an address the field is locked, so it is left as it is.
        if (a.findViewById(R.id.correoEdtTxt).isEnabled()) ((EditText) a.findViewById(R.id.correoEdtTxt)).setText(correo);
        ((EditText) a.findViewById(R.id.passwordEdtTxt)).setText(contrasena);
        ((EditText) a.findViewById(R.id.confpasswordEdtTxt)).setText(confirmacion);
        ((CheckBox) a.findViewById(R.id.checkTerminos)).setChecked(terminos);
    }

    /** Taps the photo and picks an option of the dialog; answers the activity it starts. */
    private static Intent elegirFoto(RegistroActivity a, int opcion) {
        // Option 0 of the dialog is the gallery and option 1 the camera; the started intent is
        // returned so the test can answer it with a result.
        a.findViewById(R.id.fotoUsuarioImg).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, opcion, opcion);
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    /**
     * The message of the latest alert dialog, which is where the form shows its validation errors.
     */
    private static String dialogo() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static ParseUser registrar(RegistroActivity a, String correo) throws Exception {
        llenar(a, correo, "secreta1", "secreta1", true);
        a.findViewById(R.id.registrarmeLyt).performClick();
        // The save runs in the background, so the test waits for the form to close before checking
        // the next screen.
        esperar(a::isFinishing);
        assertEquals(RegistroTarjetaActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The user is fetched again from the server so the assertions check stored fields and not
        // the local object.
        ParseUser usuario = ParseUser.getQuery().get(ParseUser.getCurrentUser().getObjectId());
        assertEquals(correo, usuario.getUsername());
        return usuario;
    }

    @Test
    public void formularioCompletoConFotoDeGaleriaCreaElUsuarioYSigueATarjeta() throws Exception {
        String correo = Pruebas.correoNuevo();
        RegistroActivity activity = abrir(correo).get();
        Intent galeria = elegirFoto(activity, 0);
        assertEquals(Intent.ACTION_PICK, galeria.getAction());
        // The result carries the picture's content URI as its data, as a gallery answer does.
        shadowOf(activity).receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(Pruebas.fotoEnGaleria(FOTO)));

        ParseUser usuario = registrar(activity, correo);

        assertEquals("Ana", usuario.getString("nombre"));
        assertEquals("Prueba", usuario.getString("apellido"));
        assertEquals("5512345678", usuario.getString("numeroCelular"));
        assertEquals("Norrotia", usuario.getParseObject("empresa").fetch().getString("nombre"));
        assertTrue(usuario.getBoolean("activado"));
        // A new user starts with rating and ratingSuma at 0.
        assertEquals(0, usuario.getInt("rating"));
        assertEquals(0, usuario.getInt("ratingSuma"));
        assertArrayEquals(FOTO, usuario.getParseFile("fotoPerfil").getData());
    }

    @Test
    public void fotoDeLaCamaraSeSubeConElUsuario() throws Exception {
        String correo = Pruebas.correoNuevo();
        // Registers the test media provider under MediaStore's authority, so the form can get an
        // output URI for the camera.
        Robolectric.setupContentProvider(Pruebas.Medios.class, MediaStore.AUTHORITY);
        ActivityController<RegistroActivity> controlador = abrir(correo);
        Intent camara = elegirFoto(controlador.get(), 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.getAction());
        Uri salida = camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the photo where the camera was told to write it, which is what a real camera does
        // before returning.
        Files.write(new File(salida.getPath()).toPath(), FOTO);
        // The system recreates the form while the camera is in front.
        RegistroActivity activity = controlador.recreate().get();
        // The camera result has no data. The form must still know the output URI after being
        // recreated and upload the file written there.
        shadowOf(activity).receiveResult(camara, Activity.RESULT_OK, null);

        assertArrayEquals(FOTO, registrar(activity, correo).getParseFile("fotoPerfil").getData());
    }

    @Test
    public void sinEmpresaEnLaAppSeRegistraSinEmpresa() throws Exception {
        String correo = Pruebas.correoNuevo();
        // Built without abrir, so App.empresa is not set by this test.
        RegistroActivity activity = Robolectric.buildActivity(RegistroActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.empresaEdtTxt)).setText("Otra");

        assertNull(registrar(activity, correo).get("empresa"));
    }

    @Test
    public void cadaComprobacionMuestraSuDialogoYNoCreaNada() throws Exception {
        String correo = Pruebas.correoNuevo();
        // Opened without an address, so the address field can be filled with a bad value.
        RegistroActivity activity = abrir(null).get();

        // Each check is reached only when the earlier ones pass: an empty form, then a bad
        // address, then passwords that differ, then the unticked terms box.
        activity.findViewById(R.id.registrarmeLyt).performClick();
        assertEquals("Llene todos los campos.", dialogo());

        llenar(activity, "sin arroba", "secreta1", "secreta1", true);
        activity.findViewById(R.id.registrarmeLyt).performClick();
        assertEquals("Formato de correo invalido.", dialogo());

        llenar(activity, correo, "secreta1", "otra", true);
        activity.findViewById(R.id.registrarmeLyt).performClick();
        assertEquals("Las contrase\u00f1as no coinciden.", dialogo());

        llenar(activity, correo, "secreta1", "secreta1", false);
        activity.findViewById(R.id.registrarmeLyt).performClick();
        assertEquals("Necesitas aceptar los terminos y condiciones.", dialogo());

        // After all four failures the button stays enabled and no session, server user or next
        // screen exists.
        assertTrue(activity.findViewById(R.id.registrarmeLyt).isEnabled());
        assertNull(ParseUser.getCurrentUser());
        assertEquals(0, ParseUser.getQuery().whereEqualTo("username", correo).count());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void correoYaRegistradoMuestraSuAviso() throws Exception {
        // The address belongs to a user that already exists on the server; logging out lets the
        // form try to sign it up again.
        String correo = Pruebas.usuarioNuevo("Repetido").getUsername();
        ParseUser.logOut();
        RegistroActivity activity = abrir(correo).get();

        llenar(activity, correo, "secreta1", "secreta1", true);
        activity.findViewById(R.id.registrarmeLyt).performClick();
        // The button is enabled again only after the server refuses the sign-up, so this wait ends
        // once the refusal has been handled.
        esperar(() -> activity.findViewById(R.id.registrarmeLyt).isEnabled());

        assertEquals("El nombre de usuario o correo ya existe", ShadowToast.getTextOfLatestToast());
        assertNull(ParseUser.getCurrentUser());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

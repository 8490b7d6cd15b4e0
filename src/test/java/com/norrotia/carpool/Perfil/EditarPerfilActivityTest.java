/*
 * Drives the profile-edit screen against a Parse server and holds the photo helpers that the
 * car-edit tests reuse. eligeFotoDeGaleria answers the photo chooser with its first item and feeds
 * back a media-store image. tomaFotoYRecrea picks the second item, writes bytes to the camera's
 * output file and recreates the screen before delivering the result. The tests check three things:
 * the camera photo survives recreation, a failed server save keeps the screen open with an error
 * toast, and emptied fields keep their stored values.
 */
package com.norrotia.carpool.Perfil;

import static com.norrotia.carpool.Pruebas.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import com.norrotia.carpool.Inicio.EditarTarjetaActivity;
import com.norrotia.carpool.Pruebas;
import com.norrotia.carpool.R;
import com.parse.ParseUser;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditarPerfilActivityTest {

    private static EditText campo(Activity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    /** Answers the photo chooser with "carrete" and the gallery with a small image from the media store. */
    static void eligeFotoDeGaleria(Activity activity, int vistaFoto) throws Exception {
        // Both permissions are granted before the tap, so the click goes straight to the chooser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.findViewById(vistaFoto).performClick();
        // Item 0 of the chooser leads to the gallery pick that the next lines check.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult galeria = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, galeria.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, galeria.intent.getData());
        // The result's data is a URI that Pruebas.fotoEnGaleria creates for a few bytes of
        // content.
        shadowOf(activity).receiveResult(galeria.intent, Activity.RESULT_OK, new Intent().setData(Pruebas.fotoEnGaleria(new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3})));
    }

    /** Takes a photo with the camera; the screen is recreated (e.g. turned) before the camera answers; returns the new screen. */
    static <T extends Activity> T tomaFotoYRecrea(ActivityController<T> controlador, int vistaFoto) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(Pruebas.Medios.class, MediaStore.AUTHORITY);
        controlador.get().findViewById(vistaFoto).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The screen launches the camera with an EXTRA_OUTPUT URI, and the test writes the picture
        // there itself.
        Intent camara = shadowOf(controlador.get()).getNextStartedActivityForResult().intent;
        Uri salida = camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The URI's path is used as a local file path, so the bytes land in the file the screen
        // handed to the camera.
        Files.write(new File(salida.getPath()).toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        // Because the screen is recreated before the result arrives, the new instance must still
        // know the output URI the old one passed to the camera.
        controlador.recreate();
        // The camera result carries no data intent; the picture exists only in the output file.
        shadowOf(controlador.get()).receiveResult(camara, Activity.RESULT_OK, null);
        // After recreate, get returns the new instance, and the caller must save from that one.
        return controlador.get();
    }

    @Test
    public void fotoDeLaCamaraSeGuardaAunqueLaPantallaSeRecree() throws Exception {
        ParseUser usuario = Pruebas.usuarioNuevo("Elsa");
        EditarPerfilActivity editar = tomaFotoYRecrea(Robolectric.buildActivity(EditarPerfilActivity.class).setup(), R.id.fotoPerfilEditar);
        editar.findViewById(R.id.guardarCambiosLyt).performClick();
        esperar(editar::isFinishing);

        // The photo counts as kept only if saving from the recreated screen stored fotoPerfil on
        // the server.
        assertNotNull(ParseUser.getQuery().get(usuario.getObjectId()).getParseFile("fotoPerfil"));
    }

    @Test
    public void siElServidorNoGuardaAvisaYNoCierra() throws Exception {
        Pruebas.usuarioNuevo("Eva");
        EditarPerfilActivity editar = Robolectric.buildActivity(EditarPerfilActivity.class).setup().get();
        // The session ends on the server meanwhile (a password reset from another device ends it).
        Pruebas.sesionVencida();

        campo(editar, R.id.nombreEdtTxt).setText("Evita");
        editar.findViewById(R.id.guardarCambiosLyt).performClick();
        // The test waits for either outcome, so the asserts below can tell a failed save from a
        // successful one.
        esperar(() -> editar.isFinishing() || ShadowToast.getTextOfLatestToast() != null);

        assertFalse(editar.isFinishing());
        // Only the start of the toast text is fixed.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error Guardando"));
    }

    @Test
    public void guardaNombreClabeYFotoYUnCampoVacioConservaLoGuardado() throws Exception {
        ParseUser usuario = Pruebas.usuarioNuevo("Dora");
        usuario.put("clabe", "012345678901234567");
        usuario.save();
        EditarPerfilActivity editar = Robolectric.buildActivity(EditarPerfilActivity.class).setup().get();

        assertEquals("Dora", campo(editar, R.id.nombreEdtTxt).getText().toString());
        // The form is filled from the user as saved before the screen was built.
        assertEquals("012345678901234567", campo(editar, R.id.clabeEdtTxt).getText().toString());
        editar.findViewById(R.id.cuentaPayPal).performClick();
        // The payment entry opens EditarTarjetaActivity, the same card form that the registration
        // test's guardar fills.
        assertEquals(EditarTarjetaActivity.class.getName(), shadowOf(editar).getNextStartedActivity().getComponent().getClassName());

        campo(editar, R.id.nombreEdtTxt).setText("Dorotea");
        // Emptying the surname must keep the stored one, Prueba, instead of saving an empty value.
        campo(editar, R.id.apellidoEdtTxt).setText("");
        campo(editar, R.id.clabeEdtTxt).setText("765432109876543210");
        eligeFotoDeGaleria(editar, R.id.fotoPerfilEditar);
        editar.findViewById(R.id.guardarCambiosLyt).performClick();
        // Finishing is awaited before the user is re-read, so the name, account and photo saves
        // have all been requested.
        esperar(editar::isFinishing);

        ParseUser guardado = ParseUser.getQuery().get(usuario.getObjectId());
        assertEquals("Dorotea", guardado.getString("nombre"));
        assertEquals("Prueba", guardado.getString("apellido"));
        assertEquals("765432109876543210", guardado.getString("clabe"));
        assertNotNull(guardado.getParseFile("fotoPerfil"));
    }
}

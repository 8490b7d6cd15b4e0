package com.norrotia.carpool;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseSession;
import com.parse.ParseUser;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/** What the tests share: waiting for the live backend, which answers on the main looper, and new users. */
public final class Pruebas {
    private static final AtomicLong contador = new AtomicLong(System.currentTimeMillis());

    private Pruebas() {}

    /** Idles the main looper until the condition holds; fails after 20 s. */
    public static void esperar(BooleanSupplier condicion) {
        long limite = System.currentTimeMillis() + 20_000;
        while (!condicion.getAsBoolean()) {
            if (System.currentTimeMillis() > limite) fail("el backend no contestó a tiempo");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stored row of the class with that id, read again from the backend. */
    public static ParseObject leer(String clase, String id) {
        try {
            return ParseQuery.getQuery(clase).get(id);
        } catch (ParseException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps a place field and answers the place picker it opens, as the user would. */
    public static void elegirLugar(Activity activity, View campo, double lat, double lng, String direccion) {
        campo.performClick();
        Intent pedido = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pedido, Activity.RESULT_OK, new Intent()
                .putExtra("latitude", lat).putExtra("longitude", lng).putExtra("location_address", direccion));
    }

    /** Ends the current session on the server, as a password reset elsewhere would; the app still holds it. */
    public static void sesionVencida() throws ParseException {
        ParseQuery.getQuery(ParseSession.class).getFirst().delete();
    }

    /** Gives the user a profile photo. */
    public static void conFoto(ParseUser usuario) throws ParseException {
        usuario.put("fotoPerfil", new ParseFile("foto.png", "bytes de una foto".getBytes()));
        usuario.save();
    }

    /** Waits until Glide has drawn a photo in the row's image view; returns that view. */
    public static ImageView fotoCargada(View fila, int id) {
        ImageView foto = fila.findViewById(id);
        esperar(() -> foto.getDrawable() != null);
        return foto;
    }

    /** A new address on the seeded company's domain, unique per run. */
    public static String correoNuevo() {
        return "prueba" + contador.incrementAndGet() + "@norrotia.com";
    }

    /** Saves a car for the user, as RegistroAutoActivity does: a red Ford Fiesta, plate ABC123. */
    public static ParseObject autoNuevo(ParseUser usuario) throws ParseException {
        ParseObject auto = new ParseObject("Auto");
        auto.put("marca", "Ford");
        auto.put("modelo", "Fiesta");
        auto.put("placa", "ABC123");
        auto.put("color", "Rojo");
        auto.put("usuario", usuario);
        auto.save();
        return auto;
    }

    /** Signs up and logs in a new user with the fields sign-up gives; returns it. */
    public static ParseUser usuarioNuevo(String nombre) throws ParseException {
        ParseUser usuario = new ParseUser();
        String correo = correoNuevo();
        usuario.setUsername(correo);
        usuario.setEmail(correo);
        usuario.setPassword("secreta1");
        usuario.put("nombre", nombre);
        usuario.put("apellido", "Prueba");
        usuario.put("numeroCelular", "5512345678");
        usuario.put("rating", 0);
        usuario.put("ratingSuma", 0);
        usuario.signUp();
        return usuario;
    }
}

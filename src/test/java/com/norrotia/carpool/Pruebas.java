package com.norrotia.carpool;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseSession;
import com.parse.ParseUser;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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

    /**
     * The device's media store: the scanner, reached by a camera intent with a file Uri below targetSdk 30,
     * keeps the Uri; the gallery's pictures are served by id, as a file descriptor.
     */
    public static class Medios extends ContentProvider {
        @Override public Bundle call(String metodo, String ruta, Bundle extras) {
            Bundle respuesta = new Bundle();
            respuesta.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(ruta)));
            return respuesta;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String modo) throws FileNotFoundException {
            File foto = new File(getContext().getCacheDir(), uri.getLastPathSegment() + ".png");
            return ParcelFileDescriptor.open(foto, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues valores) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues valores, String s, String[] a) { return 0; }
    }

    /** Puts a picture with these bytes in the gallery; returns the media-store Uri the gallery answers with. */
    public static Uri fotoEnGaleria(byte[] bytes) throws IOException {
        Robolectric.setupContentProvider(Medios.class, MediaStore.AUTHORITY);
        long id = contador.incrementAndGet();
        Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), id + ".png").toPath(), bytes);
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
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

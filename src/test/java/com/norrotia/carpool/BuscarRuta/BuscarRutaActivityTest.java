/*
 * Tests the route search from two places to the list of matching routes and on to the chosen
 * route. Each test saves its own stops and routes on the Parse server, then builds
 * BuscarRutaActivity and picks both places. It starts RutasActivity with the intent the search
 * produced and waits until the list has an adapter. After that it reads the rows the adapter draws
 * and clicks them. The random base point keeps each run's stops away from routes saved by other
 * tests, so counts such as "2 rows" hold.
 */
package com.norrotia.carpool.BuscarRuta;

import static com.norrotia.carpool.Pruebas.conFoto;
import static com.norrotia.carpool.Pruebas.elegirLugar;
import static com.norrotia.carpool.Pruebas.esperar;
import static com.norrotia.carpool.Pruebas.fotoCargada;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.norrotia.carpool.App.App;
import com.norrotia.carpool.Pruebas;
import com.norrotia.carpool.R;
import com.norrotia.carpool.Ruta.RutaActivity;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BuscarRutaActivityTest {
    /** Places of this run only, far from the other tests' places: A, B 11 km north of A, C 22 km north of A. */
    private final double latitud = -50 + Math.random() * 100, longitud = -170 + Math.random() * 340;
    /**
     * Spanish day abbreviations indexed by Calendar.DAY_OF_WEEK minus one, because Sunday is 1;
     * they rebuild the date text the row is expected to show.
     */
    private final String[] dias = {"dom", "lun", "mar", "mié", "jue", "vie", "sáb"};
    /**
     * Spanish month abbreviations indexed directly by Calendar.MONTH, which starts at 0 for
     * January.
     */
    private final String[] meses = {"ene", "feb", "mar", "abr", "may", "jun", "jul", "ago", "sep", "oct", "nov", "dic"};

    /**
     * Saves a stop `norte` degrees of latitude north of the run's base point, on the same
     * meridian, with the given accumulated price. The object is saved here so that routes can
     * point to it by id.
     */
    private ParseObject parada(String direccion, double norte, double precioAcumulado) throws Exception {
        ParseObject parada = new ParseObject("Parada");
        parada.put("direccion", direccion);
        // Only the latitude changes, so all stops of a run lie on one north–south line and their
        // distances are just the differences of `norte`; 0.1 is the 11 km of the field comment.
        parada.put("ubicacion", new ParseGeoPoint(latitud + norte, longitud));
        parada.put("precioAcumulado", precioAcumulado);
        parada.save();
        return parada;
    }

    /** A route by the user with its stops in order: origen, the escalas, destino. */
    private static ParseObject ruta(ParseUser conductor, Calendar salida, String estatus, int reservados, ParseObject... paradas) throws Exception {
        ParseObject ruta = new ParseObject("Ruta");
        ruta.put("conductor", conductor);
        ruta.put("fechaSalida", salida.getTime());
        ruta.put("estatus", estatus);
        // Every route has 3 seats, so a row's available seats are 3 minus `reservados`: 2 reserved
        // gives "1 asiento disponible.", 1 reserved gives "2 asientos disponibles.".
        ruta.put("asientos", 3);
        ruta.put("asientosReservados", reservados);
        ruta.put("origen", paradas[0]);
        // The stops between the first and the last become escala1, escala2 and so on. With only
        // two stops the loop runs zero times and the route goes straight from origen to destino.
        for (int i = 1; i < paradas.length - 1; i++) ruta.put("escala" + i, paradas[i]);
        ruta.put("destino", paradas[paradas.length - 1]);
        ruta.save();
        return ruta;
    }

    /**
     * Today plus `dias` days at `hora`:00; negative days give a past departure, e.g.
     * dentroDeDias(-1, 9) is yesterday at 09:00. Seconds and milliseconds are left as they are now
     * and are not shown in the expected text.
     */
    private static Calendar dentroDeDias(int dias, int hora) {
        Calendar salida = Calendar.getInstance();
        salida.add(Calendar.DATE, dias);
        salida.set(Calendar.HOUR_OF_DAY, hora);
        salida.set(Calendar.MINUTE, 0);
        return salida;
    }

    /** Searches from near one point to near another (1 km off each) and waits for the answer. */
    private RutasActivity buscar(double norteDe, double norteA) {
        // 0.009 degrees of latitude is about 1 km. The origin is picked 1 km north of the
        // `norteDe` point and the destination 1 km south of the `norteA` point, so for buscar(0,
        // 0.2) both lie between stops A and C.
        BuscarRutaActivity buscar = Robolectric.buildActivity(BuscarRutaActivity.class).setup().get();
        elegirLugar(buscar, buscar.findViewById(R.id.deEdtTxt), latitud + norteDe + 0.009, longitud, "Cerca de aquí");
        elegirLugar(buscar, buscar.findViewById(R.id.aEdtTxt), latitud + norteA - 0.009, longitud, "Cerca de allá");
        buscar.findViewById(R.id.buscarLyt).performClick();
        // Robolectric only records the started intent, so the test asserts where it points and
        // then builds RutasActivity itself from that same intent, extras included.
        Intent abrir = shadowOf(buscar).getNextStartedActivity();
        assertEquals(RutasActivity.class.getName(), abrir.getComponent().getClassName());
        RutasActivity rutas = Robolectric.buildActivity(RutasActivity.class, abrir).setup().get();
        // The adapter is set only once the server query has answered, so reading rows before this
        // would see no list.
        esperar(() -> rutas.listaRutas.getAdapter() != null);
        return rutas;
    }

    private static String texto(View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    @Test
    public void buscarMuestraLasRutasActivasFuturasPorHoraYAbreLaElegida() throws Exception {
        ParseUser conductor = Pruebas.usuarioNuevo("Buscador");
        ParseObject a = parada("Plaza A, Centro", 0, 0), b = parada("Parque B", 0.1, 40), c = parada("Torre C", 0.2, 50.25);
        ParseUser fotogenico = Pruebas.usuarioNuevo("Fotogenico");
        conFoto(fotogenico);
        ParseObject porB = ruta(fotogenico, dentroDeDias(1, 12), "activa", 1, a, b, c);
        ParseObject directa = ruta(conductor, dentroDeDias(1, 9), "activa", 2, a, parada("Torre C2", 0.2, 100.5));
        ruta(conductor, dentroDeDias(-1, 9), "activa", 0, a, c);
        ruta(conductor, dentroDeDias(1, 10), "cancelada", 0, a, c);

        RutasActivity rutas = buscar(0, 0.2);
        ListView lista = rutas.listaRutas;
        // Two rows and a hidden alert: the past and the cancelled routes were dropped. Both shown
        // routes match because C2 sits at the same point as C.
        assertEquals(2, lista.getAdapter().getCount());
        assertEquals(View.GONE, rutas.alerta.getVisibility());
        View primera = lista.getAdapter().getView(0, null, lista);
        // The first row must be the 09:00 route even though it was saved after the 12:00 one,
        // which shows the list is ordered by departure time.
        Calendar salida = dentroDeDias(1, 9);
        assertEquals("09:00 " + dias[salida.get(Calendar.DAY_OF_WEEK) - 1] + " " + salida.get(Calendar.DATE) + " de "
                + meses[salida.get(Calendar.MONTH)], texto(primera, R.id.itemHorarioTxt));
        assertEquals("Plaza A - Torre C2", texto(primera, R.id.rutaTxt));
        assertEquals("1 asiento disponible.", texto(primera, R.id.asientosDisponiblesTxt));
        // The prices shown are derived by the activity from the stops' precioAcumulado; these
        // exact strings pin that result for 100.5 and 50.25.
        assertEquals("$110.5", texto(primera, R.id.precioViajeTxt));
        View segunda = lista.getAdapter().getView(1, null, lista);
        assertEquals("2 asientos disponibles.", texto(segunda, R.id.asientosDisponiblesTxt));
        assertEquals("$100.25", texto(segunda, R.id.precioViajeTxt));
        // The adapter's item 0 is the ParseObject itself, so its id can be compared with the saved
        // route.
        assertEquals(directa.getObjectId(), ((ParseObject) lista.getAdapter().getItem(0)).getObjectId());

        // Clicking the second row opens RutaActivity and leaves that route in App.ruta for the
        // next screen to read.
        lista.performItemClick(segunda, 1, 1);
        assertEquals(RutaActivity.class.getName(), shadowOf(rutas).getNextStartedActivity().getComponent().getClassName());
        assertEquals(porB.getObjectId(), ((App) rutas.getApplication()).ruta.getObjectId());
        // The row of the route whose driver has a photo, reused for the one whose driver has none.
        View fila = lista.getAdapter().getView(1, null, lista);
        ImageView foto = fotoCargada(fila, R.id.fotoPerfil);
        // Row 1's view is passed back as the recycled view for row 0. Without clearing, row 0
        // would keep the other driver's photo.
        lista.getAdapter().getView(0, fila, lista);
        assertNull(foto.getDrawable());
    }

    @Test
    public void soloEncuentraRutasQuePasanEnOrdenYPideAmbosLugares() throws Exception {
        ParseUser conductor = Pruebas.usuarioNuevo("Sentido");
        BuscarRutaActivity buscar = Robolectric.buildActivity(BuscarRutaActivity.class).setup().get();
        buscar.findViewById(R.id.buscarLyt).performClick();
        assertEquals("Necesitas agregar ambas ubicaciones", ShadowToast.getTextOfLatestToast());
        // The toast is reset so the check after the second click proves a new toast was shown, not
        // the one left from the first click.
        ShadowToast.reset();
        elegirLugar(buscar, buscar.findViewById(R.id.deEdtTxt), latitud, longitud, "Solo origen");
        // Earlier starts are cleared so the assertNull below only sees what the second click
        // started.
        shadowOf(buscar).clearNextStartedActivities();
        buscar.findViewById(R.id.buscarLyt).performClick();
        assertEquals("Necesitas agregar ambas ubicaciones", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(buscar).getNextStartedActivity());

        // Five stops, 11 km apart from A at 0 to E at 0.4.
        ParseObject ruta = ruta(conductor, dentroDeDias(1, 8), "activa", 0,
                parada("A", 0, 0), parada("B", 0.1, 10), parada("C", 0.2, 10), parada("D", 0.3, 10), parada("E", 0.4, 10));
        // Between two stops, in the route's order: found.
        RutasActivity hacia = buscar(0.2, 0.3);
        assertEquals(1, hacia.listaRutas.getAdapter().getCount());
        assertEquals(ruta.getObjectId(), ((ParseObject) hacia.listaRutas.getAdapter().getItem(0)).getObjectId());
        // The same stops the other way: not found, and the alert shows.
        RutasActivity contra = buscar(0.3, 0.1);
        assertEquals(0, contra.listaRutas.getAdapter().getCount());
        assertEquals(View.VISIBLE, contra.alerta.getVisibility());
        // From a route's origin to a place with no stop within 6 km: not found either.
        ruta(conductor, dentroDeDias(1, 9), "activa", 0, parada("F", 0, 0), parada("G", 0.1, 10));
        // The destination is about 110 km north of F. The route F–G and the five-stop route both
        // end far short of it, so neither matches.
        RutasActivity aNingunaParada = buscar(0, 1);
        assertEquals(0, aNingunaParada.listaRutas.getAdapter().getCount());
        assertEquals(View.VISIBLE, aNingunaParada.alerta.getVisibility());
    }
}

/*
 * Finds active carpool routes that pass near both the user's start and end points, and lists them.
 * The coordinates arrive as intent extras, and buscarRutas builds two geo points from them. Three
 * background Parse queries then run as a chain, each started from the previous one's success
 * callback: Parada stops near the origin, Parada stops near the destination, then Ruta rows that
 * link the two stop sets. The stop lists and the progress dialog are fields shared across these
 * callbacks, so obtenerRuta must only run after both lists are set. Tapping a result stores it on
 * the App object and opens RutaActivity.
 */
package com.norrotia.carpool.BuscarRuta;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrotia.carpool.Adaptadores.RutaAdapter;
import com.norrotia.carpool.App.App;
import com.norrotia.carpool.R;
import com.norrotia.carpool.Ruta.RutaActivity;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RutasActivity extends AppCompatActivity {
    TextView titulo_toolbar;
    ListView listaRutas;
    ImageView backImg;
    TextView alerta;
    /**
     * Centres of the two 6 km stop searches; buscarRutas sets them before any query runs.
     */
    ParseGeoPoint origenUbicacion;
    ParseGeoPoint destinoUbicacion;
    /**
     * Shown at the start of obtenerOrigen and cancelled by whichever step ends the chain, whether
     * it succeeds or fails.
     */
    ProgressDialog progressDialog;
    double LatDe;
    double LatA;
    double LongDe;
    double LongA;
    /**
     * Stops found near the origin and near the destination; obtenerRuta matches route stop fields
     * against these two lists.
     */
    List<ParseObject> origenArray;
    List<ParseObject> destinosArray;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rutas);

        listaRutas = (ListView) findViewById(R.id.listaRutas);
        backImg = (ImageView) findViewById(R.id.backImg);
        alerta = (TextView) findViewById(R.id.alerta);
        titulo_toolbar = (TextView) findViewById(R.id.titulo_toolbar);
        Typeface tflight = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Light.otf");
        titulo_toolbar.setTypeface(tflight);


        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Starts the query chain straight away; the list fills in only when the last callback
        // completes.
        buscarRutas();

    }

    public void buscarRutas(){

        Intent intent = getIntent();
        String LatDeLong = intent.getStringExtra("LatDe");
        // A missing extra defaults to 0, which puts the point at latitude 0, longitude 0, and the
        // search then runs around that spot.
        LatDe =  intent.getDoubleExtra("LatDe",0);
        LatA =  intent.getDoubleExtra("LatA",0);
        LongDe = intent.getDoubleExtra("LongDe",0);
        LongA = intent.getDoubleExtra("LongA",0);
        origenUbicacion = new ParseGeoPoint(LatDe, LongDe);

        destinoUbicacion = new ParseGeoPoint(LatA, LongA);

        obtenerOrigen();

    }

    public void obtenerOrigen(){

        // The dialog is indeterminate and the user cannot cancel it, so it stays up until one of
        // the callbacks cancels it.
        progressDialog = ProgressDialog.show(RutasActivity.this, getString(R.string.cargando), "", true, false, null);

        ParseQuery queryOrigen = ParseQuery.getQuery("Parada");

        // Matches stops whose ubicacion lies within 6 km of the origin; obtenerDestino uses the
        // same radius around the destination.
        queryOrigen.whereWithinKilometers("ubicacion",origenUbicacion, 6);
        queryOrigen.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> list, ParseException e) {
                if (e == null) {
                    final ParseObject[] objects = list.toArray(new ParseObject[list.size()]);
                    final ParseObject[] dataList = new ParseObject[list.size()];

                    for (int i = 0; i < list.size(); i++) {
                        dataList[i] = list.get(i);
                        Log.i("mensaje", " " + i + " " + dataList[i].getString("direccion"));
                    }

                    // Stored before obtenerDestino starts, so obtenerRuta can read it later.
                    origenArray = list;

                    // Chained here rather than run in parallel, so both stop lists exist before
                    // the route query is built.
                    obtenerDestino();

                } else {
                    // On failure the chain stops here: the dialog closes, no message is shown, and
                    // the list and the alert keep their previous state.
                    progressDialog.cancel();
                }
            }
        });

    }

    public void obtenerDestino(){

        ParseQuery queryDestino = ParseQuery.getQuery("Parada");

        queryDestino.whereWithinKilometers("ubicacion",destinoUbicacion, 6);
        queryDestino.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> list, ParseException e) {
                if (e == null) {
                    final ParseObject[] objects = list.toArray(new ParseObject[list.size()]);
                    final ParseObject[] dataList = new ParseObject[list.size()];

                    for (int i = 0; i < list.size(); i++) {
                        dataList[i] = list.get(i);

                        Log.i("mensaje1", " " + i + " " + dataList[i].getString("direccion"));
                    }

                    // With both lists now set, the route query can be built.
                    destinosArray = list;

                    obtenerRuta();

                } else {
                    progressDialog.cancel();
                }
            }
        });

    }

    public void obtenerRuta(){

        // There are ten sub-queries, one for each pair of stop fields taken in the order origen,
        // escala1, escala2, escala3, destino where the boarding field comes before the alighting
        // field; these are all 10 such pairs of the five fields. Each sub-query also requires
        // estatus "activa". For example, a route whose escala1 is near the origin and whose
        // escala3 is near the destination is matched by query10.
        ParseQuery<ParseObject> query1 = ParseQuery.getQuery("Ruta");
        query1.whereContainedIn("origen",origenArray);
        query1.whereContainedIn("destino",destinosArray);
        query1.whereEqualTo("estatus","activa");

        ParseQuery<ParseObject> query2 = ParseQuery.getQuery("Ruta");
        query2.whereContainedIn("escala1",origenArray);
        query2.whereContainedIn("destino",destinosArray);
        query2.whereEqualTo("estatus","activa");

        ParseQuery<ParseObject> query3 = ParseQuery.getQuery("Ruta");
        query3.whereContainedIn("escala2",origenArray);
        query3.whereContainedIn("destino",destinosArray);
        query3.whereEqualTo("estatus","activa");

        ParseQuery<ParseObject> query4 = ParseQuery.getQuery("Ruta");
        query4.whereContainedIn("escala3",origenArray);
        query4.whereContainedIn("destino",destinosArray);
        query4.whereEqualTo("estatus","activa");


        // From here on the pairs end at an intermediate stop instead of at destino.
        ParseQuery<ParseObject> query5 = ParseQuery.getQuery("Ruta");
        query5.whereContainedIn("origen",origenArray);
        query5.whereContainedIn("escala1",destinosArray);
        query5.whereEqualTo("estatus","activa");

        ParseQuery<ParseObject> query6 = ParseQuery.getQuery("Ruta");
        query6.whereContainedIn("escala1",origenArray);
        query6.whereContainedIn("escala2",destinosArray);
        query6.whereEqualTo("estatus","activa");

        ParseQuery<ParseObject> query7 = ParseQuery.getQuery("Ruta");
        query7.whereContainedIn("escala2",origenArray);
        query7.whereContainedIn("escala3",destinosArray);
        query7.whereEqualTo("estatus","activa");


        ParseQuery<ParseObject> query8 = ParseQuery.getQuery("Ruta");
        query8.whereContainedIn("origen",origenArray);
        query8.whereContainedIn("escala2",destinosArray);
        query8.whereEqualTo("estatus","activa");

        ParseQuery<ParseObject> query9 = ParseQuery.getQuery("Ruta");
        query9.whereContainedIn("origen",origenArray);
        query9.whereContainedIn("escala3",destinosArray);
        query9.whereEqualTo("estatus","activa");

        ParseQuery<ParseObject> query10 = ParseQuery.getQuery("Ruta");
        query10.whereContainedIn("escala1",origenArray);
        query10.whereContainedIn("escala3",destinosArray);
        query10.whereEqualTo("estatus","activa");

        List<ParseQuery<ParseObject>> queries = new ArrayList<>();
        queries.add(query1);
        queries.add(query2);
        queries.add(query3);
        queries.add(query4);
        queries.add(query5);
        queries.add(query6);
        queries.add(query7);
        queries.add(query8);
        queries.add(query9);
        queries.add(query10);

        // Or-combines the ten sub-queries; the constraints added to mainQuery below apply on top
        // of that union.
        final ParseQuery<ParseObject> mainQuery = ParseQuery.or(queries);
        Calendar date = Calendar.getInstance();
        // Fetches the driver and every stop pointer together with the routes, so the adapter and
        // the next screen can read them without further queries.
        mainQuery.include("conductor");
        mainQuery.include("origen");
        mainQuery.include("destino");
        mainQuery.include("escala1");
        mainQuery.include("escala2");
        mainQuery.include("escala3");
        // Keeps only departures later than now, with the soonest first.
        mainQuery.orderByAscending("fechaSalida");
        mainQuery.whereGreaterThan("fechaSalida",date.getTime());
        mainQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if (e == null) {
                    // objects keeps the server's order, so a list position maps straight to the
                    // same route in the click handler.
                    final ParseObject[] objects = list.toArray(new ParseObject[list.size()]);
                    final ParseObject[] dataList = new ParseObject[list.size()];

                    for (int i = 0; i < list.size(); i++) {
                        dataList[i] = list.get(i);


                    }

                    RutaAdapter adapter = new RutaAdapter(RutasActivity.this, R.layout.item_rutas, objects);
                    // The divider is fully transparent (alpha 0) and one pixel high, which leaves
                    // a thin gap between rows.
                    listaRutas.setDivider(new ColorDrawable(0x00FFFFFF));
                    listaRutas.setDividerHeight(1);
                    listaRutas.setAdapter(adapter);
                    listaRutas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                            App app = (App) getApplication();
                            // The chosen route is passed on through the application object rather
                            // than through the intent.
                            app.ruta = objects[position];


                            Intent i = new Intent(RutasActivity.this, RutaActivity.class);

                            startActivity(i);
                        }
                    });
                    progressDialog.cancel();

                    // An empty result shows the no-routes alert; otherwise the alert is hidden.
                    if(list.size() == 0){

                        alerta.setVisibility(View.VISIBLE);

                    }else{

                        alerta.setVisibility(View.GONE);

                    }

                } else {
                    Log.d("mensaje","No entró a las rutas");
                    progressDialog.cancel();
                }
            }
        });

    }

}

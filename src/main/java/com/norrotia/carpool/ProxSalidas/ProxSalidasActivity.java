/*
 * Shows the signed-in user's upcoming trips in two tabbed lists: seats the user reserved as a
 * passenger, and routes the user published as a driver. The seat list loads once in onCreate from
 * PasajeroRuta records. The published-routes list loads in each onResume, and only when the user's
 * "identificacion" flag is true. cambiarColores switches which list is visible and restyles the
 * two tab buttons, while the bottom bar opens the search and profile screens. Tapping a seat
 * stores its route in the App instance's ruta field before RutaActivity opens, so later screens
 * read the route from there.
 */
package com.norrotia.carpool.ProxSalidas;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norrotia.carpool.Adaptadores.AsientosPropiosAdapter;
import com.norrotia.carpool.Adaptadores.ViajesPropiosAdapter;
import com.norrotia.carpool.App.App;
import com.norrotia.carpool.BuscarRuta.BuscarRutaActivity;
import com.norrotia.carpool.Inicio.MainActivity;
import com.norrotia.carpool.Perfil.PerfilActivity;
import com.norrotia.carpool.R;
import com.norrotia.carpool.Ruta.RutaActivity;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Arrays;
import java.util.List;

public class ProxSalidasActivity extends AppCompatActivity {
    LinearLayout buscarRutaLyt, proxSalidasLyt, perfilLyt,asientosReservadosLyt, viajesPublicadosLyt,backgroundLyt;
    TextView titulo_toolbar,textoPerfil,textoProxSalidas,textoBuscarRuta,textoViajesPublicados,textoAsientosReservados;
    ListView listaViajes, listaAsientos;
    /**
     * A single dialog that only cargarAsientos opens, but the callbacks of both loaders cancel
     * this same field, so whichever query finishes first closes it.
     */
    ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prox_salidas);

        buscarRutaLyt = (LinearLayout)findViewById(R.id.buscarRutaLyt);
        proxSalidasLyt = (LinearLayout)findViewById(R.id.proxSalidasLyt);
        perfilLyt = (LinearLayout)findViewById(R.id.perfilLyt);
        asientosReservadosLyt = (LinearLayout)findViewById(R.id.asientosReservadosLyt);
        viajesPublicadosLyt = (LinearLayout)findViewById(R.id.viajesPublicadosLyt);

        backgroundLyt = (LinearLayout)findViewById(R.id.backgroundLyt);

        titulo_toolbar = (TextView)findViewById(R.id.titulo_toolbar);
        textoPerfil = (TextView)findViewById(R.id.textoPerfil);
        textoProxSalidas = (TextView)findViewById(R.id.textoProxSalidas);
        textoBuscarRuta = (TextView)findViewById(R.id.textoBuscarRuta);
        textoViajesPublicados = (TextView)findViewById(R.id.textoViajesPublicados);
        textoAsientosReservados = (TextView)findViewById(R.id.textoAsientosReservados);

        listaViajes = (ListView)findViewById(R.id.listaViajes);
        listaAsientos = (ListView)findViewById(R.id.listaAsientos);

        Typeface tflight = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Light.otf");
        Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Bold.otf");
        // The light face goes on the toolbar and bottom-bar labels, and the book face on the two
        // tab labels.
        Typeface tfbook = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Book.otf");
        titulo_toolbar.setTypeface(tflight);
        textoPerfil.setTypeface(tflight);
        textoProxSalidas.setTypeface(tflight);
        textoBuscarRuta.setTypeface(tflight);
        textoViajesPublicados.setTypeface(tfbook);
        textoAsientosReservados.setTypeface(tfbook);

        // This runs once per creation, unlike cargarViajes, which reruns on every onResume, so the
        // seat list is not reloaded when the user comes back from another screen.
        cargarAsientos();

        buscarRutaLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProxSalidasActivity.this, BuscarRutaActivity.class);
                startActivity(intent);
            }
        });

        proxSalidasLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Nos encontramos actualmente en esta vista.
            }
        });

        perfilLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProxSalidasActivity.this, PerfilActivity.class);
                startActivity(intent);
            }
        });


        // true selects the reserved-seats tab.
        asientosReservadosLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cambiarColores(true);
            }
        });

        // false selects the published-trips tab.
        viajesPublicadosLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cambiarColores(false);
            }
        });

        // A caller that passes "reciver" = true opens the screen on the published-trips tab.
        // getBoolean gives false for a missing key, so with no extras, or false, cambiarColores
        // isn't called and both tabs keep the layout's initial state.
        Bundle bundle = getIntent().getExtras();

        if (bundle != null){
            boolean reciver = bundle.getBoolean("reciver");
            if(reciver){
                cambiarColores(false);
            }
        }


    }

    public void cargarAsientos(){

        // The arguments give an indeterminate dialog with cancelable false, so the user can't
        // dismiss it; only the query callback closes it.
        progressDialog = ProgressDialog.show(ProxSalidasActivity.this, getString(R.string.cargando), "" , true, false, null);

        ParseQuery<ParseObject> query = ParseQuery.getQuery("PasajeroRuta");
        query.include("pasajero");
        query.include("ruta");
        // The nested includes return the route's driver, origin, destination and up to three stops
        // fully fetched, so the map screen can read their "ubicacion" and "direccion" without
        // further queries.
        query.include("ruta.origen");
        query.include("ruta.destino");
        query.include("ruta.escala1");
        query.include("ruta.escala2");
        query.include("ruta.escala3");
        // Only active reservations whose pasajero is the current user are returned.
        query.whereEqualTo("estatus","activo");
        query.include("ruta.conductor");
        query.whereEqualTo("pasajero", ParseUser.getCurrentUser());
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> list, ParseException e) {
                if (e == null) {
                    // The adapter and the click listener share this array, so a list position is
                    // the array index. It is final so the anonymous listener can capture it.
                    final ParseObject[] objects = list.toArray(new ParseObject[list.size()]);
                    ParseObject[] dataList = new ParseObject[list.size()];
                    for (int i = 0; i < list.size(); i++) {
                        dataList[i] = list.get(i);
                    }


                    AsientosPropiosAdapter adapter = new AsientosPropiosAdapter(ProxSalidasActivity.this, R.layout.item_asientos_propios,objects);
                    listaAsientos.setDivider(new ColorDrawable(0xFFFFFF));
                    listaAsientos.setDividerHeight(1);
                    listaAsientos.setAdapter(adapter);
                    listaAsientos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The tapped row's route pointer goes into the shared App.ruta field.
                            // RutaActivity is started with no extras and must take the route from
                            // there.
                            App app = (App) getApplication();
                            app.ruta = objects[position].getParseObject("ruta") ;

                            Intent i = new Intent(ProxSalidasActivity.this, RutaActivity.class);
                            startActivity(i);
                        }
                    });

                    progressDialog.cancel();
                } else {
                    Log.d("mensaje", "No entr\u00f3");
                    // On failure only a log line is written and the previous list content stays.
                    progressDialog.cancel();
                }
            }
        });
    }


    /**
     * Loads up to 50 routes driven by the current user whose estatus is neither "cancelada" nor
     * "noiniciada". The includes fetch the origin, destination, driver and stops with each route.
     * This method opens no dialog of its own and cancels the shared progressDialog field when it
     * finishes.
     */
    public void cargarViajes() {

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Ruta");
        query.include("origen");
        query.include("destino");
        query.include("conductor");
        query.include("escala1");
        query.include("escala2");
        query.include("escala3");
        query.whereNotContainedIn("estatus", Arrays.asList("cancelada","noiniciada"));
        query.setLimit(50);
        // With the limit, this keeps the newest by creation time: a driver with 70 matching routes
        // sees the 50 most recent ones, newest first.
        query.orderByDescending("createdAt");
        query.whereEqualTo("conductor", ParseUser.getCurrentUser());
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> list, ParseException e) {
                if (e == null) {
                    final ParseObject[] objects = list.toArray(new ParseObject[list.size()]);
                    ParseObject[] dataList = new ParseObject[list.size()];
                    for (int i = 0; i < list.size(); i++) {
                        dataList[i] = list.get(i);


                        Log.d("Destino", ""+dataList[i].getParseObject("origen").getString("direccion"));
                    }


                    ViajesPropiosAdapter adapter = new ViajesPropiosAdapter(ProxSalidasActivity.this, R.layout.item_viajes_personales,objects);
                    listaViajes.setDivider(new ColorDrawable(0xFFFFFF));
                    listaViajes.setDividerHeight(1);
                    adapter.notifyDataSetChanged();
                    // A new adapter is set on every resume, so the list always reflects the latest
                    // query and never mixes it with earlier results.
                    listaViajes.setAdapter(adapter);

                    progressDialog.cancel();
                } else {
                    Log.d("mensaje", "No entr\u00f3");
                    progressDialog.cancel();
                }
            }
        });
    }

    /**
     * Sets both tab buttons on every call, so the result never depends on the previous state. true
     * gives the seats tab the selected background and a white label, a white page background, and
     * leaves only listaAsientos visible. false mirrors this for the published-trips tab, with a
     * transparent page background and only listaViajes visible.
     */
    public void cambiarColores(Boolean asientos){
        int sdk = android.os.Build.VERSION.SDK_INT;
        if (asientos) {
            // View.setBackground exists only from API 16 (JELLY_BEAN), so older devices use the
            // deprecated setBackgroundDrawable with the same drawables.
            if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
                asientosReservadosLyt.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_asientos_reservados));
                viajesPublicadosLyt.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_viajes_publicados));
            } else {
                asientosReservadosLyt.setBackground(getResources().getDrawable(R.drawable.background_asientos_reservados));
                viajesPublicadosLyt.setBackground(getResources().getDrawable(R.drawable.background_viajes_publicados));
            }

            backgroundLyt.setBackgroundColor(getResources().getColor(R.color.white));
            // The selected tab's label turns white and the other takes colorPrimary, matching the
            // swapped backgrounds.
            textoAsientosReservados.setTextColor(getResources().getColor(R.color.white));
            textoViajesPublicados.setTextColor(getResources().getColor(R.color.colorPrimary));
            listaAsientos.setVisibility(View.VISIBLE);
            listaViajes.setVisibility(View.GONE);

        } else {
            if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
                asientosReservadosLyt.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_asientos_reservados_noseleccionado));
                viajesPublicadosLyt.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_viajes_publicados_seleccionado));
            } else {
                asientosReservadosLyt.setBackground(getResources().getDrawable(R.drawable.background_asientos_reservados_noseleccionado));
                viajesPublicadosLyt.setBackground(getResources().getDrawable(R.drawable.background_viajes_publicados_seleccionado));
            }

            backgroundLyt.setBackgroundColor(getResources().getColor(R.color.transparent));
            textoViajesPublicados.setTextColor(getResources().getColor(R.color.white));
            textoAsientosReservados.setTextColor(getResources().getColor(R.color.colorPrimary));
            listaAsientos.setVisibility(View.GONE);
            listaViajes.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Runs after onCreate and again each time the screen returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();

        // With no logged-in user, control goes to MainActivity and finish() removes this screen,
        // so Back can't return to it.
        if (ParseUser.getCurrentUser() == null){
            Intent i = new Intent(ProxSalidasActivity.this, MainActivity.class);
            startActivity(i);
            finish();
        }else{
            // Users whose "identificacion" flag is false never get listaViajes filled.
            if (ParseUser.getCurrentUser().getBoolean("identificacion")){
                cargarViajes();
            }
        }

    }

}

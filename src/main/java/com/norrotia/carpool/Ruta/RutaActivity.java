/*
 * Shows one carpool route taken from the application object and lets the viewer act on it
 * according to who they are: the route's driver can start, finish or edit the trip and call
 * passengers, while any other user can reserve or cancel a seat and call the driver. cargaR
 * fetches the route and hands it to cargarDatosRuta, which fills the header, the stop timetable
 * and the prices, then calls cargarAsientos to list the route's non-cancelled PasajeroRuta
 * reservations. onResume runs this chain once with a progress dialog, and a Handler repeats it
 * every five seconds without one until onPause. Prices add each stop's precioAcumulado to the
 * banderazo value read from the Admin row. The ruta field is shared by every handler and replaced
 * by each successful fetch, so increment and put calls always act on the most recently fetched
 * copy.
 */
package com.norrotia.carpool.Ruta;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norrotia.carpool.Activities.EditarRutaActivity;
import com.norrotia.carpool.Adaptadores.AsientoReservadoAdapter;
import com.norrotia.carpool.App.App;
import com.norrotia.carpool.Inicio.EditarTarjetaActivity;
import com.norrotia.carpool.Notifications.CarpoolReceiverLocal;
import com.norrotia.carpool.Perfil.ResenasActivity;
import com.norrotia.carpool.R;
import com.norrotia.carpool.Utils.Utils;
import com.bumptech.glide.Glide;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Needs App.ruta to hold a route before the activity starts, because onCreate reads its estatus at
 * once and every later method works on that object.
 */
public class RutaActivity extends AppCompatActivity{

    ImageView backImg;

    TextView titulo_toolbar, nombreUsuarioTxt, resenasTxt, verMapa, textoCancelarReservacion, textoReservarAsiento, textoEscalas, codigoRutaTxt, textoViajo;
    TextView calificacionesTxt, telefonoTxt, primerHoraTxt, segundaHoraTxt, tercerHoraTxt, cuartaHoraTxt;
    TextView origenTxt, destinoGeneralTxt, segundaEscalaTxt, tercerEscalaTxt, escala1Txt, escala2Txt, escala3Txt, destinoTxt, fechaTxt, informacionAutoTxt;
    TextView precioEscala1Txt, precioEscala2Txt, precioEscala3Txt, precioDestinoTxt, asientosDisponiblesTxt;
    TextView textoDetallesDelViaje, detallesTxt, textoAsientosReservados;
    TextView textoRuta, politicasTxt;

    CircleImageView fotoPerfil, fotoPerfilCalificar;

    LinearLayout editarLyt, reservarAsientoLyt, iniciarViajeLyt, terminarViajeLyt, escala1Escala2Lyt, escala2Escala3Lyt, escala3DestinoLyt;
    LinearLayout cancelarReservacionLyt;

    RelativeLayout botonesUsuarioRelativeLyt;
    ListView listaAsientos;

    int rating=0;
    /**
     * Read once from the Admin row in onCreate and added to every stop price shown in the
     * timetable; it stays 0 if that read fails.
     */
    double banderazoGeneral=0;

    /**
     * Starts as the route held by App and is swapped for the fetched object on each successful
     * refresh in cargaR, so click handlers created earlier still see the latest data through this
     * field.
     */
    ParseObject ruta;
    /**
     * The current user's non-cancelled PasajeroRuta record for this route, assigned only by the
     * reservation query in cargarDatosRuta; the cancel dialog marks it as cancelled, so that query
     * must have returned before the cancel button is used.
     */
    ParseObject asientoCancelado;

    //Spinners
    ParseObject paradaOrigenSeleccionada, paradaDestinoSeleccionada;

    /**
     * Created while the activity is built on the main thread, so the refresh runnable posted to it
     * runs on the UI thread and may touch views directly.
     */
    private Handler handler = new Handler();

    /**
     * Running clock in seconds since midnight: set from the departure time, then increased by each
     * stop's tiempoAcumulado as the timetable is drawn, so each row's time builds on the previous
     * one.
     */
    int segundosGeneralesParadas=0;
    /**
     * Accumulates stop prices while the timetable is drawn; cargarAsientos sets it back to 0 once
     * the seat list query finishes, so it does not keep growing across refreshes.
     */
    Double precioGeneral=0.00;
    final int MINUTES_IN_AN_HOUR = 60;
    final int SECONDS_IN_A_MINUTE = 60;

    /**
     * Indexed by Calendar.MONTH, which runs 0 to 11, so index 0 is the first month.
     */
    String[] meses = new String[]{"ene","feb","mar","abr","may","jun","jul","ago","sep","oct","nov","dic"};
    /**
     * Indexed by Calendar.DAY_OF_WEEK, which runs 1 (Sunday) to 7 (Saturday); index 1 gives "dom"
     * and index 7 "sáb", and index 0 is never reached.
     */
    String[] dias = new String[]{"sáb","dom","lun","mar","mié","jue","vie","sáb"};

    /**
     * Uses the device locale's decimal symbol and no minimum integer digits, so 115.0 prints as
     * "115" and 0.5 as ".5".
     */
    DecimalFormat df2 = new DecimalFormat(".##");

    EditText comentarioEdtTxt;
    /**
     * Parallel to the spinner lists in reservarAsiento but without their placeholder entry, so
     * spinner position p maps to index p - 1 here.
     */
    ArrayList<ParseObject> origenArray = new ArrayList<>();
    ArrayList<ParseObject> destinoArray = new ArrayList<>();

    double sumaTotal=0;
    boolean tieneAsientos = false;

    /**
     * Wires every view and click listener, sets the start/finish buttons from the route status and
     * loads the banderazo; data loading itself waits for onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ruta);

        // The route is handed over through the application object, not the Intent, so App.ruta
        // must be set by whoever starts this screen.
        App app = (App) getApplication();
        ruta = app.ruta;

        backImg = (ImageView)findViewById(R.id.backImg);

        fotoPerfil = (CircleImageView)findViewById(R.id.fotoPerfil);

        editarLyt = (LinearLayout)findViewById(R.id.editarLyt);
        cancelarReservacionLyt = (LinearLayout)findViewById(R.id.cancelarReservacionLyt);
        reservarAsientoLyt = (LinearLayout)findViewById(R.id.reservarAsientoLyt);
        iniciarViajeLyt = (LinearLayout)findViewById(R.id.iniciarViajeLyt);
        terminarViajeLyt = (LinearLayout)findViewById(R.id.terminarViajeLyt);
        escala1Escala2Lyt = (LinearLayout)findViewById(R.id.escala1Escala2Lyt);
        escala2Escala3Lyt = (LinearLayout)findViewById(R.id.escala2Escala3Lyt);
        escala3DestinoLyt = (LinearLayout)findViewById(R.id.escala3DestinoLyt);

        botonesUsuarioRelativeLyt = (RelativeLayout)findViewById(R.id.botonesUsuarioRelativeLyt);

        listaAsientos = (ListView)findViewById(R.id.listaAsientos);

        titulo_toolbar = (TextView)findViewById(R.id.titulo_toolbar);
        nombreUsuarioTxt = (TextView)findViewById(R.id.nombreUsuarioTxt);
        resenasTxt = (TextView)findViewById(R.id.resenasTxt);
        calificacionesTxt= (TextView)findViewById(R.id.calificacionesTxt);
        telefonoTxt = (TextView)findViewById(R.id.telefonoTxt);
        primerHoraTxt = (TextView)findViewById(R.id.primerHoraTxt);
        segundaHoraTxt = (TextView)findViewById(R.id.segundaHoraTxt);
        tercerHoraTxt= (TextView)findViewById(R.id.tercerHoraTxt);
        cuartaHoraTxt = (TextView)findViewById(R.id.cuartaHoraTxt);
        origenTxt= (TextView)findViewById(R.id.origenTxt);
        destinoGeneralTxt= (TextView)findViewById(R.id.destinoGeneralTxt);
        precioEscala1Txt = (TextView)findViewById(R.id.precioEscala1Txt);
        escala1Txt= (TextView)findViewById(R.id.escala1Txt);
        segundaEscalaTxt= (TextView)findViewById(R.id.segundaEscalaTxt);
        precioEscala2Txt = (TextView)findViewById(R.id.precioEscala2Txt);
        escala2Txt= (TextView)findViewById(R.id.escala2Txt);
        tercerEscalaTxt= (TextView)findViewById(R.id.tercerEscalaTxt);
        precioEscala3Txt = (TextView)findViewById(R.id.precioEscala3Txt);
        escala3Txt= (TextView)findViewById(R.id.escala3Txt);
        destinoTxt= (TextView)findViewById(R.id.destinoTxt);
        precioDestinoTxt = (TextView)findViewById(R.id.precioDestinoTxt);
        asientosDisponiblesTxt = (TextView)findViewById(R.id.asientosDisponiblesTxt);
        textoDetallesDelViaje=(TextView)findViewById(R.id.textoDetallesDelViaje);
        detallesTxt = (TextView)findViewById(R.id.detallesTxt);
        textoAsientosReservados = (TextView)findViewById(R.id.textoAsientosReservados);
        textoCancelarReservacion = (TextView) findViewById(R.id.textoCancelarReservacion);
        textoReservarAsiento = (TextView)findViewById(R.id.textoReservarAsiento);
        textoEscalas = (TextView) findViewById(R.id.textoEscalas);
        textoRuta = (TextView) findViewById(R.id.textoRuta);
        politicasTxt = (TextView)findViewById(R.id.politicasTxt);
        verMapa = (TextView) findViewById(R.id.verMapa);
        fechaTxt = (TextView)findViewById(R.id.fechaTxt);
        informacionAutoTxt = (TextView)findViewById(R.id.informacionAutoTxt);
        textoViajo = (TextView)findViewById(R.id.textoViajo);
        codigoRutaTxt  = (TextView)findViewById(R.id.codigoRutaTxt);

        // Each createFromAsset call loads the font file from the APK assets; a missing file throws
        // at startup.
        Typeface tflight = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Light.otf");
        Typeface tfbold = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Bold.otf");
        Typeface tfbook = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Book.otf");

        titulo_toolbar.setTypeface(tflight);
        nombreUsuarioTxt.setTypeface(tflight);
        resenasTxt.setTypeface(tflight);
        calificacionesTxt.setTypeface(tflight);
        telefonoTxt.setTypeface(tflight);
        primerHoraTxt.setTypeface(tflight);
        segundaHoraTxt.setTypeface(tflight);
        tercerHoraTxt.setTypeface(tflight);
        cuartaHoraTxt.setTypeface(tflight);
        origenTxt.setTypeface(tfbook);
        destinoGeneralTxt.setTypeface(tfbook);
        precioEscala1Txt.setTypeface(tflight);
        escala1Txt.setTypeface(tflight);
        segundaEscalaTxt.setTypeface(tflight);
        precioEscala2Txt.setTypeface(tflight);
        escala2Txt.setTypeface(tflight);
        tercerEscalaTxt.setTypeface(tflight);
        precioEscala3Txt.setTypeface(tflight);
        escala3Txt.setTypeface(tflight);
        destinoTxt.setTypeface(tflight);
        precioDestinoTxt.setTypeface(tfbook);
        asientosDisponiblesTxt.setTypeface(tflight);
        informacionAutoTxt.setTypeface(tflight);
        textoDetallesDelViaje.setTypeface(tflight);
        detallesTxt.setTypeface(tflight);
        textoAsientosReservados.setTypeface(tflight);
        textoCancelarReservacion.setTypeface(tfbold);
        textoReservarAsiento.setTypeface(tfbold);
        textoEscalas.setTypeface(tfbook);
        textoRuta.setTypeface(tfbook);
        politicasTxt.setTypeface(tfbook);
        verMapa.setTypeface(tfbold);
        fechaTxt.setTypeface(tflight);
        textoViajo.setTypeface(tflight);

        // Only these three statuses set the start/finish buttons here; any other status leaves
        // both at their layout defaults, and cargarDatosRuta later shows the finish button again
        // whenever the status is "iniciada".
        if(ruta.getString("estatus").equals("activa")) {
            iniciarViajeLyt.setVisibility(View.VISIBLE);
            terminarViajeLyt.setVisibility(View.GONE);
        }else if(ruta.getString("estatus").equals("iniciada")) {
            iniciarViajeLyt.setVisibility(View.GONE);
            terminarViajeLyt.setVisibility(View.VISIBLE);
        }else if(ruta.getString("estatus").equals("terminada")) {
            iniciarViajeLyt.setVisibility(View.GONE);
            terminarViajeLyt.setVisibility(View.GONE);
        }

        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        verMapa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(RutaActivity.this, MapaRutaActivity.class);
                startActivity(intent);

            }
        });

        // The reviews screen finds whose reviews to show through App.usuario, so the driver is
        // stored there before it starts.
        resenasTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                App app = (App) getApplication();
                Intent intent = new Intent(RutaActivity.this, ResenasActivity.class);
                app.usuario=ruta.getParseObject("conductor");
                startActivity(intent);

            }
        });

        // Cancelling a reservation asks for confirmation first; only the accept button changes
        // data, while the cancel button just closes the dialog.
        cancelarReservacionLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Dialog dialog = new Dialog(RutaActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_asiento_reservado);
                dialog.setCanceledOnTouchOutside(false);

                LinearLayout aceptarLyt = (LinearLayout) dialog.findViewById(R.id.aceptarLyt);
                LinearLayout cancelarLyt = (LinearLayout) dialog.findViewById(R.id.cancelarLyt);
                TextView textoCancelar = (TextView) dialog.findViewById(R.id.textoMensaje);

                textoCancelar.setText("¿Seguro que deseas cancelar tu reservación?. Se te hará un cargo según la política de cancelación.");

                // On accept the route's reserved count drops by one, the buttons flip back to the
                // reserve state, the passenger record is marked "cancelado" and the screen reloads
                // with a progress dialog.
                aceptarLyt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Si la ruta se cancela
                        //Reducir asientos reservados en uno
                        ruta.increment("asientosReservados", -1);
                        Log.i("Numero de asientos",""+ruta.getInt("asientosReservados"));

                        // The route count is saved in the background while the passenger record
                        // below is saved synchronously, so the two writes finish independently of
                        // each other.
                        ruta.saveInBackground();

                        reservarAsientoLyt.setVisibility(View.VISIBLE);
                        cancelarReservacionLyt.setVisibility(View.GONE);
                        System.out.println("Que trae antes "+ruta.getString("estatus"));
                        // The driver's phone is hidden once the user no longer holds a seat,
                        // matching what cargarDatosRuta shows for users without a reservation.
                        telefonoTxt.setVisibility(View.GONE);
                        asientoCancelado.put("estatus","cancelado");

                        // save() blocks the UI thread until the server answers; a failure is only
                        // printed and the reload below still runs.
                        try {
                            asientoCancelado.save();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        System.out.println("Que trae despues "+ruta.getString("estatus"));
                        //Cerrar cuadro de dialogo
                        dialog.dismiss();
                        //Cargar datos
                        cargarDatosRuta(ruta,true);
                    }
                });

                cancelarLyt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });


                dialog.show();

            }
        });

        telefonoTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only users who are not this route's driver get the call dialog; the driver
                // tapping their own number does nothing.
                if(!ruta.getParseObject("conductor").getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {


                final Dialog dialog = new Dialog(RutaActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_cerrar_sesion);
                dialog.setCanceledOnTouchOutside(false);

                LinearLayout cancelarLyt = (LinearLayout)dialog.findViewById(R.id.cancelarLyt);
                LinearLayout aceptarLyt = (LinearLayout)dialog.findViewById(R.id.aceptarLyt);

                TextView textoLlamar = (TextView)dialog.findViewById(R.id.textoCerrar);

                textoLlamar.setText("¿Seguro que desea llamar al conductor?");

                cancelarLyt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                aceptarLyt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_CALL dials directly and is started only when CALL_PHONE is
                        // already granted; without the permission the tap does nothing and the
                        // dialog stays open.
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ruta.getParseObject("conductor").getString("numeroCelular")));
                        if (ActivityCompat.checkSelfPermission(RutaActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {

                            startActivity(intent);
                            dialog.dismiss();
                        }
                    }
                });



                dialog.show();
            }}
        });

        reservarAsientoLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A signed-in user whose card is not marked complete is sent to the card screen
                // instead of reserving; everyone else, including a null current user, goes
                // straight to reservarAsiento.
                if(ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().isAuthenticated() && !ParseUser.getCurrentUser().getBoolean("tarjetaCompleta")){
                    final Dialog dialog = new Dialog(RutaActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setContentView(R.layout.mensaje_ruta_creada);

                    LinearLayout aceptarLyt = (LinearLayout)dialog.findViewById(R.id.aceptarLyt);
                    TextView textoMsj = (TextView)dialog.findViewById(R.id.textoMsj);
                    textoMsj.setText("Por favor ingresa una tarjeta antes de continuar. PERFIL -> EDITAR -> EDITAR PERFIL");

                    aceptarLyt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            Intent intent = new Intent(RutaActivity.this,EditarTarjetaActivity.class);
                            startActivity(intent);
                        }
                    });

                    dialog.show();

                }else{
                    reservarAsiento();
                }


            }
        });

        politicasTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(RutaActivity.this,PoliticasActivity.class);
                startActivity(intent);
            }
        });

        // false starts the trip, setting the status to "iniciada".
        iniciarViajeLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detallesViaje(false);

            }
        });

        // true finishes the trip, setting the status to "terminada" and asking the driver for a
        // comment.
        terminarViajeLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detallesViaje(true);
            }
        });

        editarLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                App app = (App)getApplication();
                // The progress dialog is closed again in both branches before anything slow
                // happens, so it only flashes briefly.
                final ProgressDialog progressDialog = ProgressDialog.show(RutaActivity.this, "Cargando...", "");

                // Only an active route may be edited; for any other status the tap closes the
                // dialog and does nothing else. The route goes to the editor through
                // App.editRoute.
                if(ruta.getString("estatus").equals("activa")) {

                    progressDialog.cancel();

                    app.editRoute= ruta;

                    Intent i = new Intent(RutaActivity.this, EditarRutaActivity.class);
                    startActivity(i);
                }else{

                progressDialog.cancel();

                }

        }
        });

        // getFirst() is a synchronous network call on the UI thread; if it throws,
        // banderazoGeneral stays 0 and every displayed stop price lacks the banderazo.
        ParseQuery<ParseObject> queryAdmin = ParseQuery.getQuery("Admin");
        try {
            ParseObject admin  = queryAdmin.getFirst();
            double banderazo = admin.getDouble("banderazo");
            banderazoGeneral=banderazo;
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Each return to the screen reloads the route with a progress dialog and restarts the
     * five-second refresh loop.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Clears Glide's in-memory image cache so the driver photo is loaded again instead of
        // shown from memory.
        Glide.get(this).clearMemory();

        cargaR(ruta,true);

        // The first background refresh runs five seconds after resuming; the runnable then
        // schedules itself.
        handler.postDelayed(runnable, 5000);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // onResume posts the refresh again.
        handler.removeCallbacks(runnable);
    }

    /**
     * Removes the pending refresh so the handler holds no callback for a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        handler.removeCallbacks(runnable);
    }

    /**
     * Background refresh: reloads the route without a progress dialog and posts itself again after
     * 5000 ms, forming a loop that only removeCallbacks stops.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {

            cargaR(ruta,false);

            handler.postDelayed(this, 5000);

        }
    };

    /**
     * Fetches the latest copy of rutar from the server and, only on success, stores it in ruta and
     * redraws the screen; loader decides whether cargarDatosRuta shows a progress dialog.
     */
    public void cargaR(final ParseObject rutar, final Boolean loader) {

        // The cancel button stays hidden until the reservation query in cargarDatosRuta confirms
        // the user holds an active seat on an active route.
        cancelarReservacionLyt.setVisibility(View.GONE);

        rutar.fetchInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {

                // On a failed fetch the screen keeps the route it shows; the next refresh tries again.
                if (e == null) {
                    ruta  = parseObject;

                    cargarDatosRuta(parseObject,loader);
                }

            }
        });

    }

    /**
     * Fills the whole screen from rutaSeleccionada: date, driver block and role-specific buttons,
     * seat count, route code, timetable with prices per stop, trip details, and finally the seat
     * list via cargarAsientos. Several steps read related objects synchronously, so it runs slow
     * work on the UI thread.
     */
    public void cargarDatosRuta(final ParseObject rutaSeleccionada,Boolean loader){

        ProgressDialog progressDialog = null;
        // The dialog is shown only on explicit loads (onResume, after reserving or cancelling),
        // never on the five-second background refresh.
        if(loader) {
            progressDialog = ProgressDialog.show(this, this.getString(R.string.cargando), "", true, false, null);
        }

        Calendar salida = Calendar.getInstance();
        TimeZone tz = salida.getTimeZone();
        salida.setTimeZone(tz);

        salida.setTime(rutaSeleccionada.getDate("fechaSalida"));
        System.out.println(salida.get(Calendar.DAY_OF_WEEK) + "  " +  salida.getTime());
        // Example: DAY_OF_WEEK 4 picks "mié" and MONTH 2 picks "mar", giving "mié <day> de mar del
        // <year>".
        fechaTxt.setText(dias[salida.get(Calendar.DAY_OF_WEEK)] + " " + salida.get(Calendar.DAY_OF_MONTH) + " de " + meses[salida.get(Calendar.MONTH)] + " del " + salida.get(Calendar.YEAR));

        if(rutaSeleccionada.getParseObject("conductor") != null) {
            ParseObject conductor = null;
            try {
                // fetchIfNeeded() loads the route synchronously only when its data is not yet
                // available locally, then the driver pointer is read from it.
                conductor = rutaSeleccionada.fetchIfNeeded().getParseObject("conductor");
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Driver view: no reserve or cancel buttons, the driver's own phone and car info are
            // shown, and the start/finish buttons appear unless the route is cancelled.
            if(conductor.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {

                cancelarReservacionLyt.setVisibility(View.GONE);
                reservarAsientoLyt.setVisibility(View.GONE);

                // A cancelled route hides the driver's trip buttons entirely.
                if(!rutaSeleccionada.getString("estatus").equals("cancelada")){
                    botonesUsuarioRelativeLyt.setVisibility(View.VISIBLE);
                }else{
                    botonesUsuarioRelativeLyt.setVisibility(View.GONE);
                }

                telefonoTxt.setVisibility(View.VISIBLE);

                textoViajo.setVisibility(View.VISIBLE);

                // Loads the driver's car line; if no Auto row is found, cargarAuto leaves the
                // screen.
                cargarAuto(conductor);

                if(progressDialog != null){
                    progressDialog.cancel();
                }


            }else{

                // Passenger view: looks up the current user's reservation on this route, with its
                // boarding and alighting stops included, to decide which buttons to show.
                ParseQuery<ParseObject> query = ParseQuery.getQuery("PasajeroRuta");
                query.whereEqualTo("pasajero",ParseUser.getCurrentUser());
                query.include("origenPasajero");
                query.include("destinoPasajero");
                query.whereEqualTo("ruta",rutaSeleccionada);
                // Cancelled records are excluded, so a returned object is a live reservation and a
                // missing one leaves the buttons as they were.
                query.whereNotEqualTo("estatus","cancelado");
                query.getFirstInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject object, ParseException e) {
                        if(object!=null){
                            if(object.getString("estatus").equals("cancelado")){

                                reservarAsientoLyt.setVisibility(View.VISIBLE);
                                botonesUsuarioRelativeLyt.setVisibility(View.GONE);

                                telefonoTxt.setVisibility(View.GONE);

                                cancelarReservacionLyt.setVisibility(View.GONE);
                                asientoCancelado=object;

                            }
                            else{
                                // A live reservation hides the reserve button; cancelling is
                                // offered only while the route is still "activa", so a started or
                                // finished trip cannot be cancelled from here.
                                reservarAsientoLyt.setVisibility(View.GONE);
                                botonesUsuarioRelativeLyt.setVisibility(View.GONE);

                                if (rutaSeleccionada.getString("estatus").equals("activa")) {
                                    cancelarReservacionLyt.setVisibility(View.VISIBLE);

                                }
                                // Stored so the cancel dialog in onCreate can mark this exact
                                // record as cancelled.
                                asientoCancelado=object;


                            }


                        }

                    }
                });

                // The progress dialog closes without waiting for the reservation query, so the
                // buttons may change a moment after it disappears.
                if(progressDialog != null){
                    progressDialog.cancel();
                }

            }

            // The photo is loaded by URL through Glide; without a fotoPerfil file the view keeps
            // whatever it showed before.
            if( conductor.getParseFile("fotoPerfil") != null) {
                ParseFile file = conductor.getParseFile("fotoPerfil");

                Glide.with(this)
                        .load(file.getUrl())
                        .into(fotoPerfil);
            }

            // The name is shown only when both parts exist, upper-cased, for example "ANA" and
            // "RUIZ" become "ANA RUIZ".
            if( conductor.getString("nombre") != null && conductor.getString("apellido") != null) {

                nombreUsuarioTxt.setText(conductor.getString("nombre").toUpperCase() + " " + conductor.getString("apellido").toUpperCase());

            }

            try {
                // A rating of 0 is taken as no rating and leaves the text unchanged; otherwise it
                // is shown with one decimal, so 4.56 appears as "4.6".
                if(conductor.fetchIfNeeded().getDouble("rating") != 0) {

                    DecimalFormat df2 = new DecimalFormat(".#");

                    calificacionesTxt.setText(df2.format(conductor.fetchIfNeeded().getDouble("rating")));

                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if(conductor.getString("numeroCelular") != null) {
                telefonoTxt.setText(conductor.getString("numeroCelular"));
            }

            if(progressDialog != null){
                progressDialog.cancel();
            }
        }

        // Shown only for routes with a positive seat total; the number is seats left, clamped at 0
        // by calculaAsientos.
        if(rutaSeleccionada.getInt("asientos")>0){
            asientosDisponiblesTxt.setText(getResources().getString(R.string.asientos) + " " + calculaAsientos(rutaSeleccionada));
        }


        // The route code shown to users is the server object id.
        codigoRutaTxt.setText(rutaSeleccionada.getObjectId());

        if(rutaSeleccionada.getDate("fechaSalida") != null){
            Calendar displayDate = Calendar.getInstance();
            displayDate.setTime(rutaSeleccionada.getDate("fechaSalida"));
            TimeZone zonaDisplay = displayDate.getTimeZone();
            displayDate.setTimeZone(zonaDisplay);
            // "H" gives the hour without a leading zero, so a 7:05 departure yields "7:05".
            String hour = new SimpleDateFormat("H:mm").format(displayDate.getTime());

            primerHoraTxt.setText(hour);

            // The departure text is turned into seconds since midnight: "7:05" gives 7*3600 + 5*60
            // = 25500, which seeds the timetable clock.
            String[] units = hour.split(":");
            int horas = Integer.parseInt(units[0]); //first element
            int minutos = Integer.parseInt(units[1]);

            int horasSegundos =horas*3600;
            int minutosSegundos=minutos*60;
            int segundosGenerales = horasSegundos+minutosSegundos;

            segundosGeneralesParadas=segundosGenerales;
            Log.i("Cantidad segundos: ", "" + segundosGeneralesParadas);

        }

        // A started route always shows the finish button and hides the start button, whatever
        // onCreate set.
        if(rutaSeleccionada.getString("estatus").equals("iniciada")){
            terminarViajeLyt.setVisibility(View.VISIBLE);
            iniciarViajeLyt.setVisibility(View.GONE);
        }

        // Only the text before the first comma of the address is shown, trimmed, so "A, B, C"
        // displays as "A".
        if(rutaSeleccionada.getParseObject("origen") != null) {
            ParseObject objetoOrigen = rutaSeleccionada.getParseObject("origen");
            String[] origen = objetoOrigen.getString("direccion").split(",");
            origenTxt.setText(origen[0].trim());
        }

        if(rutaSeleccionada.getParseObject("destino") != null) {
            ParseObject objetoDestino = rutaSeleccionada.getParseObject("destino");
            String[] destino = objetoDestino.getString("direccion").split(",");
            destinoGeneralTxt.setText(destino[0].trim());
            // The headline price is the sum of precioAcumulado over all stops of ruta (see
            // getPrecio) plus the banderazo; with stops at 0, 40 and 60 and a banderazo of 15 it
            // shows "$115".
            double precio =  getPrecio(ruta)+banderazoGeneral;
            precioDestinoTxt.setText("$"+df2.format(precio));
        }

        //Monto general

        if(rutaSeleccionada.getParseObject("escala1") !=null && rutaSeleccionada.getParseObject("escala2") !=null) {

            // First timetable row: escala1 followed by escala2. It shows escala1's name and
            // arrival time and puts the price of the following stop, plus banderazo, in
            // precioEscala1Txt.
            escala1Escala2Lyt.setVisibility(View.VISIBLE);

            ParseObject objetoEscala1 = rutaSeleccionada.getParseObject("escala1");
            String[] escala1 = objetoEscala1.getString("direccion").split(",");
            escala1Txt.setText(escala1[0].trim());

            // The clock advances by escala1's tiempoAcumulado, so with a 25500 s departure and
            // 1800 s added the total is 27300 s.
            int segundosGenerales =segundosGeneralesParadas+objetoEscala1.getInt("tiempoAcumulado");
            segundosGeneralesParadas=segundosGenerales;
            Log.i("Cantidad segundos: ", "" + segundosGeneralesParadas);

            double precioObjeto1 = objetoEscala1.getDouble("precioAcumulado");
            precioGeneral= precioGeneral+precioObjeto1;

            // 27300 s is 455 minutes, giving 455 % 60 = 35 minutes and 455 / 60 = 7 hours, shown
            // as "07:35".
            int totalMinutes = segundosGenerales / SECONDS_IN_A_MINUTE;
            int minutes = totalMinutes % MINUTES_IN_AN_HOUR;
            int hours = totalMinutes / MINUTES_IN_AN_HOUR;

            // Setting the hour on a lenient Calendar rolls values past 23 into the next day, so 25
            // hours displays as "01".
            Calendar newHour = Calendar.getInstance();
            newHour.set(Calendar.HOUR_OF_DAY, hours);
            newHour.set(Calendar.MINUTE, minutes);
            newHour.set(Calendar.SECOND, 0);

            // The next stop's label shows its full address, not the trimmed first part used for
            // escala1.
            segundaEscalaTxt.setText(rutaSeleccionada.getParseObject("escala2").getString("direccion"));

            segundaHoraTxt.setText(String.format("%02d:%02d", newHour.get(Calendar.HOUR_OF_DAY), newHour.get(Calendar.MINUTE)));

            ParseObject objetoDestino = rutaSeleccionada.getParseObject("escala2");

            // The price shown is the following stop's own precioAcumulado plus the banderazo, not
            // a running total.
            double precioDestino = objetoDestino.getDouble("precioAcumulado")+banderazoGeneral;
            precioGeneral=precioGeneral+precioDestino;
            precioEscala1Txt.setText("$"+df2.format(precioDestino));

        }else if(rutaSeleccionada.getParseObject("escala1") !=null && rutaSeleccionada.getParseObject("destino") !=null){

            // Same row when the route has escala1 but no escala2: the following stop is the final
            // destination instead.
            escala1Escala2Lyt.setVisibility(View.VISIBLE);

            ParseObject objetoEscala1 = rutaSeleccionada.getParseObject("escala1");
            String[] escala1 = objetoEscala1.getString("direccion").split(",");
            escala1Txt.setText(escala1[0].trim());

            int segundosGenerales =segundosGeneralesParadas+objetoEscala1.getInt("tiempoAcumulado");
            segundosGeneralesParadas=segundosGenerales;
            Log.i("Cantidad segundos: ", "" + segundosGeneralesParadas);

            double precioObjeto1 = objetoEscala1.getDouble("precioAcumulado");
            precioGeneral= precioGeneral+precioObjeto1;

            int totalMinutes = segundosGenerales / SECONDS_IN_A_MINUTE;
            int minutes = totalMinutes % MINUTES_IN_AN_HOUR;
            int hours = totalMinutes / MINUTES_IN_AN_HOUR;

            segundaEscalaTxt.setText(rutaSeleccionada.getParseObject("destino").getString("direccion"));

            Calendar newHour = Calendar.getInstance();
            newHour.set(Calendar.HOUR_OF_DAY, hours);
            newHour.set(Calendar.MINUTE, minutes);
            newHour.set(Calendar.SECOND, 0);

            segundaHoraTxt.setText(String.format("%02d:%02d", newHour.get(Calendar.HOUR_OF_DAY), newHour.get(Calendar.MINUTE)));

            ParseObject objetoDestino = rutaSeleccionada.getParseObject("destino");

            double precioDestino = objetoDestino.getDouble("precioAcumulado")+banderazoGeneral;
            precioGeneral=precioGeneral+precioDestino;
            precioEscala1Txt.setText("$"+df2.format(precioDestino));

        }


        // Second timetable row: escala2 followed by escala3, with the escala3 price shown in
        // precioEscala2Txt. The clock continues from the value left by the first row.
        if(rutaSeleccionada.getParseObject("escala2") !=null && rutaSeleccionada.getParseObject("escala3") !=null) {

            escala2Escala3Lyt.setVisibility(View.VISIBLE);

            ParseObject objetoEscala1 = rutaSeleccionada.getParseObject("escala2");
            String[] escala1 = objetoEscala1.getString("direccion").split(",");
            escala2Txt.setText(escala1[0].trim());

            int segundosGenerales =segundosGeneralesParadas+objetoEscala1.getInt("tiempoAcumulado");
            segundosGeneralesParadas=segundosGenerales;
            Log.i("Cantidad segundos: ", "" + segundosGeneralesParadas);

            double precioObjeto1 = objetoEscala1.getDouble("precioAcumulado");
            precioGeneral= precioGeneral+precioObjeto1;

            int totalMinutes = segundosGenerales / SECONDS_IN_A_MINUTE;
            int minutes = totalMinutes % MINUTES_IN_AN_HOUR;
            int hours = totalMinutes / MINUTES_IN_AN_HOUR;

            Calendar newHour = Calendar.getInstance();
            newHour.set(Calendar.HOUR_OF_DAY, hours);
            newHour.set(Calendar.MINUTE, minutes);
            newHour.set(Calendar.SECOND, 0);

            tercerEscalaTxt.setText(rutaSeleccionada.getParseObject("escala3").getString("direccion"));

            tercerHoraTxt.setText(String.format("%02d:%02d", newHour.get(Calendar.HOUR_OF_DAY), newHour.get(Calendar.MINUTE)));

            ParseObject objetoDestino = rutaSeleccionada.getParseObject("escala3");

            double precioDestino = objetoDestino.getDouble("precioAcumulado")+banderazoGeneral;
            precioGeneral=precioGeneral+precioDestino;
            precioEscala2Txt.setText("$"+df2.format(precioDestino));
        } else if(rutaSeleccionada.getParseObject("escala2") !=null && rutaSeleccionada.getParseObject("destino") !=null){

            // Same second row when there is no escala3: the following stop is the final
            // destination.
            escala2Escala3Lyt.setVisibility(View.VISIBLE);

            ParseObject objetoEscala1 = rutaSeleccionada.getParseObject("escala2");
            String[] escala1 = objetoEscala1.getString("direccion").split(",");
            escala2Txt.setText(escala1[0].trim());

            int segundosGenerales =segundosGeneralesParadas+objetoEscala1.getInt("tiempoAcumulado");
            segundosGeneralesParadas=segundosGenerales;
            Log.i("Cantidad segundos: ", "" + segundosGeneralesParadas);

            double precioObjeto1 = objetoEscala1.getDouble("precioAcumulado");
            precioGeneral= precioGeneral+precioObjeto1;

            int totalMinutes = segundosGenerales / SECONDS_IN_A_MINUTE;
            int minutes = totalMinutes % MINUTES_IN_AN_HOUR;
            int hours = totalMinutes / MINUTES_IN_AN_HOUR;

            tercerEscalaTxt.setText(rutaSeleccionada.getParseObject("destino").getString("direccion"));

            // Hours and minutes are formatted directly without a Calendar, so here an hour count
            // past 23 is printed as it is.
            tercerHoraTxt.setText(String.format("%02d:%02d", hours, minutes));

            ParseObject objetoDestino = rutaSeleccionada.getParseObject("destino");

            double precioDestino = objetoDestino.getDouble("precioAcumulado")+banderazoGeneral;
            precioGeneral=precioGeneral+precioDestino;
            precioEscala2Txt.setText("$"+df2.format(precioDestino));

        }

        // Third row: escala3 followed by the destination, with the destination price in
        // precioEscala3Txt and the time in cuartaHoraTxt.
        if(rutaSeleccionada.getParseObject("escala3") !=null && rutaSeleccionada.getParseObject("destino") !=null) {

            escala3DestinoLyt.setVisibility(View.VISIBLE);

            ParseObject objetoEscala1 = rutaSeleccionada.getParseObject("escala3");
            String[] escala1 = objetoEscala1.getString("direccion").split(",");
            escala3Txt.setText(escala1[0].trim());

            int segundosGenerales =segundosGeneralesParadas+objetoEscala1.getInt("tiempoAcumulado");
            segundosGeneralesParadas=segundosGenerales;
            Log.i("Cantidad segundos: ", "" + segundosGeneralesParadas);

            double precioObjeto1 = objetoEscala1.getDouble("precioAcumulado");
            precioGeneral= precioGeneral+precioObjeto1;

            int totalMinutes = segundosGenerales / SECONDS_IN_A_MINUTE;
            int minutes = totalMinutes % MINUTES_IN_AN_HOUR;
            int hours = totalMinutes / MINUTES_IN_AN_HOUR;

            destinoTxt.setText(rutaSeleccionada.getParseObject("destino").getString("direccion"));

            cuartaHoraTxt.setText(String.format("%02d:%02d", hours, minutes));

            ParseObject objetoDestino = rutaSeleccionada.getParseObject("destino");

            double precioDestino = objetoDestino.getDouble("precioAcumulado")+banderazoGeneral;
            precioGeneral= precioGeneral+precioDestino;
            precioEscala3Txt.setText("$"+df2.format(precioDestino));

        }

        // Trip notes written by the driver; the view keeps its previous text when the field is
        // absent.
        if(rutaSeleccionada.getString("detallesDelViaje") != null) {
            detallesTxt.setText(rutaSeleccionada.getString("detallesDelViaje"));
        }

        // The seat list is reloaded on every redraw, with or without its own progress dialog
        // according to loader.
        cargarAsientos(loader);
    }

    /**
     * Fills a new UserCommentRating object with the rating, the route's driver, the current user
     * and the typed comment, but only when rating is not 0.
     */
    public void calificar(int rating){

        ParseObject calificacion = new ParseObject("UserCommentRating");

        if(rating != 0) {

            calificacion.put("rating",rating);

            Log.i("reseña", "" + rating);

            if(ruta.getParseObject("conductor") != null) {
                calificacion.put("conductor",ruta.getParseObject("conductor"));

                Log.i("reseña", "" + ruta.getParseObject("conductor"));
            }

            if(ParseUser.getCurrentUser() != null) {
                calificacion.put("pasajero",ParseUser.getCurrentUser());
                Log.i("reseña", "" + ParseUser.getCurrentUser());
            }

            // The comment is stored only when the text box is not empty.
            if(!comentarioEdtTxt.getText().toString().equals("")) {
                calificacion.put("comentario",comentarioEdtTxt.getText().toString());
                Log.i("reseña", "" + comentarioEdtTxt.getText().toString());
            }



        }

}

    /**
     * Moves the route to its next state: true finishes the trip and asks the driver for a comment,
     * false starts it and reminds the driver to select passengers. Both paths end by saving the
     * route and reloading the seat list.
     */
    public void detallesViaje(Boolean terminar){

        if(terminar){

            terminarViajeLyt.setVisibility(View.GONE);
            iniciarViajeLyt.setVisibility(View.GONE);

            // The new status is only set locally here; it reaches the server through the
            // saveInBackground call at the end of the method, which runs right after the dialog
            // opens, whatever the driver then chooses.
            ruta.put("estatus","terminada");

            final Dialog dialog = new Dialog(RutaActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_comentario_chofer);
            dialog.setCanceledOnTouchOutside(false);

            LinearLayout cancelarLyt = (LinearLayout)dialog.findViewById(R.id.cancelarLyt);
            LinearLayout guardarLyt = (LinearLayout)dialog.findViewById(R.id.guardarLyt);


            final EditText comentarioEdtTxt = (EditText)dialog.findViewById(R.id.comentarioEdtTxt);

            cancelarLyt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            guardarLyt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty comment keeps the dialog open and only shows a toast; a non-empty
                    // one is saved as a ComentarioChofer row linked to the current user.
                    if(!comentarioEdtTxt.getText().toString().equals("")){
                        ParseObject comentario = new ParseObject("ComentarioChofer");
                        comentario.put("usuario",ParseUser.getCurrentUser());
                        comentario.put("comentario",comentarioEdtTxt.getText().toString());
                        comentario.saveInBackground();

                        dialog.dismiss();

                        final Dialog dialogMsj = new Dialog(RutaActivity.this);
                        dialogMsj.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialogMsj.setCanceledOnTouchOutside(false);
                        dialogMsj.setContentView(R.layout.mensaje_ruta_creada);

                        LinearLayout aceptarLyt = (LinearLayout)dialogMsj.findViewById(R.id.aceptarLyt);
                        TextView textoMsj = (TextView)dialogMsj.findViewById(R.id.textoMsj);
                        textoMsj.setText("Si planeas hacer el viaje nuevamente, no olvides activar la ruta en Próximas Salidas.");

                        aceptarLyt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogMsj.dismiss();
                            }
                        });

                        dialogMsj.show();

                    }else{
                        Toast.makeText(RutaActivity.this, "Agrega un comentario",Toast.LENGTH_LONG).show();
                    }

                }
            });


            dialog.show();

        }else{

            // Starting the trip swaps the start button for the finish button immediately, before
            // the save completes.
            terminarViajeLyt.setVisibility(View.VISIBLE);
            iniciarViajeLyt.setVisibility(View.GONE);

            ruta.put("estatus","iniciada");

            final Dialog dialogMsj = new Dialog(RutaActivity.this);
            dialogMsj.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogMsj.setCanceledOnTouchOutside(false);
            dialogMsj.setContentView(R.layout.mensaje_ruta_creada);

            LinearLayout aceptarLyt = (LinearLayout)dialogMsj.findViewById(R.id.aceptarLyt);
            TextView textoMsj = (TextView)dialogMsj.findViewById(R.id.textoMsj);
            textoMsj.setText("Para cobrar las aportaciones, no olvides seleccionar a los pasajeros que viajan contigo.");

            aceptarLyt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogMsj.dismiss();
                }
            });

            dialogMsj.show();

        }

        // Saves whichever status was set above; it is not awaited, so cargarAsientos may query
        // before the server has the new status.
        ruta.saveInBackground();

        // Reloads the passenger list without a progress dialog so it reflects the trip state.
        cargarAsientos(false);

    }

    /**
     * Queries every non-cancelled PasajeroRuta row for ruta and shows it in listaAsientos; for the
     * driver it also enables calling a passenger by tapping a row and shows the edit button when
     * nobody has booked yet.
     */
    public void cargarAsientos(Boolean loader){

        System.out.println("Entro a Cargar asientos");

        // The dialog is always created and, when loader is false, closed at once, so background
        // refreshes only flash it.
        final ProgressDialog progressDialog = ProgressDialog.show(this, this.getString(R.string.cargando), "", true, false, null);

        if(!loader) {
            progressDialog.cancel();
        }

        ParseQuery<ParseObject> query1 = ParseQuery.getQuery("PasajeroRuta");
        // Passenger, route and stop pointers are included so the adapter and the call dialog can
        // read them without further fetches.
        query1.include("pasajero");
        query1.include("ruta");
        query1.include("origenPasajero");
        query1.include("destinoPasajero");
        query1.whereNotEqualTo("estatus","cancelado");
        query1.whereEqualTo("ruta",ruta);
        query1.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {

                if (e == null) {


                    // Kept final so the row click listener can read the passenger for the tapped
                    // position.
                    final ParseObject [] objects = list.toArray(new ParseObject[list.size()]);
                    ParseObject [] dataList = new ParseObject[list.size()];//lista normal de items

                    for (int i = 0; i < list.size(); i++) {
                        dataList[i] = list.get(i);
                    }

                    // Editing is offered only to the driver of an active route with no
                    // reservations; once a seat is booked the button is never shown by this code.
                    if(ruta.getString("estatus").equals("activa") && list.size() == 0 && ruta.getParseObject("conductor").getObjectId().equals(ParseUser.getCurrentUser().getObjectId())){

                        editarLyt.setVisibility(View.VISIBLE);

                    }

                    AsientoReservadoAdapter adapter= new AsientoReservadoAdapter(RutaActivity.this,R.layout.item_asientos_reservados,objects);
                    // 0x00FFFFFF has zero alpha, so the 1-pixel dividers are fully transparent.
                    listaAsientos.setDivider(new ColorDrawable(0x00FFFFFF));
                    listaAsientos.setDividerHeight(1);
                    listaAsientos.setAdapter(adapter);

                    // Sizes the list to all its rows so every reservation is laid out at once
                    // instead of scrolling inside the list.
                    RutaActivity.getTotalHeightofListView(listaAsientos);

                    listaAsientos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                            // Only the route's driver can call passengers; a tap by anyone else
                            // does nothing.
                            if(ruta.getParseObject("conductor").getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
                                final Dialog dialog = new Dialog(RutaActivity.this);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.dialog_cerrar_sesion);
                                dialog.setCanceledOnTouchOutside(false);

                                LinearLayout cancelarLyt = (LinearLayout) dialog.findViewById(R.id.cancelarLyt);
                                LinearLayout aceptarLyt = (LinearLayout) dialog.findViewById(R.id.aceptarLyt);

                                TextView textoLlamar = (TextView) dialog.findViewById(R.id.textoCerrar);
                                textoLlamar.setText("¿Seguro que desea llamar a " + objects[position].getParseObject("pasajero").getString("nombre") + "?");
                                cancelarLyt.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });

                                aceptarLyt.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Calls directly with ACTION_CALL only when CALL_PHONE is
                                        // granted; otherwise the dialog stays open and nothing
                                        // happens.
                                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + objects[position].getParseObject("pasajero").getString("numeroCelular")));
                                        if (ActivityCompat.checkSelfPermission(RutaActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {

                                            startActivity(intent);
                                            dialog.dismiss();
                                        }
                                    }
                                });


                                dialog.show();
                            }
                        }
                    });
                    // Reset here so the price sum built while drawing the timetable starts from
                    // zero on the next redraw.
                    precioGeneral=0.00;
                    progressDialog.cancel();

                } else {
                    Log.d("mensaje", "No entró");
                    precioGeneral=0.00;
                    progressDialog.cancel();
                }
            }
        });


    }

    /**
     * Converts degrees to radians, for example 180 gives π.
     */
    private static Double toRad(Double value) {
        return value * Math.PI / 180;
    }

    /**
     * Runs the booking flow: pick a boarding and an alighting stop, see the price with the
     * surcharge and IVA, then confirm to create a PasajeroRuta row and raise the route's reserved
     * count. With no free seats it just hides the reserve button.
     */
    public void reservarAsiento(){

        // Cleared so repeated openings of the dialog do not append the same stops again.
        origenArray.clear();
        destinoArray.clear();

        if(calculaAsientos(ruta)!=0) {
            final Dialog dialog = new Dialog(RutaActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_reservar_asiento);
            dialog.setCanceledOnTouchOutside(false);

            LinearLayout aceptarLyt = (LinearLayout) dialog.findViewById(R.id.aceptarLyt);
            LinearLayout cancelarLyt = (LinearLayout) dialog.findViewById(R.id.cancelarLyt);

            final Spinner spinnerOrigen = (Spinner) dialog.findViewById(R.id.spinnerOrigen);
            final Spinner spinnerDestino = (Spinner) dialog.findViewById(R.id.spinnerDestino);

            TextView textoCerrar = (TextView) dialog.findViewById(R.id.textoCerrar);

            textoCerrar.setText("Selecciona un origen y un destino");

            //Lista de datos
            final ArrayList<String> origen = new ArrayList<>();
            final ArrayList<String> destino = new ArrayList<>();

            // Position 0 of each spinner is a placeholder; the matching ParseObject lists have no
            // entry for it, hence the position - 1 lookups below.
            origen.add("ORIGEN");
            destino.add("DESTINO");

            // Boarding choices are the origin and any stopovers in route order; the final
            // destination is never offered as a boarding point.
            if(ruta.getParseObject("origen") != null) {
                origenArray.add(ruta.getParseObject("origen"));
                ParseObject objetoOrigen = ruta.getParseObject("origen");
                origen.add(objetoOrigen.getString("direccion").split(",")[0].trim());
            }

            if(ruta.getParseObject("escala1") != null) {
                origenArray.add(ruta.getParseObject("escala1"));
                ParseObject objetoEscala1 = ruta.getParseObject("escala1");
                origen.add(objetoEscala1.getString("direccion").split(",")[0].trim());
            }

            if(ruta.getParseObject("escala2") != null) {
                origenArray.add(ruta.getParseObject("escala2"));
                ParseObject objetoEscala2 = ruta.getParseObject("escala2");
                origen.add(objetoEscala2.getString("direccion").split(",")[0].trim());
            }

            if(ruta.getParseObject("escala3") != null) {
                origenArray.add(ruta.getParseObject("escala3"));
                ParseObject objetoEscala3 = ruta.getParseObject("escala3");
                origen.add(objetoEscala3.getString("direccion").split(",")[0].trim());
            }



            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, origen);

            spinnerOrigen.setAdapter(adapter);

            // The first item after setting the adapter is the placeholder, so the destination
            // spinner starts disabled until a boarding stop is chosen.
            if (spinnerOrigen.getSelectedItem().toString().equals("ORIGEN")) {
                spinnerDestino.setEnabled(false);
            } else {
                spinnerDestino.setEnabled(true);
            }

            spinnerOrigen.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                    // Returning to the placeholder disables and resets the destination and forgets
                    // the boarding stop.
                    if (spinnerOrigen.getSelectedItem().toString().equals("ORIGEN")) {
                        spinnerDestino.setEnabled(false);
                        spinnerDestino.setSelection(0);
                        paradaOrigenSeleccionada = null;
                    } else {
                        spinnerDestino.setEnabled(true);
                        destinoArray.clear();
                        destino.clear();
                        // Example: with origenArray [origen, escala1, escala2], choosing spinner
                        // position 2 selects origenArray[1], escala1.
                        ParseObject paradaSeleccionada = origenArray.get(position-1);
                        Log.i("ParadaObjeto: ","" + paradaSeleccionada);
                        Log.i("ParadaObjeto: ","" + paradaSeleccionada.getString("direccion"));
                        paradaOrigenSeleccionada=paradaSeleccionada;

                        destino.add("DESTINO");

                        // Destinations are the stops after the chosen one: for escala1 at position
                        // 2 the loop starts at index 2 and adds escala2, skipping any stop with
                        // the chosen stop's id.
                        for(int indiceDestino = position ; indiceDestino < origenArray.size();indiceDestino++){
                                if(!origenArray.get(indiceDestino).getObjectId().equals(paradaSeleccionada.getObjectId())){
                                    String[] escala2Array = origenArray.get(indiceDestino).getString("direccion").split(",");
                                    destino.add(escala2Array[0].trim());
                                    destinoArray.add(origenArray.get(indiceDestino));
                                    Log.i("ParadaDestinos: ","" + origenArray.get(indiceDestino).getString("direccion"));
                            }
                        }

                        // The final destination is always appended last, so with the example above
                        // the destination list becomes [DESTINO, escala2, destino].
                        if(ruta.getParseObject("destino") != null) {
                            destinoArray.add(ruta.getParseObject("destino"));
                            String [] direccionDestino = ruta.getParseObject("destino").getString("direccion").split(",");
                            destino.add(direccionDestino[0].trim());
                        }

                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }

            });

            // This adapter wraps the same destino list the origin listener rebuilds, so it shows
            // whatever that list holds.
            ArrayAdapter<String> adapterDestino = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, destino);

            spinnerDestino.setAdapter(adapterDestino);

            spinnerDestino.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                    // While a destination is chosen the boarding spinner is locked, so the
                    // destination list cannot be rebuilt under the selection; picking the
                    // placeholder unlocks it.
                    if (spinnerDestino.getSelectedItem().toString().equals("DESTINO")) {
                        spinnerOrigen.setEnabled(true);
                        paradaDestinoSeleccionada = null;
                    } else {
                        spinnerOrigen.setEnabled(false);
                        // destinoArray has no placeholder, so position 1 maps to its first stop.
                        ParseObject paradaSeleccionada = destinoArray.get(position-1);
                        paradaDestinoSeleccionada=paradaSeleccionada;
                        Log.i("ParadaObjeto: ","" + paradaSeleccionada);
                        Log.i("ParadaObjeto: ","" + paradaSeleccionada.getString("direccion"));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }

            });


            aceptarLyt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Shown before the connectivity check; every exit path below closes it,
                    // including the early return on a price error.
                    final ProgressDialog progressDialogPrecio = ProgressDialog.show(RutaActivity.this, RutaActivity.this.getString(R.string.cargando), "", true, false, null);

                    // Only checks that some network is active, not that the server is reachable;
                    // without one the user is offered the system settings.
                    if (isConnectingToInternet(getApplicationContext())) {

                    // Both stops must be chosen; otherwise a toast asks for them and the selection
                    // dialog stays open.
                    if (paradaOrigenSeleccionada != null && paradaDestinoSeleccionada !=null) {
                        dialog.dismiss();

                        final Dialog dialogMsj = new Dialog(RutaActivity.this);
                        dialogMsj.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialogMsj.setCanceledOnTouchOutside(false);
                        dialogMsj.setContentView(R.layout.dialog_mensaje_precios);

                        LinearLayout aceptarLytPrecio = (LinearLayout) dialogMsj.findViewById(R.id.aceptarLyt);
                        LinearLayout cancelarLytPrecio = (LinearLayout) dialogMsj.findViewById(R.id.cancelarLyt);
                        TextView textPagos = (TextView) dialogMsj.findViewById(R.id.texto);
                        TextView textoPrecioKm = (TextView) dialogMsj.findViewById(R.id.textoPrecioKm);
                        TextView textoTotal = (TextView) dialogMsj.findViewById(R.id.textoTotal);

                        textPagos.setText("Resumen de reserva");

                        double suma = 0.0;
                        // All present stops of the route in order: origin, stopovers, destination.
                        ArrayList<ParseObject> stops = getActiveStops(ruta);
                        Log.i("Stops : ", "" + stops);
                        ArrayList<ParseObject> selectedStops = new ArrayList<>();
                        Boolean started = false;

                        // Collects the stops from boarding to alighting, both included: adding
                        // happens before the destination check, so the destination is added on the
                        // same pass that stops collection. For stops [origen, escala1, escala2,
                        // destino] and escala1 to destino it keeps [escala1, escala2, destino].
                        for (int indice = 0; indice < stops.size(); indice++) {
                            Log.i("Stops: ", "" + indice);
                            if (started) {
                                selectedStops.add(stops.get(indice));
                            } else if (TextUtils.equals(stops.get(indice).getObjectId(), paradaOrigenSeleccionada.getObjectId())) {
                                selectedStops.add(stops.get(indice));
                                started = true;
                            }
                            if (TextUtils.equals(stops.get(indice).getObjectId(), paradaDestinoSeleccionada.getObjectId())) {
                                started = false;
                            }
                        }

                        // The boarding stop's own precioAcumulado is skipped, so with escala2 at
                        // 30 and destino at 50 the sum for the example is 80.
                        for (int indice = 0; indice < selectedStops.size(); indice++) {
                            if(indice>0) {
                                suma = suma + selectedStops.get(indice).getDouble("precioAcumulado");
                            }
                            System.out.println("Precio: "+selectedStops.get(indice).getDouble("precioAcumulado"));
                        }

                        // Adds the banderazo and rounds to two decimals; a negative result means
                        // the Admin row could not be read.
                        double precioEscala = calculaPrecioEscalas(suma);
                        if (precioEscala < 0) {
                            progressDialogPrecio.cancel();
                            Toast.makeText(RutaActivity.this, getString(R.string.revisarConexion), Toast.LENGTH_LONG).show();
                            return;
                        }

                        double precio;

                        System.out.println("Suma: "+suma);

                        // Sums of 50 or more get 5% added: a sum of 80 with a banderazo of 15
                        // gives 95, then 95 * 1.05 = 99.75.
                        if(suma<50){
                            precio = precioEscala;
                            Log.i("Precio:", "bajo");
                        }else {
                            precio = precioEscala + (precioEscala * .05);
                            Log.i("Precio:", "alto");
                        }

                        progressDialogPrecio.cancel();

                        DecimalFormat df2= new DecimalFormat(".##");
                        // Adds 16% IVA: 99.75 * 1.16 = 115.71.
                        final double total= (precio*1.16);
                        Log.i("Precio: ", "gastosAdmin "+precio);
                        Log.i("Precio: ", "total "+total);

                        textoPrecioKm.setText("Precio asiento: $"+ df2.format(precio));
                        textoTotal.setText("TOTAL + IVA: $"+ df2.format(total));

                        dialogMsj.show();

                        cancelarLytPrecio.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogMsj.dismiss();
                            }
                        });

                        aceptarLytPrecio.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogMsj.dismiss();

                                // The reserved count is incremented locally and saved in the
                                // background, independently of the passenger row saved below.
                                ruta.increment("asientosReservados", 1);
                                Log.i("Numero de asientos",""+ruta.getInt("asientosReservados"));

                                ruta.saveInBackground();

                                // Locale.US forces "." as the decimal symbol so Double.valueOf can
                                // parse the formatted text on devices whose locale uses a comma.
                                DecimalFormat df2 = new DecimalFormat(".##", DecimalFormatSymbols.getInstance(Locale.US));

                                ParseObject asientoReservado = new ParseObject("PasajeroRuta");
                                asientoReservado.put("pasajero",ParseUser.getCurrentUser());
                                asientoReservado.put("ruta",ruta);
                                asientoReservado.put("estatus","activo");
                                asientoReservado.put("origenPasajero",paradaOrigenSeleccionada);
                                asientoReservado.put("destinoPasajero",paradaDestinoSeleccionada);
                                // The total is stored rounded to two decimals; 115.71 is stored as
                                // 115.71 and a whole amount like 116.0 formats as "116".
                                asientoReservado.put("precioTotal",Double.valueOf(df2.format(total)));

                                asientoReservado.saveInBackground();

                                cancelarReservacionLyt.setVisibility(View.VISIBLE);
                                reservarAsientoLyt.setVisibility(View.GONE);

                                telefonoTxt.setVisibility(View.VISIBLE);

                                Utils utils = new Utils(RutaActivity.this);

                                Calendar actual = Calendar.getInstance();

                                Calendar salida = Calendar.getInstance();
                                TimeZone tz = actual.getTimeZone();
                                salida.setTimeZone(tz);
                                salida.setTime(ruta.getDate("fechaSalida"));
                                // The reminder time is eight hours before departure, in the
                                // device's time zone.
                                salida.add(Calendar.HOUR,-8);

                                // Passes the current time, the reminder time, the message text,
                                // the target screen and the route id to the app's local
                                // notification helper under the "8MENOSPASAJERO" tag.
                                utils.localNotifications(actual.getTime(),salida.getTime(),getResources().getString(R.string.notification_menos_8_pasajero),CarpoolReceiverLocal.cargaRutaActivity,ruta.getObjectId(),"8MENOSPASAJERO");

                                System.out.println("ACTUAL: "+actual.getTime()+  "----SALIDA: " + salida.getTime() );

                                // Redraws with a progress dialog so the buttons and seat count
                                // reflect the new reservation.
                                cargarDatosRuta(ruta, true);
                            }
                        });
                    } else {

                        Toast.makeText(RutaActivity.this, "Selecciona un origen y un destino para reservar",Toast.LENGTH_LONG).show();
                        progressDialogPrecio.cancel();

                    }}else{
                        progressDialogPrecio.cancel();
                        AlertDialog.Builder builder = new AlertDialog.Builder(RutaActivity.this);
                        builder.setMessage(RutaActivity.this.getString(R.string.revisarConexion))
                                .setCancelable(false)
                                .setPositiveButton(RutaActivity.this.getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.cancel();
                                        startActivity(new Intent(Settings.ACTION_SETTINGS));

                                    }
                                });
                        final AlertDialog alert = builder.create();
                        alert.show();
                    }

                }
            });

            cancelarLyt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });


            dialog.show();
        }else{
            // With no free seats the dialog never opens and the reserve button disappears.
            reservarAsientoLyt.setVisibility(View.GONE);
        }
    }


    /**
     * Sets a ListView's height to the sum of its rows' heights plus the dividers between them, so
     * it can show all rows at once. Each row view is created and measured here, separately from
     * the list's own rows.
     */
    public static void getTotalHeightofListView(ListView listView) {

        ListAdapter mAdapter = listView.getAdapter();

        int totalHeight = 0;

        for (int i = 0; i < mAdapter.getCount(); i++) {
            View mView = mAdapter.getView(i, null, listView);

            // UNSPECIFIED lets each row report its natural height with no width or height limit.
            mView.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),

                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            totalHeight += mView.getMeasuredHeight();
            Log.w("HEIGHT" + i, String.valueOf(totalHeight));

        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();

        // Count - 1 dividers sit between rows: three rows of 120 px with a 1 px divider give 360 +
        // 2 = 362 px.
        params.height = totalHeight
                + (listView.getDividerHeight() * (mAdapter.getCount() - 1));

        listView.setLayoutParams(params);

        listView.requestLayout();

    }

    /**
     * Loads the first Auto row owned by conductor and shows its model, plate and colour; if none
     * can be loaded the screen closes through onBackPressed.
     */
    public void cargarAuto(ParseObject conductor){

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Auto");
        query.whereEqualTo("usuario",conductor);
        query.include("usuario");
        // Tries the network first and falls back to the cached result when offline.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, com.parse.ParseException e) {

                if(e == null)
                {
                    informacionAutoTxt.setText("AUTO: "+ parseObject.getString("modelo") + " " + parseObject.getString("placa") + " " + parseObject.getString("color"));

                }
                else{
                    // Parse getFirst reports no matching row as an error, so a driver without a
                    // car also lands here and leaves the screen.
                    onBackPressed();
                }

            }
        });

    }

    /**
     * Computes a price from a distance in metres with the Admin row's per-kilometre rate and fixed
     * commission, using a synchronous query; it returns 0 if the row cannot be read.
     */
    private double calculaPrecio(double distancia){

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Admin");
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        double precioPorParada = 0;

            try {
                ParseObject parseObject = query.getFirst();
                double precioPorKm = parseObject.getDouble("precioPorKm");
                double comision = parseObject.getDouble("comision");
                // 12500 m at 8 per km with a commission of 10 gives 12.5 * 8 + 10 = 110.
                precioPorParada = ((distancia/1000)*precioPorKm)+comision;
                Log.i("Precio: ",""+precioPorParada);
            } catch (ParseException e) {
                e.printStackTrace();
            }


            return precioPorParada;

    }

    /**
     * Free seats are the seat total minus reserved seats, clamped so the result is never negative.
     */
    public int calculaAsientos(ParseObject ruta){
        int asientosDisponibles = 0;

        int asientosT = ruta.getInt("asientosReservados");

        asientosDisponibles = ruta.getInt("asientos") - ruta.getInt("asientosReservados");


        // Example: 4 seats with 5 reserved gives -1, returned as 0.
        if(asientosDisponibles<0){

            asientosDisponibles=0;
        }

        return asientosDisponibles;
    }

    /**
     * Reports whether any network is active, using the activity's own connectivity service.
     */
    private boolean isConnectingToInternet(Context applicationContext) {

        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null;
        return isConnected;
    }

    /**
     * Sums precioAcumulado over the origin, each stopover escala1 to escala3 that exists, and the
     * destination, in that order; missing stopovers are skipped.
     */
    public double getPrecio(ParseObject ruta){

        ArrayList<ParseObject> paradas = new ArrayList<>();
        double suma=0;

        ParseObject origen = ruta.getParseObject("origen");
        ParseObject destino = ruta.getParseObject("destino");

        paradas.add(origen);

        // Stopovers are looked up by name, escala1 through escala3.
        for(int i=1; i< 4; i++){
            if(ruta.getParseObject("escala" + i) != null){
                paradas.add( ruta.getParseObject("escala" + i));
            }
        }

        paradas.add(destino);

        // Example: origin 0, escala1 40 and destination 60 give 100.
        for(int indice = 0 ; indice < paradas.size();indice++){
            suma=suma+paradas.get(indice).getDouble("precioAcumulado");
        }


        return suma;
    }

    /**
     * Lists the route's present stops in travel order, skipping null ones, for the fare walk in
     * reservarAsiento.
     */
    public ArrayList<ParseObject>  getActiveStops(ParseObject ruta){

        ArrayList<ParseObject> activeStops = new ArrayList<>();

        if(ruta.getParseObject("origen") != null){
            activeStops.add(ruta.getParseObject("origen"));
            Log.i("Tiene ","origen");
        }
        if(ruta.getParseObject("escala1") != null){
            activeStops.add(ruta.getParseObject("escala1"));
            Log.i("Tiene ","escala1");
        }
        if(ruta.getParseObject("escala2") != null){
            activeStops.add(ruta.getParseObject("escala2"));
            Log.i("Tiene ","escala2");
        }
        if(ruta.getParseObject("escala3") != null){
            activeStops.add(ruta.getParseObject("escala3"));
            Log.i("Tiene ","escala3");
        }
        if(ruta.getParseObject("destino") != null){
            activeStops.add(ruta.getParseObject("destino"));
            Log.i("Tiene ","destino");
        }

        return activeStops;
    }

    /**
     * Adds the Admin row's banderazo to precioEscalas and rounds to two decimals, reading the row
     * synchronously. Example: 80 plus 15 formats as "95.00" and returns 95.0; 80.456 plus 15
     * returns 95.46.
     */
    private double calculaPrecioEscalas(double precioEscalas){
        ParseQuery<ParseObject> queryAdmin = ParseQuery.getQuery("Admin");
        // -1 when the Admin row can't be read: the caller then offers no price.
        double precioPorBanderazo = -1;

        try {
            ParseObject admin  = queryAdmin.getFirst();
            double banderazo = admin.getDouble("banderazo");
            double precioPorKilometros=precioEscalas+banderazo;

            // "#.00" with Locale.US always yields "." and two decimals, so Double.valueOf can
            // parse it whatever the device locale.
            DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
            precioPorBanderazo=Double.valueOf(df.format(precioPorKilometros));

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return precioPorBanderazo;
    }

}

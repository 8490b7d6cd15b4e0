/*
 * Runs the screen where a driver builds and publishes a carpool route to Parse: an origin, up to
 * three intermediate stops, a destination, a departure date and time, a seat count and acceptance
 * of the cancellation policies. The five location pickers return through onActivityResult into the
 * Lat/Long fields and the address TextViews, while the date and time pickers write into the shared
 * Calendar cal. Publishing checks for a network, shows progressDialog, then runs validarCampos,
 * which cancels that dialog on any failure. On success creaRuta saves one "Parada" per stop,
 * requests a distance_matrix cloud call for each consecutive pair, saves the "Ruta" and schedules
 * a local reminder eight hours before departure.
 */
package com.norrotia.carpool.AgregarRuta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norrotia.carpool.R;
import com.norrotia.carpool.Notifications.CarpoolReceiverLocal;
import com.norrotia.carpool.Ruta.PoliticasActivity;
import com.norrotia.carpool.Utils.Utils;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.schibstedspain.leku.LocationPickerActivity;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NuevaRutaActivity extends AppCompatActivity implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {

    public TextView fechaTxt;
    TextView salidaTxt;
    LinearLayout fechaLyt, salidaLyt,publicarLyt,stop3,stop2,stop1, agregaruta;
    /**
     * The five request codes tie each picker launch to the single coordinate pair and TextView
     * that onActivityResult updates for it.
     */
    static final int PICK_INICIO_UBICACION = 1;
    static final int PICK_STOP1 = 2;
    static final int PICK_STOP2 = 3;
    static final int PICK_STOP3 = 4;
    static final int PICK_FINAL_UBICACION = 5;
    TextView textopublicarruta, titulo_toolbar;
    ImageView backImg;
    /**
     * Coordinates stay 0 until their picker returns RESULT_OK. creaRuta reads them only for stops
     * whose TextView is non-empty, and the picker sets text and coordinates together.
     */
    public double LatOrigen =0;
    public double LongOrigen=0;
    public double LatEscala1=0;
    public double LongEscala1=0;
    public double LatEscala2=0;
    public double LongEscala2=0;
    public double LatEscala3=0;
    public double LongEscala3=0;
    public double LatDestino=0;
    public double LongDestino=0;
    EditText detallesViajeEdtTxt;
    /**
     * Ordered stop list for the route being published. The distance_matrix callbacks read this
     * field, not a copy, when they re-sum eta, so they see whatever it holds at reply time.
     */
    ArrayList<ParseObject> paradasArray = new ArrayList<>();
    /**
     * Departure instant, first set to the activity's creation time. The date and time pickers each
     * overwrite only their own fields, validarCampos compares it with now, creaRuta stores it and
     * notifications derives the reminder from it.
     */
    Calendar cal = Calendar.getInstance();
    public TextView origenTxt,escala1Txt, escala2Txt, escala3Txt, destinoTxt,politicasCancelacionTxt;
    Spinner spinnerAsientos;
    CheckBox checkPoliticas;
    /**
     * Created by the publish click. It is cancelled either by a failing branch of validarCampos or
     * by the route save callback.
     */
    ProgressDialog progressDialog;
    /**
     * Counts clicks on agregaruta. Values 0, 1 and 2 reveal stop1, stop2 and stop3 in turn.
     */
    int escala = 0;


    /**
     * Binds the views, applies fonts and wires every click handler. Nothing is sent to Parse until
     * publicarLyt is clicked.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nueva_ruta);
        fechaLyt = (LinearLayout) findViewById(R.id.fechaLyt);
        salidaLyt = (LinearLayout) findViewById(R.id.salidaLyt);
        publicarLyt = (LinearLayout) findViewById(R.id.publicarLyt);
        stop1 = (LinearLayout) findViewById(R.id.stop1);
        stop2 = (LinearLayout) findViewById(R.id.stop2);
        stop3 = (LinearLayout) findViewById(R.id.stop3);
        agregaruta= (LinearLayout) findViewById(R.id.agregaruta);
        fechaTxt = (TextView) findViewById(R.id.fechaTxt);
        salidaTxt = (TextView) findViewById(R.id.salidaTxt);
        detallesViajeEdtTxt = (EditText) findViewById(R.id.detallesViajeEdtTxt);
        titulo_toolbar = (TextView) findViewById(R.id.titulo_toolbar);
        textopublicarruta = (TextView) findViewById(R.id.textopublicarruta);
        origenTxt = (TextView) findViewById(R.id.deTxt);
        escala1Txt = (TextView) findViewById(R.id.escala1Txt);
        escala2Txt = (TextView) findViewById(R.id.escala2Txt);
        escala3Txt = (TextView) findViewById(R.id.escala3Txt);
        destinoTxt = (TextView) findViewById(R.id.destinoTxt);
        politicasCancelacionTxt = (TextView) findViewById(R.id.politicasCancelacionTxt);
        spinnerAsientos = (Spinner) findViewById(R.id.spinnerAsientos);
        checkPoliticas = (CheckBox) findViewById(R.id.checkPoliticas);

        // Setting fuente
        Typeface tflight = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Light.otf");
        Typeface tfbold = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Bold.otf");
        Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Book.otf");


        titulo_toolbar.setTypeface(tflight);
        textopublicarruta.setTypeface(tfbold);
        origenTxt.setTypeface(tfbold);
        escala1Txt.setTypeface(tflight);
        escala2Txt.setTypeface(tflight);
        escala3Txt.setTypeface(tflight);
        destinoTxt.setTypeface(tfbold);

        backImg = (ImageView) findViewById(R.id.backImg);
        //leku
        origenTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The five location handlers differ only in request code. Each passes the "es_ES"
                // search zone to the leku picker.
                Intent i = new Intent(NuevaRutaActivity.this, LocationPickerActivity.class);
                i.putExtra(LocationPickerActivity.SEARCH_ZONE, "es_ES");
                startActivityForResult(i, PICK_INICIO_UBICACION);
            }
        });
        destinoTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(NuevaRutaActivity.this, LocationPickerActivity.class);
                i.putExtra(LocationPickerActivity.SEARCH_ZONE, "es_ES");
                startActivityForResult(i, PICK_FINAL_UBICACION);
            }
        });
        escala1Txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(NuevaRutaActivity.this, LocationPickerActivity.class);
                i.putExtra(LocationPickerActivity.SEARCH_ZONE, "es_ES");
                startActivityForResult(i, PICK_STOP1);
            }
        });
        escala2Txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(NuevaRutaActivity.this, LocationPickerActivity.class);
                i.putExtra(LocationPickerActivity.SEARCH_ZONE, "es_ES");
                startActivityForResult(i, PICK_STOP2);
            }
        });
        escala3Txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(NuevaRutaActivity.this, LocationPickerActivity.class);
                i.putExtra(LocationPickerActivity.SEARCH_ZONE, "es_ES");
                startActivityForResult(i, PICK_STOP3);
            }
        });
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        politicasCancelacionTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NuevaRutaActivity.this, PoliticasActivity.class);
                startActivity(intent);
            }
        });
        fechaLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar nowDate = Calendar.getInstance();
                DatePickerDialog dpd = DatePickerDialog.newInstance(
                        NuevaRutaActivity.this,
                        nowDate.get(Calendar.YEAR),
                        nowDate.get(Calendar.MONTH),
                        nowDate.get(Calendar.DAY_OF_MONTH)
                );
                // The picker blocks days before today but not earlier hours of today. A past time
                // on the current day is rejected later by the date check in validarCampos.
                dpd.setMinDate(nowDate);
                dpd.show(getFragmentManager(), "DatePickerDialog");
            }
        });
        salidaLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar nowTime = Calendar.getInstance();
                // The false argument turns off 24-hour mode in the dialog. onTimeSet still
                // receives hourOfDay in the 0–23 range.
                TimePickerDialog tpd = TimePickerDialog.newInstance(
                        NuevaRutaActivity.this,
                        nowTime.get(Calendar.HOUR_OF_DAY),
                        nowTime.get(Calendar.MINUTE),
                        false
                );

                tpd.show(getFragmentManager(), "TimePickerDialog");
            }
        });
        // Muestra una escala más en cada click, hasta un máximo de tres
        agregaruta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (escala == 0){
                    stop1.setVisibility(View.VISIBLE);
                }
                if (escala == 1){
                    stop2.setVisibility(View.VISIBLE);
                }
                if (escala == 2){
                    // On the third click the button is hidden, so escala cannot pass 3 through
                    // this handler.
                    stop3.setVisibility(View.VISIBLE);
                    agregaruta.setVisibility(View.GONE);
                }
                escala++;
            }
        });

        publicarLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This only checks that Android reports an active network. It does not test
                // whether the server can be reached.
                if (isConnectingToInternet(getApplicationContext())) {

                    // The dialog is shown before validation because each failing branch of
                    // validarCampos cancels it. It is not cancelable, so it stays up until code
                    // dismisses it.
                    progressDialog = ProgressDialog.show(NuevaRutaActivity.this, "Guardando...",
                            "", true,
                            false, null);

                    // When validation fails nothing else runs and the button stays enabled. On
                    // success creaRuta takes over closing the dialog.
                    if (validarCampos())
                        creaRuta();
                }else
                {
                    // Without a network, accepting the alert opens the system settings screen.
                    AlertDialog.Builder builder = new AlertDialog.Builder(NuevaRutaActivity.this);
                    builder.setMessage(NuevaRutaActivity.this.getString(R.string.revisarConexion))
                            .setCancelable(false)
                            .setPositiveButton(NuevaRutaActivity.this.getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }

            }
        });
    }

    /**
     * Runs the checks in a fixed order and reports only the first failure as a toast. For example,
     * with an origin but no destination it shows "Selecciona un destino" and returns false without
     * looking at date, seats or policies.
     */
    public Boolean validarCampos() {
        Boolean camposValidos = false;

        Date fechaactual = new Date();
        Date fechaselected = cal.getTime();

        if (origenTxt.getText().toString().isEmpty()) {
            progressDialog.cancel();
            Toast.makeText(this, "Selecciona un origen", Toast.LENGTH_LONG).show();
            camposValidos = false;
        } else if (destinoTxt.getText().toString().isEmpty()) {
            progressDialog.cancel();
            Toast.makeText(this, "Selecciona un destino", Toast.LENGTH_LONG).show();
            camposValidos = false;
        } else if (fechaselected.before(fechaactual)) {
            progressDialog.cancel();
            Toast.makeText(this, "Selecciona una fecha válida. Recuerda que debe ser una fecha posterior a la actual", Toast.LENGTH_LONG).show();
            camposValidos = false;
        } else if (spinnerAsientos.getSelectedItem().toString().equals("ASIENTOS DISPONIBLES")) {
            progressDialog.cancel();
            Toast.makeText(this, "Selecciona asientos disponibles", Toast.LENGTH_LONG).show();
            camposValidos = false;
        } else if (!checkPoliticas.isChecked()){
            progressDialog.cancel();
            Toast.makeText(this, "Necesitas aceptar las políticas de cancelación", Toast.LENGTH_LONG).show();
            camposValidos = false;
        }else {
            camposValidos = true;
        }

        return camposValidos;
    }

    public Context getActivity() {
        return this;
    }

    /**
     * Pads to two digits: 7 becomes "07" and 12 stays "12".
     */
    private static String pad(int c) {
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }

    /**
     * Disables the publish button so repeated clicks cannot start a second route. It is re-enabled
     * when the save fails or when the confirmation dialog is accepted.
     */
    public void creaRuta() {

        // Deshabilitamos el click del botón de publicar ruta
        publicarLyt.setEnabled(false);

        final ParseObject objetoRuta = new ParseObject("Ruta");
        objetoRuta.put("asientos", Integer.valueOf(spinnerAsientos.getSelectedItem().toString()));
        if (!detallesViajeEdtTxt.getText().toString().equals("")) {
            objetoRuta.put("detallesDelViaje", detallesViajeEdtTxt.getText().toString());
        }
        objetoRuta.put("conductor", ParseUser.getCurrentUser());


        // fechaSalida is written only once a time has been picked and salidaTxt no longer shows
        // "SALIDA". Picking only a date leaves the route without it.
        if (!salidaTxt.getText().toString().equals("SALIDA")) {
            objetoRuta.put("fechaSalida", cal.getTime());
            Log.i("Fecha ", "" +cal.getTime());
        }

        // Only the text before the first comma becomes the stop's address, so "Av. Central 10,
        // Centro" is stored as "Av. Central 10". Each crearGuardarRuta call blocks until its stop
        // is saved.
        ParseObject origen = crearGuardarRuta(origenTxt.getText().toString().split(",")[0].trim(), LatOrigen, LongOrigen);
        // The order of paradasArray is the route order: origin, escala1..3 in index order, then
        // destination. Leg calculation depends on this order, so keep these adds in sequence. The
        // list starts empty on each publish, so a retry after a failed save holds only its stops.
        paradasArray.clear();
        paradasArray.add(origen);
        objetoRuta.put("origen", origen);
        // A stop is included when its TextView has text, whether or not its row is visible.
        if (!escala1Txt.getText().toString().equals("")) {
            ParseObject escala1 = crearGuardarRuta(escala1Txt.getText().toString().split(",")[0].trim(), LatEscala1, LongEscala1);
            paradasArray.add(escala1);
            objetoRuta.put("escala1", escala1);
        }
        if (!escala2Txt.getText().toString().equals("")) {
            ParseObject escala2 = crearGuardarRuta(escala2Txt.getText().toString().split(",")[0].trim(), LatEscala2, LongEscala2);
            paradasArray.add(escala2);
            objetoRuta.put("escala2", escala2);
        }
        if (!escala3Txt.getText().toString().equals("")) {
            ParseObject escala3 = crearGuardarRuta(escala3Txt.getText().toString().split(",")[0].trim(), LatEscala3, LongEscala3);
            paradasArray.add(escala3);
            objetoRuta.put("escala3", escala3);
        }

        ParseObject destino = crearGuardarRuta(destinoTxt.getText().toString().split(",")[0].trim(), LatDestino, LongDestino);
        paradasArray.add(destino);
        objetoRuta.put("destino", destino);
        // A new route starts with no seats reserved.
        objetoRuta.put("asientosReservados", 0);
        // calculaTiempo runs before the leg loop below, while every stop's tiempoAcumulado is
        // still 0. Each distance_matrix reply later stores its leg and saves the new sum as eta.
        objetoRuta.put("eta", calculaTiempo(paradasArray));

        // Starts one cloud request for each consecutive pair of stops. Origin, one stop and
        // destination give three entries and two requests: origin→escala1 and escala1→destino.
        // Each result is written onto the second stop of its pair.
        for (int i = 0; i<paradasArray.size();i++){
            if(i>0){
                guardaDistanciaTiempo(paradasArray.get(i - 1), paradasArray.get(i), objetoRuta);
            }
        }

        objetoRuta.put("estatus", "activa");
        // The cloud replies may arrive before or after this save completes. Each reply saves the
        // route again with its updated eta.
        objetoRuta.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // On success the eight-hour reminder is scheduled before the confirmation dialog
                // is shown. Accepting that dialog closes the activity.
                if (e==null) {
                    time(objetoRuta, paradasArray);
                    progressDialog.cancel();
                    final Dialog dialog = new Dialog(NuevaRutaActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setContentView(R.layout.mensaje_ruta_creada);
                    LinearLayout aceptarLyt = (LinearLayout) dialog.findViewById(R.id.aceptarLyt);
                    aceptarLyt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            publicarLyt.setEnabled(true);
                            finish();
                        }
                    });
                    dialog.show();
                }else
                {
                    // A failed save re-enables publishing and closes the progress dialog without
                    // showing a message.
                    publicarLyt.setEnabled(true);
                    progressDialog.cancel();
                }
            }
        });


    }

    /**
     * Sums tiempoAcumulado over the list. Stops whose reply has not arrived still count 0, so legs
     * of 600 and 900 give 1500 only once both replies are stored.
     */
    private int calculaTiempo(ArrayList<ParseObject> paradas) {
        int suma = 0;

        for (int i = 0; i<paradas.size();i++){
            suma += paradas.get(i).getInt("tiempoAcumulado");
        }
        return suma;
    }

    /**
     * Builds a Parada with its geo point and zeroed accumulated distance, time and price. The
     * blocking save() returns after the server answers. If it throws, the stack trace is printed
     * and the unsaved object is still returned.
     */
    private ParseObject crearGuardarRuta(String direccion, double latitud, double longitud) {
        ParseObject objeto = new ParseObject("Parada");
        ParseGeoPoint newGeoPoint = new ParseGeoPoint();
        newGeoPoint.setLatitude(latitud);
        newGeoPoint.setLongitude(longitud);
        objeto.put("direccion", direccion);
        objeto.put("ubicacion", newGeoPoint);
        objeto.put("distanciaAcumulada", 0);
        objeto.put("tiempoAcumulado", 0);
        objeto.put("precioAcumulado", 0.0);

        objeto.saveInBackground();


        try {
            objeto.save();
        } catch (ParseException e) {
            e.printStackTrace();
            new ParseObject("Parada");
        }

        return objeto;
    }

    /**
     * Each request code updates its own coordinate pair and TextView. A missing address extra is
     * passed to setText as null.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == PICK_FINAL_UBICACION) {
            // A cancelled picker leaves the previous coordinates and text untouched. Missing
            // coordinate extras fall back to 0.
            if (resultCode == Activity.RESULT_OK) {
                Double lat= data.getDoubleExtra(LocationPickerActivity.LATITUDE, 0);
                Double lng= data.getDoubleExtra(LocationPickerActivity.LONGITUDE, 0);
                String direccion= data.getStringExtra(LocationPickerActivity.LOCATION_ADDRESS);
                LongDestino =lng;
                LatDestino=lat;

                destinoTxt.setText(direccion);
            }
        }
        if (requestCode == PICK_INICIO_UBICACION) {
            if (resultCode == Activity.RESULT_OK) {
                Double lat= data.getDoubleExtra(LocationPickerActivity.LATITUDE, 0);
                Double lng= data.getDoubleExtra(LocationPickerActivity.LONGITUDE, 0);
                String direccion= data.getStringExtra(LocationPickerActivity.LOCATION_ADDRESS);
                LongOrigen =lng;
                LatOrigen=lat;

                origenTxt.setText(direccion);
            }
        }


        if (requestCode == PICK_STOP1) {
            if (resultCode == Activity.RESULT_OK) {
                Double lat= data.getDoubleExtra(LocationPickerActivity.LATITUDE, 0);
                Double lng= data.getDoubleExtra(LocationPickerActivity.LONGITUDE, 0);
                String direccion= data.getStringExtra(LocationPickerActivity.LOCATION_ADDRESS);
                LongEscala1 =lng;
                LatEscala1=lat;

                escala1Txt.setText(direccion);
            }
        }
        if (requestCode == PICK_STOP2) {
            if (resultCode == Activity.RESULT_OK) {
                Double lat= data.getDoubleExtra(LocationPickerActivity.LATITUDE, 0);
                Double lng= data.getDoubleExtra(LocationPickerActivity.LONGITUDE, 0);
                String direccion= data.getStringExtra(LocationPickerActivity.LOCATION_ADDRESS);
                LongEscala2 =lng;
                LatEscala2=lat;

                escala2Txt.setText(direccion);
            }
        }
        if (requestCode == PICK_STOP3) {
            if (resultCode == Activity.RESULT_OK) {
                Double lat= data.getDoubleExtra(LocationPickerActivity.LATITUDE, 0);
                Double lng= data.getDoubleExtra(LocationPickerActivity.LONGITUDE, 0);
                String direccion= data.getStringExtra(LocationPickerActivity.LOCATION_ADDRESS);
                LongEscala3 =lng;
                LatEscala3=lat;

                escala3Txt.setText(direccion);
            }
        }
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear counts from 0, so the text adds 1 for display while cal receives the raw
        // value.
        int month = monthOfYear + 1;

        fechaTxt.setText((String.valueOf(dayOfMonth) + "-" + month + "-" + String.valueOf(year)));
        // Only the date fields are set, so a time chosen earlier is kept and the two pickers can
        // be used in either order.
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, monthOfYear);
        cal.set(Calendar.DATE, dayOfMonth);
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int secondOfMinute) {
        // Hour and minute are written unpadded, so 9 and 5 show as "9:5". Any picked time makes
        // this text differ from "SALIDA", which creaRuta uses as its signal that a time was set.
        salidaTxt.setText(hourOfDay + ":" + minute);
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, secondOfMinute);
    }
    /**
     * Returns true whenever getActiveNetworkInfo yields any object, without checking its
     * connection state.
     */
    private boolean isConnectingToInternet(Context applicationContext) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Does nothing if either stop is null. The cloud reply's "text" field is parsed as JSON, and
     * the first element of rows[0].elements supplies both duration and distance, then the route's
     * eta is summed again over paradasArray. A failed call or a JSONException is logged only, and
     * the destination stop keeps its zeros.
     */
    private void guardaDistanciaTiempo(final ParseObject origen, final ParseObject destino, final ParseObject ruta) {
        if (origen!=null && destino!=null) {
            Double latitud1 = origen.getParseGeoPoint("ubicacion").getLatitude();
            Double longitud1 = origen.getParseGeoPoint("ubicacion").getLongitude();
            Double latitud2 = destino.getParseGeoPoint("ubicacion").getLatitude();
            Double longitud2 = destino.getParseGeoPoint("ubicacion").getLongitude();

            // The cloud function receives the two endpoints under these four keys.
            HashMap<String, Double> parametros = new HashMap<String, Double>();

            parametros.put("lat_origen", latitud1);
            parametros.put("lng_origen", longitud1);
            parametros.put("lat_destino", latitud2);
            parametros.put("lng_destino", longitud2);

            ParseCloud.callFunctionInBackground("distance_matrix", parametros, new FunctionCallback<Map<String, Object>>() {
                @Override
                public void done(Map<String, Object> objeto, ParseException e) {
                    if (e != null) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(objeto.get("text").toString());
                        JSONObject jsonObjectDuration = jsonObject.getJSONArray("rows").getJSONObject(0).getJSONArray("elements").getJSONObject(0).getJSONObject("duration");
                        JSONObject jsonObjectDistance = jsonObject.getJSONArray("rows").getJSONObject(0).getJSONArray("elements").getJSONObject(0).getJSONObject("distance");
                        Log.i("Jsonfinal", "" + jsonObjectDuration.getString("text"));
                        Log.i("Json", "" + jsonObjectDistance.getString("text"));
                        Log.i("Json1", "" + objeto);
                        // The distance value is in meters, as the division by 1000 in
                        // calculaPrecio implies. The price is derived from that same value.
                        destino.put("distanciaAcumulada", jsonObjectDistance.getDouble("value"));
                        destino.put("tiempoAcumulado", jsonObjectDuration.getInt("value"));
                        destino.put("precioAcumulado", calculaPrecio(jsonObjectDistance.getDouble("value")));

                        // The eta sum runs after this stop's tiempoAcumulado is updated, so it
                        // includes this leg. With two legs, eta becomes the first reply's value
                        // and then both added, whichever reply arrives first.
                        destino.saveInBackground();
                        ruta.put("eta", calculaTiempo(paradasArray));
                        ruta.saveInBackground();

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Reads precioPorKm from the first Admin row with a blocking query and multiplies it by the
     * distance in kilometers. For example, 12345 m at 2.5 gives 30.8625, formatted as "30.86" and
     * parsed back to 30.86. US symbols keep a '.' separator so Double.valueOf can parse the
     * string. If the query throws, the price is 0.
     */
    private double calculaPrecio(double distancia) {
        double precioFinal = 0;

        double precioPorKilometro = 0;
        double distanciaKm = 0;
        DecimalFormat df;

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Admin");
        try {
            precioPorKilometro = query.getFirst().getDouble("precioPorKm");
            distanciaKm = distancia / 1000;
            precioFinal = distanciaKm * precioPorKilometro;

            df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
            precioFinal = Double.valueOf(df.format(precioFinal));

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return precioFinal;
    }
    /**
     * Copies year, month, day, hour and minute from cal into a fresh Calendar, so seconds come
     * from the current time. It then moves the result back eight hours: a departure at 18:30 gives
     * a reminder at 10:30. That time, the current time, the route's objectId and the
     * "MENOS8CONDUCTOR" tag go to Utils.localNotifications.
     */
    public void notifications(ParseObject ruta) {

        Calendar actual = Calendar.getInstance();
        // Inicio ruta
        Calendar salida = Calendar.getInstance();

        Utils utils = new Utils(this);
        // salida:
        salida.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));

        // si sale cal- 8hrs

        salida.add(Calendar.HOUR, -8);

        utils.localNotifications(actual.getTime(), salida.getTime(), getResources().getString(R.string.notification_menos_8), CarpoolReceiverLocal.proxSalidasActivity, ruta.getObjectId(), "MENOS8CONDUCTOR");
    }


    /**
     * Called from the successful save callback, once the route has an objectId. It forwards only
     * the route to notifications.
     */
    public void time(ParseObject ruta, ArrayList<ParseObject> paradasArray) {
        notifications(ruta);
    }
}

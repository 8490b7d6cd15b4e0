/*
 * Lets a driver edit an existing carpool route, taken from the App's editRoute object. onCreate
 * copies that route's stops, seats, trip details and departure into the form. Location picker
 * results refill a stop's text and coordinates, and the date and time pickers adjust the shared
 * Calendar cal. On publish, guardarRuta checks the form, saves a new Parada for each filled stop
 * in route order, points the route at them and saves it. For each consecutive pair of stops, a
 * cloud function reply fills in distance, time and price on the later stop and recomputes the
 * route's eta; a successful save also schedules a local notification eight hours before departure.
 */
package com.norrotia.carpool.Activities;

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
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norrotia.carpool.App.App;
import com.norrotia.carpool.Notifications.CarpoolReceiverLocal;
import com.norrotia.carpool.R;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both picker listeners, so the date and time dialogs opened from this screen call back
 * into onDateSet and onTimeSet here.
 */
public class EditarRutaActivity extends AppCompatActivity implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {

    LinearLayout fechaLyt, salidaLyt, publicarLyt;

    TextView titulo_toolbar;
    ImageView backImg;
    public TextView fechaTxt;
    TextView salidaTxt;

    EditText detallesViajeEdtTxt;

    TextView textopublicarruta;

    public TextView deTxt, escala1Txt, escala2Txt, escala3Txt, destinoTxt;

    ProgressDialog progressDialog;

    /**
     * Coordinates of each stop, paired with the TextViews below. They stay 0.0 until onCreate
     * loads a stored stop or onActivityResult receives a pick, and guardarRuta sends them to
     * crearGuardarRuta as they stand.
     */
    public double LatDe, LongDe, LatEscala1, LongEscala1, LatEscala2, LongEscala2, LatEscala3, LongEscala3, LatDestino, LongDestino;

    public int yearF, monthF, dayF, hourF, minuteF;

    Spinner spinnerAsientos;

    /**
     * Each stop field launches the picker with its own request code, so onActivityResult can tell
     * which stop's text and coordinates the result belongs to.
     */
    static final int PICK_INICIO_UBICACION = 1, PICK_STOP1 = 2, PICK_STOP2 = 3, PICK_STOP3 = 4, PICK_FINAL_UBICACION = 5;

    App app;

    boolean botonPresionado = false;
    /**
     * Holds the chosen departure. onDateSet sets only the date fields and onTimeSet only the time
     * fields, so the pickers can be used in either order. Any field not picked keeps the route's
     * stored departure, loaded in onCreate.
     */
    Calendar cal = Calendar.getInstance();

    /**
     * Used only for filling the form; guardarRuta reads app.editRoute again and edits that object
     * directly.
     */
    ParseObject editRouteLocal = null;

    /**
     * Stops of the last save in route order: origin, filled intermediate stops, destination. The
     * asynchronous distance callbacks read this list to recompute the route's eta, so it must keep
     * its order while they run.
     */
    ArrayList<ParseObject> paradasArray = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editar_ruta);

        app = (App) getApplication();

        // When no route is set, every fill step below is skipped, the form keeps its layout
        // placeholders and the seat spinner gets no adapter.
        editRouteLocal = app.editRoute;


        fechaLyt = (LinearLayout) findViewById(R.id.fechaLyt);
        salidaLyt = (LinearLayout) findViewById(R.id.salidaLyt);
        publicarLyt = (LinearLayout) findViewById(R.id.publicarLyt);

        fechaTxt = (TextView) findViewById(R.id.fechaTxt);
        salidaTxt = (TextView) findViewById(R.id.salidaTxt);

        detallesViajeEdtTxt = (EditText) findViewById(R.id.detallesViajeEdtTxt);
        detallesViajeEdtTxt.setSingleLine(false);
        detallesViajeEdtTxt.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);

        titulo_toolbar = (TextView) findViewById(R.id.titulo_toolbar);
        textopublicarruta = (TextView) findViewById(R.id.textopublicarruta);

        deTxt = (TextView) findViewById(R.id.deTxt);
        escala1Txt = (TextView) findViewById(R.id.escala1Txt);
        escala2Txt = (TextView) findViewById(R.id.escala2Txt);
        escala3Txt = (TextView) findViewById(R.id.escala3Txt);
        destinoTxt = (TextView) findViewById(R.id.destinoTxt);

        spinnerAsientos = (Spinner) findViewById(R.id.spinnerAsientos);

        Typeface tflight = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Light.otf");
        Typeface tfbold = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Bold.otf");
        Typeface tfroundmedium = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Book.otf");

        if (editRouteLocal != null) {
            // Each stop is filled only when its pointer is set. The Parada's "ubicacion" is read
            // without a null check, so a stored stop is expected to carry a geopoint.
            if (editRouteLocal.getParseObject("origen") != null) {
                //empezar a sustraer direcciones completas
                String nombreOrigenStr = editRouteLocal.getParseObject("origen").getString("direccion");

                deTxt.setText("" + nombreOrigenStr);
                //ir a obtener la ubicacion guardada y llenar!


                LatDe = editRouteLocal.getParseObject("origen").getParseGeoPoint("ubicacion").getLatitude();
                LongDe = editRouteLocal.getParseObject("origen").getParseGeoPoint("ubicacion").getLongitude();
            }

            if (editRouteLocal.getParseObject("destino") != null) {
                //empezar a sustraer direccion completa
                String nombreDestinoStr = editRouteLocal.getParseObject("destino").getString("direccion");

                destinoTxt.setText(nombreDestinoStr);
                //ir a obtener la ubicacion guardada y llenar!

                LatDestino = editRouteLocal.getParseObject("destino").getParseGeoPoint("ubicacion").getLatitude();
                LongDestino = editRouteLocal.getParseObject("destino").getParseGeoPoint("ubicacion").getLongitude();
            }

            if (editRouteLocal.getParseObject("escala1") != null) {
                String nombreEscala1Str = editRouteLocal.getParseObject("escala1").getString("direccion");

                escala1Txt.setText(nombreEscala1Str);

                LatEscala1 = editRouteLocal.getParseObject("escala1").getParseGeoPoint("ubicacion").getLatitude();
                LongEscala1 = editRouteLocal.getParseObject("escala1").getParseGeoPoint("ubicacion").getLongitude();
            }

            if (editRouteLocal.getParseObject("escala2") != null) {
                String nombreEscala2Str = editRouteLocal.getParseObject("escala2").getString("direccion");

                escala2Txt.setText(nombreEscala2Str);

                LatEscala2 = editRouteLocal.getParseObject("escala2").getParseGeoPoint("ubicacion").getLatitude();
                LongEscala2 = editRouteLocal.getParseObject("escala2").getParseGeoPoint("ubicacion").getLongitude();
            }

            if (editRouteLocal.getParseObject("escala3") != null) {
                String nombreEscala3Str = editRouteLocal.getParseObject("escala3").getString("direccion");

                escala3Txt.setText(nombreEscala3Str);

                LatEscala3 = editRouteLocal.getParseObject("escala3").getParseGeoPoint("ubicacion").getLatitude();
                LongEscala3 = editRouteLocal.getParseObject("escala3").getParseGeoPoint("ubicacion").getLongitude();
            }

            if (editRouteLocal.has("detallesDelViaje")) {
                if (editRouteLocal.getString("detallesDelViaje") != null && !editRouteLocal.getString("detallesDelViaje").equals("")) {
                    detallesViajeEdtTxt.setText("" + editRouteLocal.getString("detallesDelViaje"));
                }
            }

            // Builds the seat list with the route's current count first, so the spinner selects it
            // by default, followed by every array entry that differs from it. Example: stored 3
            // and an array of "1","2","3","4" give "3","1","2","4".
            String[] asientos = getResources().getStringArray(R.array.asientos);

            ArrayList<String> asiento = new ArrayList<>();

            asiento.add("" + editRouteLocal.getInt("asientos"));

            for (int i = 0; i < asientos.length; i++) {
                if (!asientos[i].equals("" + editRouteLocal.getInt("asientos"))) {
                    asiento.add(asientos[i]);
                }
            }

            clickSpinner(asiento);

            // A route with no fechaSalida leaves both labels at their placeholders, which
            // guardarRuta then rejects until the user picks a date and a time.
            System.out.println("HORA: " + editRouteLocal.getDate("fechaSalida"));

            if (editRouteLocal.getDate("fechaSalida") != null) {

                Calendar displayDate = Calendar.getInstance();
                displayDate.setTime(editRouteLocal.getDate("fechaSalida"));
                cal.setTime(editRouteLocal.getDate("fechaSalida"));

                // Shown as a 24-hour zero-padded time and a day-month-year date, read in the
                // device's default time zone.
                String hour = new SimpleDateFormat("HH:mm").format(displayDate.getTime());
                String date = new SimpleDateFormat("dd-MM-yyyy").format(displayDate.getTime());

                salidaTxt.setText(hour);
                fechaTxt.setText(date);
            }
        }

        titulo_toolbar.setTypeface(tflight);
        textopublicarruta.setTypeface(tfbold);

        System.out.println("CLICK EDITAR");

        titulo_toolbar.setText(getResources().getString(R.string.editar_ruta));

        deTxt.setTypeface(tflight);
        escala1Txt.setTypeface(tflight);
        escala2Txt.setTypeface(tflight);
        escala3Txt.setTypeface(tflight);
        destinoTxt.setTypeface(tflight);

        backImg = (ImageView) findViewById(R.id.backImg);

        // Every stop field opens the same location picker, limited by SEARCH_ZONE "es_ES", and
        // only differs by the request code it passes.
        deTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(EditarRutaActivity.this, LocationPickerActivity.class);
                i.putExtra(LocationPickerActivity.SEARCH_ZONE, "es_ES");

                startActivityForResult(i, PICK_INICIO_UBICACION);
            }
        });

        destinoTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(EditarRutaActivity.this, LocationPickerActivity.class);
                i.putExtra(LocationPickerActivity.SEARCH_ZONE, "es_ES");

                startActivityForResult(i, PICK_FINAL_UBICACION);
            }
        });

        escala1Txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(EditarRutaActivity.this, LocationPickerActivity.class);
                i.putExtra(LocationPickerActivity.SEARCH_ZONE, "es_ES");

                startActivityForResult(i, PICK_STOP1);
            }
        });

        escala2Txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(EditarRutaActivity.this, LocationPickerActivity.class);
                i.putExtra(LocationPickerActivity.SEARCH_ZONE, "es_ES");

                startActivityForResult(i, PICK_STOP2);
            }
        });

        escala3Txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(EditarRutaActivity.this, LocationPickerActivity.class);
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

        fechaLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on today, not on the stored departure. setMinDate keeps earlier
                // days from being chosen.
                Calendar nowDate = Calendar.getInstance();

                DatePickerDialog dpd = DatePickerDialog.newInstance(EditarRutaActivity.this, nowDate.get(Calendar.YEAR), nowDate.get(Calendar.MONTH), nowDate.get(Calendar.DATE));
                dpd.setMinDate(nowDate);
                dpd.show(getFragmentManager(), "DatePickerDialog");
            }
        });

        salidaLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar nowTime = Calendar.getInstance();

                // Opens on the current time; the final false asks the picker for 12-hour mode,
                // while onTimeSet still receives the hour as 0–23.
                TimePickerDialog tpd = TimePickerDialog.newInstance(EditarRutaActivity.this, nowTime.get(Calendar.HOUR_OF_DAY), nowTime.get(Calendar.MINUTE), false);
                tpd.show(getFragmentManager(), "TimePickerDialog");
            }
        });

        publicarLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Offline, nothing is saved; a dialog that cannot be dismissed by touch opens the
                // system Settings screen once accepted.
                if (isConnectingToInternet(getApplicationContext())) {

                    // guardarRuta starts only while botonPresionado is false.
                    if (!botonPresionado) {
                        guardarRuta();
                    }

                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(EditarRutaActivity.this);
                    builder.setMessage(getString(R.string.revisarConexion))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    startActivity(new Intent(Settings.ACTION_SETTINGS));
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });
    }

    public Context getActivity() {
        return this;
    }

    /**
     * Left-pads single digits with a zero: 7 gives "07", 12 gives "12".
     */
    private static String pad(int c) {
        if (c >= 10) {
            return String.valueOf(c);
        } else {
            return "0" + String.valueOf(c);
        }
    }

    public void guardarRuta() {

        // A modal, non-cancelable progress dialog is shown first, and every path below cancels it,
        // either right away or in the save callback.
        progressDialog = ProgressDialog.show(EditarRutaActivity.this, "Guardando...", "", true, false, null);

        // Date and time must differ from their placeholder strings, a seat entry other than the
        // "ASIENTOS DISPONIBLES" label must be selected, and origin and destination must not be
        // empty. The three intermediate stops are optional.
        if (!fechaTxt.getText().toString().equals(getResources().getString(R.string.fecha)) && !salidaTxt.getText().toString().equals(getResources().getString(R.string.salida)) && spinnerAsientos.getSelectedItem() != null && !spinnerAsientos.getSelectedItem().toString().equals("ASIENTOS DISPONIBLES") && !deTxt.getText().toString().equals("") && !destinoTxt.getText().toString().equals("")) {


            // Changes are written into the shared app.editRoute object itself, so they are visible
            // through App even if the save fails.
            ParseObject objetoRuta = app.editRoute;

            // The spinner entries are seat counts written as text, so the selection is parsed back
            // into an Integer for the "asientos" column.
            objetoRuta.put("asientos", Integer.valueOf(spinnerAsientos.getSelectedItem().toString()));

            // An empty details box leaves whatever "detallesDelViaje" the route already had.
            if (!detallesViajeEdtTxt.getText().toString().equals(""))
                objetoRuta.put("detallesDelViaje", detallesViajeEdtTxt.getText().toString());

            objetoRuta.put("conductor", ParseUser.getCurrentUser());

            // cal holds the stored departure merged with any date or time picked since onCreate.
            if (!salidaTxt.getText().toString().equals("SALIDA"))
                objetoRuta.put("fechaSalida", cal.getTime());

            // Only the text before the first comma is stored, e.g. "Calle 5, Centro" becomes
            // "Calle 5". A new Parada is created on every save, and the route's pointers are
            // replaced with it. The list starts empty on each save, so a retry after a failed
            // save holds only its own stops.
            ParseObject origen = crearGuardarRuta(deTxt.getText().toString().split(",")[0].trim(), LatDe, LongDe);
            paradasArray.clear();
            paradasArray.add(origen);
            objetoRuta.put("origen", origen);

            // An empty stop field creates no Parada and leaves that route pointer as it was.
            // Because onCreate fills these fields only from stops the route already has, an empty
            // field here means the route has no such stop.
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

            // Every edit resets reserved seats to 0. The new stops' times are still 0 here; each
            // leg's reply below saves the new sum as eta.
            objetoRuta.put("asientosReservados", 0);
            objetoRuta.put("eta", calculaTiempo(paradasArray));


            // Starting at i = 1 requests one leg per consecutive pair, so origin, escala1,
            // destination yield the legs origin→escala1 and escala1→destination. Each leg is
            // asynchronous and fills only its later stop, so the origin keeps tiempoAcumulado 0.
            for (int i = 0; i < paradasArray.size(); i++) {
                if (i > 0) {
                    guardaDistanciaTiempo(paradasArray.get(i - 1), paradasArray.get(i), objetoRuta);
                }
            }

            objetoRuta.put("estatus", "activa");

            // The route is saved before any leg reply is likely to arrive; the leg callbacks save
            // it again with the updated eta.
            objetoRuta.saveInBackground(new SaveCallback() {
                public void done(ParseException e) {

                    if (e == null) {

                        // Schedules the reminder from cal, so it reflects the departure saved just
                        // now.
                        time(objetoRuta, paradasArray);

                        progressDialog.cancel();

                        final Dialog dialog = new Dialog(EditarRutaActivity.this);

                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setContentView(R.layout.mensaje_ruta_creada);

                        LinearLayout aceptarLyt = (LinearLayout) dialog.findViewById(R.id.aceptarLyt);

                        aceptarLyt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                // The activity closes only after the user accepts the confirmation
                                // dialog.
                                finish();
                            }
                        });
                        dialog.show();
                    } else {

                        // On a failed save the form stays open with its values, and the next tap
                        // on publish builds and saves a fresh set of stops.
                        progressDialog.cancel();
                    }
                }
            });
        } else {
            progressDialog.cancel();
            Toast.makeText(EditarRutaActivity.this, "Llena todos los campos.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // The picker's month is zero-based; the label adds 1 while cal keeps the zero-based value.
        // Example: day 5 with monthOfYear 2 is labelled "5-3-" followed by the year. The label is
        // not zero-padded, unlike onCreate's format.
        int month = monthOfYear + 1;

        fechaTxt.setText(String.valueOf(dayOfMonth) + "-" + month + "-" + String.valueOf(year));

        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, monthOfYear);
        cal.set(Calendar.DATE, dayOfMonth);
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
        // The label is not zero-padded, so 9 hours 5 minutes shows as "9:5".
        salidaTxt.setText(hourOfDay + ":" + minute);

        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
        // Seconds are set as well, so a freshly picked time keeps no seconds from the stored
        // departure.
        cal.set(Calendar.SECOND, second);
    }

    private boolean isConnectingToInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports true whenever Android returns active network info; a connected but unreachable
        // network still passes.
        NetworkInfo ni = cm.getActiveNetworkInfo();

        if (ni != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds one Parada with the address text and coordinates and zeroed running totals. For every
     * stop but the origin, guardaDistanciaTiempo later overwrites those zeros.
     */
    private ParseObject crearGuardarRuta(String direccion, double latitud, double longitud) {

        ParseObject parada = new ParseObject("Parada");

        ParseGeoPoint newGeoPoint = new ParseGeoPoint();

        newGeoPoint.setLatitude(latitud);
        newGeoPoint.setLongitude(longitud);

        parada.put("direccion", direccion);
        parada.put("ubicacion", newGeoPoint);
        parada.put("distanciaAcumulada", 0);
        parada.put("tiempoAcumulado", 0);
        parada.put("precioAcumulado", 0.00);

        parada.saveInBackground();

        // The blocking save runs before returning, so on success the Parada already has an object
        // id when the route points to it. A ParseException is only printed, and the unsaved Parada
        // is still returned.
        try {
            parada.save();
        } catch (ParseException e) {
            e.printStackTrace();

            new ParseObject("Parada");
        }

        return parada;
    }

    /**
     * Sends both points to the "distance_matrix" cloud function. The reply's "text" is parsed as
     * JSON, and duration and distance are read from rows[0].elements[0]. Results go onto destino
     * only; origen is not changed. The route's eta is then summed again over paradasArray. A
     * failed call is logged only.
     */
    private void guardaDistanciaTiempo(ParseObject origen, final ParseObject destino, final ParseObject ruta) {
        // No request is made when either stop is missing.
        if (origen != null && destino != null) {
            Double latitud1 = origen.getParseGeoPoint("ubicacion").getLatitude();
            Double longitud1 = origen.getParseGeoPoint("ubicacion").getLongitude();

            Double latitud2 = destino.getParseGeoPoint("ubicacion").getLatitude();
            Double longitud2 = destino.getParseGeoPoint("ubicacion").getLongitude();

            // The cloud function receives the two points as four separately named doubles.
            HashMap<String, Double> parametros = new HashMap<>();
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
                        JSONObject object = new JSONObject(objeto.get("text").toString());

                        JSONObject duracion = object.getJSONArray("rows").getJSONObject(0).getJSONArray("elements").getJSONObject(0).getJSONObject("duration");
                        JSONObject distance = object.getJSONArray("rows").getJSONObject(0).getJSONArray("elements").getJSONObject(0).getJSONObject("distance");

                        Log.i("Jsonfinal", "" + duracion.getString("text"));
                        Log.i("Json", "" + distance.getString("text"));
                        Log.i("Json1", "" + objeto);

                        // The stored values are the leg's own distance and duration, not running
                        // totals. calculaPrecio divides by 1000 against a per-km rate, which
                        // treats the distance value as metres.
                        destino.put("distanciaAcumulada", distance.getDouble("value"));
                        destino.put("tiempoAcumulado", duracion.getInt("value"));
                        destino.put("precioAcumulado", calculaPrecio(distance.getDouble("value")));
                        destino.saveInBackground();
                        // The sum covers every stop in paradasArray, so as replies arrive in any
                        // order the eta grows. Once every leg has answered it is the total of all
                        // legs; a leg that failed keeps contributing 0.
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
     * Reads "precioPorKm" from the first Admin row with a blocking query, then converts to
     * kilometres and rounds to two decimals. Example: 12345 m at 2.5 per km gives 30.8625,
     * formatted as "30.86". Locale.US keeps the decimal point a dot, so Double.valueOf can parse
     * the text back. A failed query gives a price of 0.0.
     */
    private double calculaPrecio(double distancia) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Admin");
        double precio;

        try {
            double precioPorKm = query.getFirst().getDouble("precioPorKm");
            double total = distancia / 1000 * precioPorKm;
            DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
            precio = Double.valueOf(df.format(total));
        } catch (ParseException e) {
            e.printStackTrace();
            precio = 0.0;
        }

        return precio;
    }

    /**
     * Sums each stop's tiempoAcumulado, so stops without a reply yet count as 0. Example: legs of
     * 600 and 900 give 1500.
     */
    private int calculaTiempo(ArrayList<ParseObject> paradas) {
        int suma = 0;

        for (int i = 0; i < paradas.size(); i++) {
            suma += paradas.get(i).getInt("tiempoAcumulado");
        }

        return suma;
    }

    /**
     * The first entry of the list becomes the spinner's initial selection.
     */
    public void clickSpinner(ArrayList<String> asientos) {

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, asientos);

        spinnerAsientos.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch needs both its request code and RESULT_OK, so a cancelled pick leaves the
        // previous address and coordinates in place. A result without coordinates stores 0.0.
        if (requestCode == PICK_FINAL_UBICACION && resultCode == Activity.RESULT_OK) {
            final Double lat = data.getDoubleExtra(LocationPickerActivity.LATITUDE, 0.0);
            final Double lng = data.getDoubleExtra(LocationPickerActivity.LONGITUDE, 0.0);
            String direccion = data.getStringExtra(LocationPickerActivity.LOCATION_ADDRESS);

            LongDestino = lng;
            LatDestino = lat;

            // The full address is shown here; guardarRuta keeps only the text before its first
            // comma when it creates the Parada.
            destinoTxt.setText(direccion);
        }

        if (requestCode == PICK_INICIO_UBICACION && resultCode == Activity.RESULT_OK) {
            final Double lat = data.getDoubleExtra(LocationPickerActivity.LATITUDE, 0.0);
            final Double lng = data.getDoubleExtra(LocationPickerActivity.LONGITUDE, 0.0);
            String direccion = data.getStringExtra(LocationPickerActivity.LOCATION_ADDRESS);

            LongDe = lng;
            LatDe = lat;

            deTxt.setText(direccion);
        }

        if (requestCode == PICK_STOP1 && resultCode == Activity.RESULT_OK) {
            final Double lat = data.getDoubleExtra(LocationPickerActivity.LATITUDE, 0.0);
            final Double lng = data.getDoubleExtra(LocationPickerActivity.LONGITUDE, 0.0);
            String direccion = data.getStringExtra(LocationPickerActivity.LOCATION_ADDRESS);

            LongEscala1 = lng;
            LatEscala1 = lat;

            escala1Txt.setText(direccion);
        }

        if (requestCode == PICK_STOP2 && resultCode == Activity.RESULT_OK) {
            final Double lat = data.getDoubleExtra(LocationPickerActivity.LATITUDE, 0.0);
            final Double lng = data.getDoubleExtra(LocationPickerActivity.LONGITUDE, 0.0);
            String direccion = data.getStringExtra(LocationPickerActivity.LOCATION_ADDRESS);

            LongEscala2 = lng;
            LatEscala2 = lat;

            escala2Txt.setText(direccion);
        }

        if (requestCode == PICK_STOP3 && resultCode == Activity.RESULT_OK) {
            final Double lat = data.getDoubleExtra(LocationPickerActivity.LATITUDE, 0.0);
            final Double lng = data.getDoubleExtra(LocationPickerActivity.LONGITUDE, 0.0);
            String direccion = data.getStringExtra(LocationPickerActivity.LOCATION_ADDRESS);

            LongEscala3 = lng;
            LatEscala3 = lat;

            escala3Txt.setText(direccion);
        }
    }

    public void notifications(ParseObject ruta) {

        // Both calendars start at the current instant. salida then takes cal's date, hour and
        // minute but keeps the current second and millisecond.
        Calendar actual = Calendar.getInstance();
        Calendar salida = Calendar.getInstance();

        Utils utils = new Utils(EditarRutaActivity.this);

        salida.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));

        // Moves the reminder eight hours before departure, rolling back a day when needed: 14:30
        // becomes 06:30, and 05:00 becomes 21:00 of the previous day.
        salida.add(Calendar.HOUR, -8);

        // Passes the current time, the reminder time, the message text, a target value from
        // CarpoolReceiverLocal, the route's object id and the "MENOS8CONDUCTOR" tag to
        // Utils.localNotifications.
        utils.localNotifications(actual.getTime(), salida.getTime(), getResources().getString(R.string.notification_menos_8), CarpoolReceiverLocal.proxSalidasActivity, ruta.getObjectId(), "MENOS8CONDUCTOR");

    }

    /**
     * Called from the successful save callback; it forwards only the route to notifications.
     */
    public void time(final ParseObject ruta, final ArrayList<ParseObject> paradasArray) {
        notifications(ruta);
    }
}

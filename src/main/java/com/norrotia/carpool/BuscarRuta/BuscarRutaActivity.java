/*
 * Runs the carpool search screen: a signed-in user picks a start and an end point with a location
 * picker, then opens the route list with both coordinates. Bottom-bar layouts open upcoming
 * departures, the new-route form (only when the user's "identificacion" flag is true) and the
 * profile. Without a Parse user, onCreate sends the user to MainActivity and wires nothing. Picker
 * results come back through onActivityResult, which fills the four coordinate fields that the
 * search click reads. When launched with a true "reciver" extra, a rating dialog reads
 * App.rutaComentario, keeps the chosen star count in the rating field, and calificar saves it as a
 * UserCommentRating object.
 */
package com.norrotia.carpool.BuscarRuta;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norrotia.carpool.AgregarRuta.NuevaRutaActivity;
import com.norrotia.carpool.App.App;
import com.norrotia.carpool.Inicio.MainActivity;
import com.norrotia.carpool.Perfil.PerfilActivity;
import com.norrotia.carpool.ProxSalidas.ProxSalidasActivity;
import com.norrotia.carpool.R;
import com.bumptech.glide.Glide;
import com.github.galnenor.googlesupport.location.AppLocationActivity;
import com.google.android.gms.maps.model.LatLng;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.schibstedspain.leku.LocationPickerActivity;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Both location callbacks below are overrides from AppLocationActivity. Only newLocation does
 * anything: it publishes the position through the App object.
 */
public class BuscarRutaActivity extends AppLocationActivity {

    LinearLayout buscarLyt, proxSalidasLyt, agregarRutaLyt, buscarRutaLyt, perfilLyt;
    TextView titulo_toolbar, textoBuscar, textoProxSalidas, textoBuscarRuta, textoAgregarRuta, textoPerfil;
    /**
     * Show the chosen start and end addresses. The search click also requires both texts to be
     * non-empty.
     */
    public TextView deEdtTxt, aEdtTxt;
    /**
     * A value of 0 means "not chosen yet". The search click refuses to start while any of the four
     * is 0, so a picked point whose latitude or longitude is exactly 0 is treated as unset.
     */
    public double LatA = 0, LongA = 0, LatDe = 0, LongDe = 0;
    /**
     * Request codes passed to startActivityForResult. onActivityResult uses them to decide whether
     * a picker result fills the start fields or the end fields.
     */
    static final int PICK_INICIO_UBICACION = 1,PICK_FINAL_UBICACION = 2;

    /**
     * Star count chosen in the rating dialog, from 1 to 5. A value of 0 means no star was tapped,
     * and calificar then saves nothing.
     */
    int rating = 0;
    ImageView imgBanner;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buscar_ruta);

        // With no session the activity finishes right away. The else branch is skipped, so no
        // views are looked up and no listeners are set.
        if (ParseUser.getCurrentUser() == null) {
            Intent i = new Intent(BuscarRutaActivity.this, MainActivity.class);
            startActivity(i);
            finish();
        } else {
            // Refreshes the cached user from the server without waiting. Later reads such as
            // getBoolean("identificacion") see the new values only once this completes.
            ParseUser.getCurrentUser().fetchInBackground();

            // The query callback uses imgBanner, which is assigned further down in this method,
            // before the asynchronous answer is delivered.
            loadBanner();

            titulo_toolbar = (TextView) findViewById(R.id.titulo_toolbar);
            textoBuscar = (TextView) findViewById(R.id.textoBuscar);
            textoPerfil = (TextView) findViewById(R.id.textoPerfil);
            textoProxSalidas = (TextView) findViewById(R.id.textoProxSalidas);
            textoBuscarRuta = (TextView) findViewById(R.id.textoBuscarRuta);
            textoAgregarRuta = (TextView) findViewById(R.id.textoAgregarRuta);
            deEdtTxt = (TextView) findViewById(R.id.deEdtTxt);
            aEdtTxt = (TextView) findViewById(R.id.aEdtTxt);
            buscarLyt = (LinearLayout) findViewById(R.id.buscarLyt);
            buscarRutaLyt = (LinearLayout) findViewById(R.id.buscarRutaLyt);
            proxSalidasLyt = (LinearLayout) findViewById(R.id.proxSalidasLyt);
            perfilLyt = (LinearLayout) findViewById(R.id.perfilLyt);
            agregarRutaLyt = (LinearLayout) findViewById(R.id.agregarRutaLyt);
            imgBanner = (ImageView) findViewById(R.id.imgBanner);

            Typeface tflight = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Light.otf");
            Typeface tfbold = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Bold.otf");
            Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Book.otf");

            titulo_toolbar.setTypeface(tflight);
            textoPerfil.setTypeface(tflight);
            textoProxSalidas.setTypeface(tflight);
            textoBuscarRuta.setTypeface(tflight);
            textoBuscar.setTypeface(tfbold);
            textoAgregarRuta.setTypeface(tfbold);
            deEdtTxt.setTypeface(tflight);
            aEdtTxt.setTypeface(tflight);

            // Both address labels open the same picker with the same "search_zone" extra. Only the
            // request code differs, and it routes the result.
            deEdtTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(BuscarRutaActivity.this, LocationPickerActivity.class);
                    i.putExtra("search_zone", "es_ES");
                    startActivityForResult(i, PICK_INICIO_UBICACION);
                }
            }); // closing the setOnClickListener method

            aEdtTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(BuscarRutaActivity.this, LocationPickerActivity.class);
                    i.putExtra("search_zone", "es_ES");
                    startActivityForResult(i, PICK_FINAL_UBICACION);
                }
            }); // closing the setOnClickListener method
            buscarLyt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Logs the start pair, then the end pair, before validation, so failed
                    // searches also show which values were still 0.
                    Log.i("LatLong",LatDe + " " + LongDe);
                    Log.i("LatLong",LatA + " " + LongA);

                    Intent intent = new Intent(BuscarRutaActivity.this, RutasActivity.class);
                    // Every coordinate must be non-zero and both labels non-empty. Example: after
                    // picking only the start, LatA and LongA are still 0, so the toast shows and
                    // RutasActivity is not opened.
                    if(LatDe != 0 && LatA != 0 && LongDe != 0 && LongA != 0&& !deEdtTxt.getText().toString().equals("")&&!aEdtTxt.getText().toString().equals("")) {
                        intent.putExtra("LatDe", LatDe);
                        intent.putExtra("LatA", LatA);
                        intent.putExtra("LongDe", LongDe);
                        intent.putExtra("LongA", LongA);
                        startActivity(intent);
                    }else{
                        Toast.makeText(getApplicationContext(), "Necesitas agregar ambas ubicaciones", Toast.LENGTH_LONG).show();
                    }
                }
            });
            proxSalidasLyt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(BuscarRutaActivity.this, ProxSalidasActivity.class);
                    startActivity(intent);
                }
            });
            agregarRutaLyt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Reads the flag from the locally cached user, possibly before the fetch above
                    // finishes. A false or absent flag shows the toast and does not open the form.
                    if(ParseUser.getCurrentUser().getBoolean("identificacion")) {
                        Intent intent = new Intent(BuscarRutaActivity.this, NuevaRutaActivity.class);
                        startActivity(intent);
                    } else {
                        Toast.makeText(BuscarRutaActivity.this, "Necesitas agregar un auto para poder agregar una ruta. Entra a PERFIL para agregarlo.", Toast.LENGTH_LONG).show();
                    }
                }
            });
            perfilLyt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(BuscarRutaActivity.this, PerfilActivity.class);
                    startActivity(intent);
                }
            });

            // Extras are null when the activity starts without any. Then the rating dialog is
            // skipped, and it is also skipped when "reciver" is missing or false.
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                if (bundle.getBoolean("reciver")) {
                    cargarDialogCalificar();
                }
            }

            final App app = (App) getApplication();
            // A banderazo of 0 means not loaded yet, so only the first onCreate in the process
            // queries it. The query runs in the background and its answer sets the value. On
            // failure the value stays 0, and the next onCreate tries again.
            if (app.banderazo == 0) {
                ParseQuery<ParseObject> query = ParseQuery.getQuery("Admin");
                query.getFirstInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject admin, ParseException e) {
                        if (e == null) {
                            // getDouble returns 0 when the column is missing. In that case the
                            // value stays 0 and the next onCreate queries again.
                            double banderazo = admin.getDouble("banderazo");
                            app.banderazo = banderazo;
                        } else {
                            e.printStackTrace();
                        }
                    }
                });

            }

        }
    }



    @Override
    public void myCurrentLocation(Location currentLocation) {

    }
    /**
     * Stores each new fix as a LatLng on the App object, overwriting the previous one, so other
     * screens can read the latest position.
     */
    @Override
    public void newLocation(Location location) {
        App app = (App) getApplication();
        LatLng ubication = new LatLng(location.getLatitude(), location.getLongitude());
        app.ubication = ubication;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only accepted picks are applied. A cancelled picker leaves the earlier coordinates and
        // label untouched. Missing coordinate extras default to 0.0, which the search click then
        // rejects.
        if (requestCode == PICK_FINAL_UBICACION && resultCode == Activity.RESULT_OK) {
            String direccion;
            // The boxed Double values are unboxed when assigned to the double fields.
            Double lat, lng;

            lat = data.getDoubleExtra("latitude", 0.0);
            lng = data.getDoubleExtra("longitude", 0.0);
            direccion = data.getStringExtra("location_address");


            LongA = lng;
            LatA = lat;
            aEdtTxt.setText(direccion);
        }

        // Mirrors the block above for the start point, filling LatDe, LongDe and deEdtTxt.
        if (requestCode == PICK_INICIO_UBICACION && resultCode == Activity.RESULT_OK) {
            String direccion;
            Double lat, lng;

            lat = data.getDoubleExtra("latitude", 0.0);
            lng = data.getDoubleExtra("longitude", 0.0);
            direccion = data.getStringExtra("location_address");

            LongDe = lng;
            LatDe = lat;

            deEdtTxt.setText(direccion);
        }


    }

    /**
     * Builds and shows the rating dialog for the route held in App.rutaComentario. That route and
     * its "conductor" object must be set before this is called, because both are dereferenced
     * without a null check.
     */
    public void cargarDialogCalificar() {
        final Dialog dialog = new Dialog(BuscarRutaActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_calificar_viaje);
        // Touching outside does not close the dialog. It is closed by the "despues" view, which
        // saves nothing, or by calificarLyt, which saves.
        dialog.setCanceledOnTouchOutside(false);

        LinearLayout calificarLyt = (LinearLayout) dialog.findViewById(R.id.calificarLyt);
        View despues = dialog.findViewById(R.id.despues);
        final ImageView califica1 = (ImageView) dialog.findViewById(R.id.califica1);
        final ImageView califica2 = (ImageView) dialog.findViewById(R.id.califica2);
        final ImageView califica3 = (ImageView) dialog.findViewById(R.id.califica3);
        final ImageView califica4 = (ImageView) dialog.findViewById(R.id.califica4);
        final ImageView califica5 = (ImageView) dialog.findViewById(R.id.califica5);

        final EditText comentarioEdtTxt = (EditText) dialog.findViewById(R.id.comentarioEdtTxt);

        CircleImageView fotoPerfilCalificar = (CircleImageView) dialog.findViewById(R.id.fotoPerfilCalificar);

        despues.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        App app = (App) getApplication();
        final ParseObject ruta = app.rutaComentario;

        // The driver's photo is loaded only when the conductor has a "fotoPerfil" file. Otherwise
        // the layout's default image stays.
        if(ruta.getParseObject("conductor").getParseFile("fotoPerfil") != null) {

            final ParseFile file = ruta.getParseObject("conductor").getParseFile("fotoPerfil");
            Glide.with(getApplicationContext())
                    .load(file.getUrl())
                    .into(fotoPerfilCalificar);
        }

        // Allows multi-line comments, and the IME flag stops the keyboard's enter key from acting
        // as a submit action.
        comentarioEdtTxt.setSingleLine(false);
        comentarioEdtTxt.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);

        // Closes the dialog first, then submits the current rating field and comment text. If no
        // star was tapped, rating is 0 and calificar stores nothing.
        calificarLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                calificar(rating,ruta,comentarioEdtTxt.getText().toString());

            }
        });

        // Each star listener fills stars 1..n, outlines the rest and sets rating to n. Example:
        // tapping the third star fills califica1 to califica3, outlines califica4 and califica5,
        // and sets rating to 3. Taps do nothing when there is no current user.
        califica1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (ParseUser.getCurrentUser() != null) {
                    califica1.setImageResource(R.mipmap.estrella);
                    califica2.setImageResource(R.mipmap.contornoestrella);
                    califica3.setImageResource(R.mipmap.contornoestrella);
                    califica4.setImageResource(R.mipmap.contornoestrella);
                    califica5.setImageResource(R.mipmap.contornoestrella);
                    rating = 1;

                }
            }
        });

        califica2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ParseUser.getCurrentUser() != null) {
                    califica1.setImageResource(R.mipmap.estrella);
                    califica2.setImageResource(R.mipmap.estrella);
                    califica3.setImageResource(R.mipmap.contornoestrella);
                    califica4.setImageResource(R.mipmap.contornoestrella);
                    califica5.setImageResource(R.mipmap.contornoestrella);
                    rating = 2;

                }
            }
        });

        califica3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ParseUser.getCurrentUser() != null) {
                    califica1.setImageResource(R.mipmap.estrella);
                    califica2.setImageResource(R.mipmap.estrella);
                    califica3.setImageResource(R.mipmap.estrella);
                    califica4.setImageResource(R.mipmap.contornoestrella);
                    califica5.setImageResource(R.mipmap.contornoestrella);
                    rating = 3;

                }
            }
        });

        califica4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ParseUser.getCurrentUser() != null) {
                    califica1.setImageResource(R.mipmap.estrella);
                    califica2.setImageResource(R.mipmap.estrella);
                    califica3.setImageResource(R.mipmap.estrella);
                    califica4.setImageResource(R.mipmap.estrella);
                    califica5.setImageResource(R.mipmap.contornoestrella);
                    rating = 4;
                }
            }
        });

        califica5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ParseUser.getCurrentUser() != null) {
                    califica1.setImageResource(R.mipmap.estrella);
                    califica2.setImageResource(R.mipmap.estrella);
                    califica3.setImageResource(R.mipmap.estrella);
                    califica4.setImageResource(R.mipmap.estrella);
                    califica5.setImageResource(R.mipmap.estrella);
                    rating = 5;
                }
            }
        });

        dialog.show();

    }


    /**
     * Builds one UserCommentRating object only when rating is non-zero. The driver and passenger
     * pointers are added only when present, and the comment only when it is non-empty. The save
     * runs in the background with no callback, so a failed save is not reported to the user.
     */
    public void calificar(int rating, ParseObject ruta, String comentario) {

        ParseObject calificacion = new ParseObject("UserCommentRating");

        if (rating != 0) {

            calificacion.put("rating", rating);
            Log.i("reseña", "" + rating);

            if (ruta.getParseObject("conductor") != null) {
                calificacion.put("conductor", ruta.getParseObject("conductor"));
                Log.i("reseña", "" + ruta.getParseObject("conductor"));
            }
            if (ParseUser.getCurrentUser() != null) {
                calificacion.put("pasajero", ParseUser.getCurrentUser());
                Log.i("reseña", "" + ParseUser.getCurrentUser());
            }
            if (!comentario.equals("")) {
                calificacion.put("comentario", comentario);

            }

            calificacion.saveInBackground();
        }

    }

    /**
     * Loads the banner image from the first Admin object, the same class that holds banderazo.
     * NETWORK_ELSE_CACHE asks the server first and falls back to the locally cached result when
     * the network call fails.
     */
    public void loadBanner() {

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Admin");
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);

        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject admin, ParseException e) {

                // Prints both the Admin object and the exception. On failure admin is null and e
                // holds the error.
                System.out.println(admin + " Error  " + e);

                // Checking e first keeps admin from being read when it is null. Without a "banner"
                // file, imgBanner keeps its layout image.
                if (e == null && admin.getParseFile("banner") != null) {

                    ParseFile file = admin
                            .getParseFile("banner");
                    // Glide is bound to this activity, so the load follows the activity's
                    // lifecycle and the image is set on imgBanner when it arrives.
                    Glide.with(BuscarRutaActivity.this)
                            .load(file.getUrl())
                            .into(imgBanner);
                    Log.i("Foto", "" + file.getUrl());

                }

            }

        });
    }




}

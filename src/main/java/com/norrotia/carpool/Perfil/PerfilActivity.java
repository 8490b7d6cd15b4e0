/*
 * Shows the signed-in user's profile and links to the other screens. The profile covers the photo,
 * name, email, phone, masked payment method, verification badge, rating and registered car.
 * onCreate only binds views, fonts and click listeners. The data is loaded in onResume through
 * cargaDatos and cargarAutos, so every return to the screen reloads it from the Parse user and
 * from a query on "Auto". Both loaders share the progressDialog field, and each cancels the dialog
 * it opened. Logging out closes the Parse session, runs the local SQLite helper's onUpgrade, drops
 * the installation's push channels and returns to MainActivity.
 */
package com.norrotia.carpool.Perfil;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norrotia.carpool.Activities.AcercaActivity;
import com.norrotia.carpool.App.App;
import com.norrotia.carpool.BuscarRuta.BuscarRutaActivity;
import com.norrotia.carpool.Inicio.MainActivity;
import com.norrotia.carpool.Inicio.RegistroAutoActivity;
import com.norrotia.carpool.ProxSalidas.ProxSalidasActivity;
import com.norrotia.carpool.R;
import com.norrotia.carpool.Utils.SQLiteHelper;
import com.bumptech.glide.Glide;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;

public class PerfilActivity extends AppCompatActivity {


     /**
      * autoLyt holds the car row and autosLyt is shown instead when no car is found; cargarAutos
      * makes one of the two visible and hides the other.
      */
     LinearLayout proxSalidasLyt,
                    buscarRutaLyt, perfilLyt, editarLyt, historialServiciosLyt, idEstaLyt, cerrarSesionLyt, autosLyt, autoLyt;
    TextView titulo_toolbar, textoPerfil, textoProxSalidas, textoBuscarRuta, textoHistorial,
            calificacionesTxt, resenasTxt, nombreAuto, acercaDeTxt, tarjetaTxt, numeroTxt, correoTxt, nombreTxt;
     ImageView agregarAutoImg, editarAutoImg;
    CircleImageView fotoPerfil;
    /**
     * Shared by cargaDatos and cargarAutos, and each call replaces the reference. cargaDatos
     * cancels its own dialog before onResume calls cargarAutos, so the field then refers only to
     * the second dialog.
     */
    ProgressDialog progressDialog;
    ListView listaAutos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfil);


        agregarAutoImg = (ImageView) findViewById(R.id.agregarAutoImg);
        editarAutoImg = (ImageView) findViewById(R.id.editarAutoImg);
        buscarRutaLyt = (LinearLayout) findViewById(R.id.buscarRutaLyt);
        proxSalidasLyt = (LinearLayout) findViewById(R.id.proxSalidasLyt);
        perfilLyt = (LinearLayout) findViewById(R.id.perfilLyt);
        editarLyt = (LinearLayout) findViewById(R.id.editarLyt);
        historialServiciosLyt = (LinearLayout) findViewById(R.id.historialServiciosLyt);
        idEstaLyt = (LinearLayout) findViewById(R.id.idEstaLyt);
        cerrarSesionLyt = (LinearLayout) findViewById(R.id.cerrarSesionLyt);
        autosLyt = (LinearLayout) findViewById(R.id.autosLyt);
        autoLyt = (LinearLayout) findViewById(R.id.autoLyt);

        fotoPerfil = (CircleImageView) findViewById(R.id.fotoPerfil);
        listaAutos = (ListView) findViewById(R.id.listaAutos);

        titulo_toolbar = (TextView) findViewById(R.id.titulo_toolbar);
        textoPerfil = (TextView) findViewById(R.id.textoPerfil);
        textoProxSalidas = (TextView) findViewById(R.id.textoProxSalidas);
        textoBuscarRuta = (TextView) findViewById(R.id.textoBuscarRuta);
        calificacionesTxt = (TextView) findViewById(R.id.calificacionesTxt);
        resenasTxt = (TextView) findViewById(R.id.resenasTxt);
        nombreAuto = (TextView) findViewById(R.id.nombreAuto);
        acercaDeTxt = (TextView) findViewById(R.id.acercaDeTxt);
        tarjetaTxt = (TextView) findViewById(R.id.tarjetaTxt);
        numeroTxt = (TextView) findViewById(R.id.numeroTxt);
        correoTxt = (TextView) findViewById(R.id.correoTxt);
        nombreTxt = (TextView) findViewById(R.id.nombreTxt);
        textoHistorial = (TextView) findViewById(R.id.textoHistorial);

        Typeface tflight = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Light.otf");
        Typeface tfbold = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Bold.otf");
        Typeface tfbook = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Book.otf");

        titulo_toolbar.setTypeface(tflight);
        textoPerfil.setTypeface(tflight);
        textoProxSalidas.setTypeface(tflight);
        textoBuscarRuta.setTypeface(tflight);
        tarjetaTxt.setTypeface(tflight);
        numeroTxt.setTypeface(tflight);
        correoTxt.setTypeface(tflight);
        nombreTxt.setTypeface(tflight);
        textoHistorial.setTypeface(tfbold);
        calificacionesTxt.setTypeface(tfbook);
        resenasTxt.setTypeface(tflight);
        nombreAuto.setTypeface(tflight);
        acercaDeTxt.setTypeface(tfbook);

        acercaDeTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PerfilActivity.this, AcercaActivity.class));
            }
        });

        cerrarSesionLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The logout confirmation cannot be closed by touching outside it, so only the
                // cancel and accept layouts dismiss it.
                final Dialog dialog = new Dialog(PerfilActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_cerrar_sesion);
                dialog.setCanceledOnTouchOutside(false);

                LinearLayout cancelarLyt = (LinearLayout) dialog.findViewById(R.id.cancelarLyt);
                LinearLayout aceptarLyt = (LinearLayout) dialog.findViewById(R.id.aceptarLyt);

                cancelarLyt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                aceptarLyt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The session is closed first and local data and push channels are cleared
                        // after it. finish removes this screen so Back cannot return to a profile
                        // with no user behind it.
                        dialog.dismiss();
                        ParseUser.logOut();
                        Intent i = new Intent(PerfilActivity.this, MainActivity.class);
                        SQLiteHelper db = new SQLiteHelper(PerfilActivity.this);
                        // Runs the helper's onUpgrade with versions 1 to 2 on the writable
                        // database, then closes the helper before leaving the screen.
                        db.onUpgrade(db.getWritableDatabase(), 1, 2);
                        db.close();
                        // Removing the "channels" key unsubscribes this device's installation from
                        // its push channels. The save runs in the background and the screen
                        // switches without waiting for its result.
                        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                        installation.remove("channels");
                        installation.saveInBackground();
                        startActivity(i);
                        finish();
                    }
                });

                dialog.show();

            }
        });

        buscarRutaLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PerfilActivity.this, BuscarRutaActivity.class);
                startActivity(intent);
            }
        });

        proxSalidasLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PerfilActivity.this, ProxSalidasActivity.class);
                startActivity(intent);
            }
        });

        perfilLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        editarLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PerfilActivity.this, EditarPerfilActivity.class);
                startActivity(intent);

            }
        });

        agregarAutoImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent (PerfilActivity.this, RegistroAutoActivity.class);
                startActivity(i);
            }
        });

        historialServiciosLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent (PerfilActivity.this, HistorialActivity.class);
                startActivity(i);
            }
        });

        resenasTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Stores the current user object itself, so the reference comparison in
                // ResenasActivity takes its current-user branch and lists this user's own reviews.
                App app = (App) getApplication();
                Intent intent = new Intent(PerfilActivity.this, ResenasActivity.class);
                app.usuario = ParseUser.getCurrentUser();
                startActivity(intent);

            }
        });


    }

    /**
     * Runs on first display and on every return, for example after EditarPerfilActivity or
     * RegistroAutoActivity, so edits and a newly added car show without recreating the screen.
     */
    @Override
     protected void onResume(){
         super.onResume();
         cargaDatos();
         cargarAutos();

     }

     /**
      * Fills the text fields and photo right away from the locally held current user. Only the
      * badge and rating wait for a server refresh.
      */
     public void cargaDatos(){
         // The arguments true and false make the dialog indeterminate and not cancelable by the
         // user, so it stays until this code cancels it.
         progressDialog = progressDialog.show(PerfilActivity.this, this.getString(R.string.cargando),"", true, false, null);
         // With no session there is nothing to show, so the screen returns to MainActivity and
         // finishes.
         if (ParseUser.getCurrentUser() == null){
             progressDialog.cancel();
             Intent i = new Intent (this, MainActivity.class);
             startActivity(i);
             finish();
         }else {
             // Each optional field is applied only when present. A missing field leaves whatever
             // the view already shows, which is the layout's text or a value set on an earlier
             // resume.
             if (ParseUser.getCurrentUser().getParseFile("fotoPerfil") != null) {
                 ParseFile file = ParseUser.getCurrentUser().getParseFile("fotoPerfil");
                 Glide.with(this).load(file.getUrl()).into(fotoPerfil);
                 Log.i("Foto", file.getUrl() + "");
             }

             if (ParseUser.getCurrentUser().getString("nombre") != null && ParseUser.getCurrentUser().getString("apellido")  != null){
                 // Both parts are uppercased and joined by one space. If either part is null, the
                 // name view is not touched at all.
                 String nombre = ParseUser.getCurrentUser().getString("nombre").toUpperCase();
                 String apellido = ParseUser.getCurrentUser().getString("apellido").toUpperCase();
                 nombreTxt.setText(nombre + " " + apellido);
             }

             if (ParseUser.getCurrentUser().getEmail() != null){
                 correoTxt.setText(ParseUser.getCurrentUser().getEmail());
             }

             // fetchInBackground reloads the user from the server, so the flag and the rating
             // reflect the server copy. If the fetch fails, the badge keeps its previous
             // visibility.
             ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseUser>() {
                 @Override
                 public void done(ParseUser usuario, ParseException e) {
                     if (e == null) {
                         // The badge is only ever made visible here. If the flag is false, the
                         // badge keeps the visibility it had.
                         if (usuario.getBoolean("identificacion")){
                             idEstaLyt.setVisibility(View.VISIBLE);
                         }
                         if (usuario.getDouble("rating") != 0.0){
                             // The ".#" pattern keeps at most one decimal and needs no integer
                             // digit. For example, 4.36 shows as "4.4" and 0.5 as ".5". A zero
                             // rating leaves the text unchanged.
                             DecimalFormat df2 = new DecimalFormat( ".#" );
                             calificacionesTxt.setText(df2.format(usuario.getDouble("rating")));
                         }
                     } else {
                         e.printStackTrace();
                     }
                 }
             });


             if (ParseUser.getCurrentUser().getString("paymentMethod") != null){
                 // The stored value follows twelve masked digits, so "1234" displays as "**** ****
                 // **** 1234".
                 tarjetaTxt.setText("**** **** **** " +ParseUser.getCurrentUser().getString("paymentMethod"));
             }

             if (ParseUser.getCurrentUser().getString("numeroCelular") != null){
                 numeroTxt.setText(ParseUser.getCurrentUser().getString("numeroCelular"));
             }
             // Closes the dialog opened at the start of this method. The fetch above answers
             // later and fills its views then.
             progressDialog.cancel();
         }
     }

     /**
      * Looks up the first "Auto" row whose usuario is the current user, then shows either the car
      * row or the no-car layout.
      */
     public void cargarAutos(){

         progressDialog = progressDialog.show(PerfilActivity.this, this.getString(R.string.cargando),"", true, false, null);
         ParseQuery<ParseObject> query = ParseQuery.getQuery("Auto");
         query.whereEqualTo("usuario", ParseUser.getCurrentUser());
         // When no car matches, getFirstInBackground reports an error instead of a null object.
         // The else branch is therefore the no-car path, and network failures reach it too.
         query.getFirstInBackground(new GetCallback<ParseObject>() {
             @Override
             public void done(final ParseObject parseObject, ParseException e) {
                 if (e == null) {
                     // The listener captures this particular car, so the edit screen receives its
                     // modelo, placa, color, marca and objectId. The listener is attached only
                     // when a car was found.
                     editarAutoImg.setOnClickListener(new View.OnClickListener() {
                         @Override
                         public void onClick(View view) {
                             Intent i = new Intent(PerfilActivity.this, EditarAutoActivity.class);
                             i.putExtra("modelo", parseObject.getString("modelo"));
                             i.putExtra("placa", parseObject.getString("placa"));
                             i.putExtra("color", parseObject.getString("color"));
                             i.putExtra("marca", parseObject.getString("marca"));
                             i.putExtra("objectId", parseObject.getObjectId());
                             startActivity(i);
                         }
                     });
                     autoLyt.setVisibility(View.VISIBLE);
                     autosLyt.setVisibility(View.GONE);
                    // Joins marca, modelo and color with single spaces; a null field prints as the
                    // word "null".
                    nombreAuto.setText(parseObject.getString("marca") + " " +
                                             parseObject.getString("modelo") + " " +
                                            parseObject.getString("color"));
                    progressDialog.cancel();
                 }else {
                     Log.d("mensaje", "No entró");
                     autosLyt.setVisibility(View.VISIBLE);
                     autoLyt.setVisibility(View.GONE);
                     progressDialog.cancel();
                 }
             }
         });

     }

    /**
     * Sizes the list to the summed height of all its rows plus the dividers between them, so the
     * ListView shows every row without scrolling. Each row view is built fresh from the adapter
     * and measured with no size limit. For example, three rows of 100 px with a 2 px divider give
     * 300 + 2 × 2 = 304 px. The list must already have an adapter and layout params.
     */
    public static void getTotalHeightofListView(ListView listView) {

        ListAdapter mAdapter = listView.getAdapter();

        int totalHeight = 0;

        for (int i = 0; i < mAdapter.getCount(); i++) {
            View mView = mAdapter.getView(i, null, listView);

            mView.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            totalHeight += mView.getMeasuredHeight();
            Log.w("HEIGHT" + i, String.valueOf(totalHeight));

        }


        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (mAdapter.getCount()-1));
        listView.setLayoutParams(params);

        listView.requestLayout();
    }

}

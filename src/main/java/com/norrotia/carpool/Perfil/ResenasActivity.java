/*
 * Lists the reviews in which a given user is the conductor and shows that user's photo and rating
 * in the header. The user is read from app.usuario, which must be set before this screen opens;
 * PerfilActivity sets it to the current user. cargarResenas starts a user fetch that fills the
 * rating, a Glide load for the photo and a "UserCommentRating" query that fills the list through
 * ResenasAdapter. All three answer later and independently, and the progress dialog covers only
 * the query.
 */
package com.norrotia.carpool.Perfil;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrotia.carpool.Adaptadores.ResenasAdapter;
import com.norrotia.carpool.App.App;
import com.norrotia.carpool.R;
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
import java.util.List;

public class ResenasActivity extends AppCompatActivity {

    ListView listaResenas;
    TextView titulo_toolbar, calificacionesTxt;
    ImageView backImg;
    CircleImageView fotoPerfilResena;
    /**
     * Opened just before the review query and cancelled in both outcomes of its callback.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resenas);

        listaResenas = (ListView) findViewById(R.id.listaResenas);
        backImg = (ImageView) findViewById(R.id.backImg);
        fotoPerfilResena = (CircleImageView) findViewById(R.id.fotoPerfilResena);
        titulo_toolbar = (TextView) findViewById(R.id.titulo_toolbar);
        calificacionesTxt = (TextView) findViewById(R.id.calificacionesTxt);

        Typeface tflight = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Light.otf");
        Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Bold.otf");
        Typeface tfbook = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Book.otf");

        titulo_toolbar.setTypeface(tflight);
        calificacionesTxt.setTypeface(tfbook);

        // Loading starts before the back button listener is set. The rating in the header is filled
        // when its fetch answers.
        cargarResenas();

        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }

   public void cargarResenas(){
        App app = (App)getApplication();
       // This is a reference comparison. Only the exact instance returned by getCurrentUser takes
       // the else branch; another ParseUser object for the same account comes here. app.usuario
       // must be set before this screen opens, since a null value enters this branch and
       // getParseFile throws.
       // Fills the header's rating when the user's fetch answers, in either branch below.
       GetCallback<ParseObject> muestraCalificacion = new GetCallback<ParseObject>() {
           @Override
           public void done(ParseObject usuario, ParseException e) {
               if (e == null) {
                   if (usuario.getDouble("rating") != 0.0){
                       DecimalFormat df2 = new DecimalFormat( ".#" );
                       calificacionesTxt.setText(df2.format(usuario.getDouble("rating")));
                   }
               } else {
                   e.printStackTrace();
               }
           }
       };
       if (app.usuario != ParseUser.getCurrentUser()){
           app.usuario.getParseFile("fotoPerfil");
           Log.i("Usuario", "No coincide");
           if (app.usuario.getParseFile("fotoPerfil") != null){
               ParseFile file = app.usuario.getParseFile("fotoPerfil");
               Glide.with(this).load(file.getUrl()).into(fotoPerfilResena);
           }
           // fetchIfNeededInBackground goes to the server only when the object's data is not yet
           // available, whereas the branch for the current user always fetches. Both answer on
           // the main thread later.
           app.usuario.fetchIfNeededInBackground(muestraCalificacion);
       }else{
           ParseUser.getCurrentUser().getParseFile("fotoPerfil");
           Log.i("Usuario", "Si coincide");
           if (ParseUser.getCurrentUser().getParseFile("fotoPerfil") != null){
               ParseFile file = ParseUser.getCurrentUser().getParseFile("fotoPerfil");
               Glide.with(this).load(file.getUrl()).into(fotoPerfilResena);
           }
           ParseUser.getCurrentUser().fetchInBackground(muestraCalificacion);
       }

       progressDialog = progressDialog.show(ResenasActivity.this, this.getString(R.string.cargando),"", true, false, null);
       ParseQuery<ParseObject> query = ParseQuery.getQuery("UserCommentRating");
       // include makes the query return the linked conductor and pasajero users with their data,
       // so the adapter can read them from each row without fetching them.
       query.include("conductor");
       query.include("pasajero");
       // In both branches the filter is the same user whose header is shown, so only reviews where
       // that user is conductor are listed.
       if (app.usuario != ParseUser.getCurrentUser()){
           query.whereEqualTo("conductor", app.usuario);
           Log.i("Usuario", "No coincide");
       }else{
           query.whereEqualTo("conductor", ParseUser.getCurrentUser());
           Log.i("Usuario", "Si coincide");
       }
       query.findInBackground(new FindCallback<ParseObject>() {
           @Override
           public void done(List<ParseObject> list, ParseException e) {
               if (e == null) {
                   // The adapter receives this array. An empty result gives an empty list, and the
                   // dialog is still cancelled.
                   final ParseObject[] data = list.toArray(new ParseObject[list.size()]);
                   ParseObject dataList[] = new ParseObject[list.size()];
                   for (int i = 0; i < list.size(); i++) {
                       dataList[i] = list.get(i);
                   }
                    ResenasAdapter adapter = new ResenasAdapter(ResenasActivity.this, R.layout.item_resena, data);
                    listaResenas.setDivider(new ColorDrawable(0xFFFFFF));
                    listaResenas.setDividerHeight(1);
                    listaResenas.setAdapter(adapter);
                   progressDialog.cancel();

               }else {
                   // On a query error the list keeps whatever adapter it had, which on first load
                   // means it stays empty.
                   Log.d("mensaje", "No entró");
                   progressDialog.cancel();
               }
           }
       });
   }
}

/*
 * Loads one "Ruta" record by the object id passed in the launching intent and stores it on the
 * shared App object for the next screen. If the "reciver" extra is true, the record goes to
 * app.rutaComentario and BuscarRutaActivity opens with that flag set. Otherwise it goes to
 * app.ruta and RutaActivity opens. A query error or a missing record sends the user to
 * MainActivity instead. Every branch calls finish(), so this loading screen never stays on the
 * back stack.
 */
package com.norrotia.carpool.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.norrotia.carpool.App.App;
import com.norrotia.carpool.BuscarRuta.BuscarRutaActivity;
import com.norrotia.carpool.Inicio.MainActivity;
import com.norrotia.carpool.R;
import com.norrotia.carpool.Ruta.RutaActivity;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

public class CargaRutaActivity extends AppCompatActivity {
    /**
     * Kept as a field because it is set from the extras before the query starts and read later
     * inside the asynchronous callback.
     */
    boolean reciver = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carga_ruta);
        String objectID = "";

        Bundle b = getIntent().getExtras();
        if (b != null) {
            objectID = b.getString("objectId");
            reciver = b.getBoolean("reciver");
        }

        ParseQuery<ParseObject> qRuta = ParseQuery.getQuery("Ruta");
        // include makes these pointer fields come back as fetched objects, so later screens can
        // read them without extra queries.
        qRuta.include("origen");
        qRuta.include("destino");
        qRuta.include("conductor");
        qRuta.include("escala1");
        qRuta.include("escala2");
        qRuta.include("escala3");
        qRuta.whereEqualTo("objectId",objectID);
        qRuta.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> rutas, ParseException e) {
                if (e==null){
                    // objectId is unique, so at most one row can match and only the first is used.
                    if (rutas.size()>=1){
                        System.out.println("RUTA ACTIVITY: "+rutas.get(0).getObjectId());
                        App app = (App)getApplication();
                        if (reciver){
                            app.rutaComentario = rutas.get(0);
                            Intent i = new Intent(CargaRutaActivity.this,BuscarRutaActivity.class);
                            i.putExtra("reciver",true);
                            startActivity(i);
                            finish();
                        }else {
                            app.ruta = rutas.get(0);
                            Intent i = new Intent(CargaRutaActivity.this,RutaActivity.class);
                            startActivity(i);
                            finish();
                        }

                    }else{
                        Intent i = new Intent(CargaRutaActivity.this, MainActivity.class);
                        startActivity(i);
                        finish();
                    }
                }else{
                    Intent i = new Intent(CargaRutaActivity.this, MainActivity.class);
                    startActivity(i);
                    finish();
                }
            }
        });
    }
}

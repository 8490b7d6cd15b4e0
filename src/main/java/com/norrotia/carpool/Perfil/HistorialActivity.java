/*
 * Lists the current user's bookings on routes that have ended, newest first. One background Parse
 * query on PasajeroRuta filters by the logged-in passenger and by a Ruta subquery on estatus. It
 * pulls in the related route, driver and stops, and its results feed HistorialAdapter while a
 * blocking progress dialog is shown.
 */
package com.norrotia.carpool.Perfil;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.norrotia.carpool.Adaptadores.HistorialAdapter;
import com.norrotia.carpool.R;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

/**
 * The current user's past bookings: PasajeroRuta rows whose route has ended.
 */
public class HistorialActivity extends AppCompatActivity {

    ListView listaHistorial;
    ImageView backImg;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historial);

        listaHistorial = (ListView) findViewById(R.id.listaHistorial);
        backImg = (ImageView) findViewById(R.id.backImg);

        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Indeterminate and not cancelable, so the user waits until the query callback closes it.
        progressDialog = ProgressDialog.show(HistorialActivity.this, getString(R.string.cargando), "", true, false, null);
        ParseQuery<ParseObject> query = ParseQuery.getQuery("PasajeroRuta");
        // The includes fetch the route, its driver and both passenger stops in the same request,
        // so the adapter can read their fields without fetching them itself.
        query.include("ruta");
        query.include("ruta.conductor");
        query.include("origenPasajero");
        query.include("destinoPasajero");
        query.whereEqualTo("pasajero", ParseUser.getCurrentUser());
        // Keeps only bookings whose Ruta row matches estatus "terminada"; active or cancelled
        // routes are left out.
        query.whereMatchesQuery("ruta", ParseQuery.getQuery("Ruta").whereEqualTo("estatus", "terminada"));
        query.orderByDescending("createdAt");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                // Closed on both paths, so a failed query does not leave the screen blocked.
                progressDialog.cancel();
                if (e == null) {
                    ParseObject[] data = list.toArray(new ParseObject[list.size()]);
                    listaHistorial.setAdapter(new HistorialAdapter(HistorialActivity.this, R.layout.item_historial, data));
                } else {
                    // On error only a log line is written and no adapter is set, so the list stays
                    // empty.
                    Log.d("mensaje", "No entró");
                }
            }
        });
    }
}

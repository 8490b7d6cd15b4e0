/*
 * Checks that an entered email belongs to a company domain known to the backend and routes the
 * user according to their session. The register button validates the address against a regex and
 * looks up the part after "@" in the Empresa class by its dominio field. A matching company object
 * is stored on the App instance for later screens. With no logged-in user the flow continues to
 * RegistroActivity with the email, a logged-in user with an unfinished registration goes to
 * RegistroTarjetaActivity, and anyone else gets a toast. Separately, cargaTexto replaces some of
 * the screen texts with values from the first Admin object.
 */
package com.norrotia.carpool.Inicio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norrotia.carpool.App.App;
import com.norrotia.carpool.R;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

public class ValidarCorreoActivity extends AppCompatActivity {

    EditText correoEmpresaEdtTxt;
    LinearLayout registrarmeLyt;
    ImageView backImg;
    TextView textoregistrarme, titulo_toolbar, textollevas, textotequedaste, textoenviacorreo, textoa, textocorreosolicito, textodespuesdevalidar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validar_correo);
        correoEmpresaEdtTxt = (EditText) findViewById(R.id.correoEmpresaEdtTxt);
        registrarmeLyt = (LinearLayout) findViewById(R.id.registrarmeLyt);
        backImg = (ImageView) findViewById(R.id.backImg);
        textoregistrarme = (TextView) findViewById(R.id.textoregistrarme);
        titulo_toolbar = (TextView) findViewById(R.id.titulo_toolbar);
        /* textos */
        textollevas = (TextView) findViewById(R.id.textollevas);
        textotequedaste = (TextView) findViewById(R.id.textotequedaste);
        textoenviacorreo = (TextView) findViewById(R.id.textoenviacorreo);
        textoa = (TextView) findViewById(R.id.textoa);
        textocorreosolicito = (TextView) findViewById(R.id.textocorreosolicito);
        textodespuesdevalidar = (TextView) findViewById(R.id.textodespuesdevalidar);
        //Type Face
        Typeface tflight = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Light.otf");
        Typeface tfbold = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Bold.otf");
        Typeface tfbook = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Book.otf");
        textoregistrarme.setTypeface(tfbold);
        titulo_toolbar.setTypeface(tflight);
        textollevas.setTypeface(tfbook);
        textotequedaste.setTypeface(tfbook);
        textoenviacorreo.setTypeface(tfbook);
        textoa.setTypeface(tfbook);
        textocorreosolicito.setTypeface(tfbook);
        textodespuesdevalidar.setTypeface(tfbook);


        // The query is asynchronous, so the layout's default texts show until it returns, and they
        // stay if it fails.
        cargaTexto();
        /* Colores */
        correoEmpresaEdtTxt.getBackground().mutate().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
        registrarmeLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String correo = correoEmpresaEdtTxt.getText().toString();
                // The input is not trimmed, so leading or trailing spaces reach the regex and make
                // it fail.
                if (correo.equals("")) {
                    Toast.makeText(ValidarCorreoActivity.this, "Agrega un correo.", Toast.LENGTH_LONG).show();
                } else {
                    // The local part and the domain are runs of word characters, optionally
                    // separated by a single ".", "+" or "-" (only "." or "-" in the domain). The
                    // address must end with one or more groups of a dot and 2 to 4 word
                    // characters, so an address without a dotted suffix after the host is
                    // rejected.
                    if (!correo.matches("^\\w+([\\.\\+\\-]?\\w+)*@\\w+([\\.-]?\\w+)*(\\.\\w{2,4})+$")) {
                        AlertDialog alertDialog = new AlertDialog.Builder(ValidarCorreoActivity.this).create();
                        alertDialog.setCancelable(false);
                        alertDialog.setMessage("Formato de correo invalido.");
                        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    } else {
                        // Because the regex allows exactly one "@", index 1 is always the domain
                        // part.
                        String[] dominioA = correoEmpresaEdtTxt.getText().toString().split("@");
                        comprobarEmpresa(dominioA[1].trim());
                    }
                }
            }
        });

        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }

    public void comprobarEmpresa(String dominio){

        // The user cannot dismiss this dialog, so every branch of the callback cancels it.
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", ""+getResources().getString(R.string.espere), false, false);

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Empresa");
        query.whereEqualTo("dominio", dominio);
        // If the network request fails, a cached result is used when one exists.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                // getFirstInBackground reports an error when no row matches, so an unknown domain
                // and a network failure both end in the same "no company" toast.
                if(e==null)
                {
                    App app = (App) getApplication();
                    // Keeps the matched company in the Application object so that later
                    // registration screens can read it without querying again.
                    app.empresa=parseObject;
                    ParseUser currentUser = ParseUser.getCurrentUser();
                    if(currentUser == null)
                    {
                        progressDialog.cancel();
                        Intent i = new Intent(ValidarCorreoActivity.this, RegistroActivity.class);
                        // The email goes along as the "correo" extra, and this activity is not
                        // finished, so Back returns here.
                        i.putExtra("correo",correoEmpresaEdtTxt.getText().toString());
                        startActivity(i);
                    }
                    else
                    {
                        progressDialog.cancel();
                        //verifica si ya tiene acceso
                        if(ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().isAuthenticated() &&
                                      !ParseUser.getCurrentUser().getBoolean("registroCompleto"))
                        {
                            Intent i = new Intent(ValidarCorreoActivity.this, RegistroTarjetaActivity.class);
                            startActivity(i);
                            finish();
                        }
                        else
                        {
                            Toast.makeText(ValidarCorreoActivity.this, "El usuario ya existe" + currentUser.getUsername(), Toast.LENGTH_LONG).show();
                        }
                    }

                }
                else
                {
                    progressDialog.cancel();
                    Toast.makeText(ValidarCorreoActivity.this, "No existe empresa con ese dominio, comunicate con el administrador.", Toast.LENGTH_LONG).show();
                }

            }
        });

    }

    /**
     * Reads the first Admin object and replaces each text only when its field is non-null; any
     * query error is silently ignored.
     */
    public void cargaTexto(){
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Admin");
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if (e == null)
                {
                    if (parseObject.getString("textoArribaInicio") != null)
                    {
                        textotequedaste.setText(parseObject.getString("textoArribaInicio"));
                    }
                    if (parseObject.getString("textoAbajoInicio") != null)
                    {
                        textollevas.setText(parseObject.getString("textoAbajoInicio"));
                    }
                    // The contact email is shown only when a phone number is also set, and the
                    // phone itself is not displayed.
                    if (parseObject.getString("contactoEmail") != null && parseObject.getString("contactoTelefono") != null)
                    {
                        textocorreosolicito.setText(parseObject.getString("contactoEmail"));
                    }

                }



            }
        });
    }
}

/*
 * Launcher that sends a logged-in user straight on and otherwise shows the login form. A cached
 * ParseUser sends control to BuscarRutaActivity, and this screen finishes without inflating its
 * layout. Without a session the login button passes the entered credentials to
 * RegistroActivity.hacerLogin, and the register button opens ValidarCorreoActivity.
 */
package com.norrotia.carpool.Inicio;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrotia.carpool.BuscarRuta.BuscarRutaActivity;
import com.norrotia.carpool.R;
import com.parse.ParseUser;

/**
 * Launcher: with a session it goes on to route search; without, it shows the login form and the
 * way to register.
 */
public class MainActivity extends AppCompatActivity {

    EditText correoEdtTxt, passwordEdtTxt;
    LinearLayout iniciarSesionLyt, registrarmeLyt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The return comes before setContentView, so the views below are never looked up for a
        // logged-in user; finish keeps this screen out of the back stack.
        if (ParseUser.getCurrentUser() != null) {
            startActivity(new Intent(MainActivity.this, BuscarRutaActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);

        correoEdtTxt = (EditText) findViewById(R.id.correoEdtTxt);
        passwordEdtTxt = (EditText) findViewById(R.id.passwordEdtTxt);
        iniciarSesionLyt = (LinearLayout) findViewById(R.id.iniciarSesionLyt);
        registrarmeLyt = (LinearLayout) findViewById(R.id.registrarmeLyt);

        Typeface tflight = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Light.otf");
        ((TextView) findViewById(R.id.titulo_toolbar)).setTypeface(tflight);

        iniciarSesionLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled before the call so a second tap cannot start another
                // login, and it is passed to hacerLogin along with the credentials. The email is
                // trimmed but the password is sent as typed, so spaces inside it count.
                iniciarSesionLyt.setEnabled(false);
                RegistroActivity.hacerLogin(MainActivity.this, iniciarSesionLyt,
                        correoEdtTxt.getText().toString().trim(), passwordEdtTxt.getText().toString());
            }
        });

        registrarmeLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ValidarCorreoActivity.class));
            }
        });
    }
}

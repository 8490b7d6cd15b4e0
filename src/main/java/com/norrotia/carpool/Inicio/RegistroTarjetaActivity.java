/*
 * Collects a payment card, registers it with Stripe through Parse Cloud functions and then sends
 * the user on to RegistroAutoActivity. The save button calls validar, which checks the fields and
 * hands off to obtenerToken; that method validates the card locally and asks Stripe for a token.
 * On success, createStripeCustomer creates a customer through a cloud function, and insert
 * attaches the token as a source and writes the last four digits, the source id and the completion
 * flags to the current Parse user. Each network step shows its own progress dialog and reports
 * failure by toast or alert while the user stays on this screen. The "later" button marks
 * registration complete without a card, and a user who already has paymentMethod is first asked
 * whether to change it.
 */
package com.norrotia.carpool.Inicio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norrotia.carpool.R;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.HashMap;
import java.util.Map;

public class RegistroTarjetaActivity extends AppCompatActivity {

    /**
     * Sent with every createToken request in obtenerToken; Stripe uses it to tie the token to an
     * account.
     */
    public static final String PUBLISHABLE_KEY = "pk_live_YOUR_PUBLISHABLE_KEY";
    ProgressDialog progressDialog;
    LinearLayout guardarLyt, mastarde;
    TextView titulo_toolbar, textoguardarinformacion;
    EditText numeroEdtTxt, cvc;
    ImageView backImg;
    Spinner spinnerYear,spinnerMes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro_tarjeta);

        titulo_toolbar = (TextView) findViewById(R.id.titulo_toolbar);
        textoguardarinformacion = (TextView) findViewById(R.id.textoguardarinformacion);
        mastarde = (LinearLayout) findViewById(R.id.mastarde);
        numeroEdtTxt = (EditText) findViewById(R.id.numeroEdtTxt);
        cvc = (EditText) findViewById(R.id.cvc);
        spinnerYear = (Spinner) findViewById(R.id.expYear);
        spinnerMes = (Spinner) findViewById(R.id.expMonth);
        guardarLyt = (LinearLayout) findViewById(R.id.guardarLyt);
        backImg = (ImageView) findViewById(R.id.backImg);
        //Type Face
        Typeface tflight = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Light.otf");
        Typeface tfbold = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Bold.otf");
        Typeface tfbook = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Book.otf");
        numeroEdtTxt.setTypeface(tfbook);
        titulo_toolbar.setTypeface(tflight);
        textoguardarinformacion.setTypeface(tfbold);

        // Requires a logged-in Parse user, since getCurrentUser is dereferenced directly;
        // paymentMethod is the field that insert fills with the card's last four digits, so its
        // presence means a card was already stored.
        if (ParseUser.getCurrentUser().getString("paymentMethod") != null) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Reuses the log-out confirmation layout and only swaps its message text, so the
            // button ids come from that layout.
            dialog.setContentView(R.layout.dialog_cerrar_sesion);
            dialog.setCanceledOnTouchOutside(false);
            LinearLayout cancelarLyt = (LinearLayout) dialog.findViewById(R.id.cancelarLyt);
            LinearLayout aceptarLyt = (LinearLayout) dialog.findViewById(R.id.aceptarLyt);
            TextView mensaje = (TextView) dialog.findViewById(R.id.textoCerrar);
            mensaje.setText("Ya tienes un método de pago registrado ¿deseas modificarlo?");
            // Accepting only closes the dialog, which leaves the form open for entering a
            // replacement card.
            aceptarLyt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            // Declining closes the dialog and leaves the screen, so the stored card stays
            // untouched.
            cancelarLyt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    onBackPressed();
                }
            });
            dialog.show();
        }


        // Skip path: the flags are saved in the background without waiting for the result, and
        // finish() keeps Back from returning to the card form.
        mastarde.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ParseUser usuario = ParseUser.getCurrentUser();
                usuario.put("registroCompleto", true);
                usuario.put("tarjetaCompleta", false);
                usuario.saveInBackground();
                Intent i = new Intent(RegistroTarjetaActivity.this, RegistroAutoActivity.class);
                startActivity(i);
                finish();
            }
        });


        // Passes the raw text without trimming, so a field holding only spaces counts as filled.
        guardarLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validar(numeroEdtTxt.getText().toString(), cvc.getText().toString());
            }
        });

        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }

    /**
     * Rejects any empty field, and also a spinner whose selection does not parse as a number,
     * because getInteger turns that into 0. For example, a non-numeric month entry gives
     * getExpMonth() == 0 and shows the "fill all fields" alert.
     */
    public void validar(String numeroTarjeta, String cvv) {
        if (numeroTarjeta.equals("") || cvv.equals("") || getExpYear() == 0 || getExpMonth() == 0) {
            AlertDialog alertDialog = new AlertDialog.Builder(RegistroTarjetaActivity.this).create();
            alertDialog.setCancelable(false);
            alertDialog.setMessage("Llene todos los campos.");
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        } else {
            ParseUser parseUser = ParseUser.getCurrentUser();

            if (!parseUser.getBoolean("")) {
                obtenerToken();
            }
        }
    }


    public void obtenerToken() {

        // The dialog is shown before validation and cannot be dismissed by the user, so each
        // branch below has to cancel it itself.
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", ""+getResources().getString(R.string.espere), false, false);
        Card card = new Card(getCardNumber(), getExpMonth(), getExpYear(), getCvc());
        // validateCard checks the card as a whole; when it fails, the branches below test the
        // number, then the expiry, then the CVC, and report the first part that fails, with a
        // generic message if none fails alone.
        boolean validation = card.validateCard();
        if (validation) {
            // The request is asynchronous; this dialog stays up until one of the callbacks cancels
            // it.
            new Stripe().createToken(
                    card,
                    PUBLISHABLE_KEY,
                    new TokenCallback() {
                        public void onSuccess(Token token) {
                            ParseUser currentUser = ParseUser.getCurrentUser();

                            // Hands the token id to the next step. This dialog is cancelled right
                            // after because createStripeCustomer shows its own.
                            createStripeCustomer(currentUser.getEmail(), token.getId().toString());
                            progressDialog.cancel();
                        }

                        public void onError(Exception error) {
                            // Reports Stripe's localized error prefixed with "IE:" and leaves the
                            // form filled for another try.
                            Toast.makeText(RegistroTarjetaActivity.this, "IE:  " + error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            progressDialog.cancel();
                        }
                    }
            );

        } else if (!card.validateNumber()) {
            AlertDialog alertDialog = new AlertDialog.Builder(RegistroTarjetaActivity.this).create();
            alertDialog.setCancelable(false);
            alertDialog.setMessage("El número de la tarjeta no es valido.");
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
            progressDialog.cancel();
        } else if (!card.validateExpiryDate()) {
            AlertDialog alertDialog = new AlertDialog.Builder(RegistroTarjetaActivity.this).create();
            alertDialog.setCancelable(false);
            alertDialog.setMessage("La fecha de expiración de la tarjeta no es valida.");
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
            progressDialog.cancel();
        } else if (!card.validateCVC()) {
            AlertDialog alertDialog = new AlertDialog.Builder(RegistroTarjetaActivity.this).create();
            alertDialog.setCancelable(false);
            alertDialog.setMessage("El código cvc no es valido.");
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
            progressDialog.cancel();
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(RegistroTarjetaActivity.this).create();
            alertDialog.setCancelable(false);
            alertDialog.setMessage("La información de tu tarjeta es invalida.");
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
            progressDialog.cancel();
        }
    }

    /**
     * Sends only the email to the cloud function; the card token is carried through the callback
     * closure so insert can use it once the customer id is known.
     */
    public void createStripeCustomer(String email, final String token) {

        final ProgressDialog progressDialog = ProgressDialog.show(this, "", ""+getResources().getString(R.string.espere), false, false);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("email", email);
        ParseCloud.callFunctionInBackground("createStripeCustomer", params, new FunctionCallback<Map<String, Object>>() {
            @Override
            public void done(Map<String, Object> o, ParseException e) {

                if (e == null) {
                    ParseUser currentUser = ParseUser.getCurrentUser();

                    // The response must carry "id". That id is stored on the user as customer_id
                    // and passed to insert as the customer for the card source. On failure the
                    // user is told and stays here.
                    currentUser.put("customer_id", o.get("id").toString());
                    // The save is not awaited, so insert starts while customer_id may still be
                    // unsaved on the server.
                    currentUser.saveInBackground();

                    insert(token, o.get("id").toString());
                    progressDialog.cancel();
                } else {
                    e.printStackTrace();
                    progressDialog.cancel();
                    Toast.makeText(RegistroTarjetaActivity.this, "Operación no realizada intenta más tarde.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Second cloud call, which attaches the Stripe token as a source of the given customer. The
     * response must contain "last4" and "id", and both are read unconditionally on success.
     */
    public void insert(String txtToken, String customer_id) {

        final ProgressDialog progressDialog = ProgressDialog.show(this, "", ""+getResources().getString(R.string.espere), false, false);

        final String tokenFinal = txtToken;
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("customer_id", customer_id);
        params.put("cardToken", tokenFinal);

        ParseCloud.callFunctionInBackground("createStripeSource", params, new FunctionCallback<Map<String, Object>>() {
            @Override
            public void done(final Map<String, Object> o, ParseException e) {

                if (e == null) {
                    System.out.println("" + o.toString());
                    ParseUser usuario = ParseUser.getCurrentUser();
                    // Storing last4 here is what makes onCreate offer to replace the card on the
                    // next visit.
                    usuario.put("paymentMethod", o.get("last4").toString());
                    // Stores the id from the source response, not the card token that was sent.
                    usuario.put("stripeToken", o.get("id"));
                    // Both flags are true only on this path, which tells a completed card
                    // registration apart from the skip path, where tarjetaCompleta stays false.
                    usuario.put("registroCompleto", true);
                    usuario.put("tarjetaCompleta", true);
                    usuario.saveInBackground();

                    progressDialog.cancel();

                    // finish() takes the card form off the back stack once the card is stored.
                    Intent i = new Intent(RegistroTarjetaActivity.this, RegistroAutoActivity.class);
                    startActivity(i);
                    finish();

                } else {
                    e.printStackTrace();
                    progressDialog.cancel();
                    Log.i("Error: ", "" + e.getMessage());

                    // On failure the user stays here; pressing save again runs the whole chain
                    // again, including the customer-creation call.
                    AlertDialog alertDialog = new AlertDialog.Builder(RegistroTarjetaActivity.this).create();
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage("Operación no realizada intenta más tarde.");
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();

                }
            }
        });
    }

    public String getCardNumber() {
        return numeroEdtTxt.getText().toString();
    }

    public String getCvc() {
        return cvc.getText().toString();
    }

    /**
     * Returns 0 when the month spinner's selection is not numeric, and validar treats that as an
     * empty field.
     */
    public Integer getExpMonth() {
        return getInteger(spinnerMes);
    }

    public Integer getExpYear() {
        return getInteger(spinnerYear);
    }

    /**
     * Parses the selected item's text, so "12" gives 12. Only NumberFormatException is caught, and
     * it is mapped to 0.
     */
    private Integer getInteger(Spinner spinner) {
        try {
            return Integer.parseInt(spinner.getSelectedItem().toString());
        } catch(NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Asks the backend to make card_id the default source of the customer id stored on the user;
     * the response is ignored and errors are only printed.
     */
    public void insertSripe(String card_id) {

        ParseUser currentUser = ParseUser.getCurrentUser();

        // Unlike the other steps, this dialog is indeterminate and the user cannot cancel it, so
        // it closes only when the callback runs.
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.espere), true, false, null);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("source_id", card_id);
        params.put("customer_id", currentUser.getString("customer_id"));

        ParseCloud.callFunctionInBackground("updateStripeCustomerDefaultSource", params, new FunctionCallback<Map<String, Object>>() {
            @Override
            public void done(Map<String, Object> o, ParseException e) {

                if (e != null) {
                    e.printStackTrace();
                }
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
            }
        });

    }
}

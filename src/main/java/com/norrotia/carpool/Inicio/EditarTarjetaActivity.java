/*
 * Collects a payment card, turns it into a Stripe token and registers it with a Stripe customer
 * through Parse Cloud functions. The save button runs validar, then obtenerToken. The token's
 * success callback calls createStripeCustomer, whose own callback calls insert. Each step starts
 * only after the previous asynchronous call succeeds, and each shows its own progress dialog.
 * insert writes the card's last four digits and its source id to the current ParseUser and closes
 * the screen. If the user already has a paymentMethod, a dialog first asks whether to replace it.
 */
package com.norrotia.carpool.Inicio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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

public class EditarTarjetaActivity extends AppCompatActivity {

    EditText cvc;
    EditText numeroEdtTxt;
    Spinner spinnerYear;
    Spinner spinnerMes;
    LinearLayout guardarLyt;
    ProgressDialog progressDialog;
    ImageView backImg;
    TextView titulo_toolbar;
    TextView textoguardarinformacion;

    /**
     * Key passed to Stripe with each card when the token is created.
     */
    public static final String PUBLISHABLE_KEY = "YOUR_STRIPE_PUBLISHABLE_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editar_tarjeta);

        titulo_toolbar = (TextView) findViewById(R.id.titulo_toolbar);
        textoguardarinformacion = (TextView) findViewById(R.id.textoguardarinformacion);
        numeroEdtTxt = (EditText) findViewById(R.id.numeroEdtTxt);
        cvc = (EditText) findViewById(R.id.cvc);
        spinnerYear = (Spinner) findViewById(R.id.expYear);
        spinnerMes = (Spinner) findViewById(R.id.expMonth);
        guardarLyt = (LinearLayout) findViewById(R.id.guardarLyt);
        backImg = (ImageView) findViewById(R.id.backImg);

        Typeface tflight = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Light.otf");
        Typeface tfbold = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Bold.otf");
        Typeface tfbook = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Book.otf");

        numeroEdtTxt.setTypeface(tfbook);
        titulo_toolbar.setTypeface(tflight);
        textoguardarinformacion.setTypeface(tfbold);

        // insert sets paymentMethod, so a non-null value means a card was registered on an earlier
        // visit.
        if (ParseUser.getCurrentUser().getString("paymentMethod") != null) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_cerrar_sesion);
            dialog.setCanceledOnTouchOutside(false);

            LinearLayout cancelarLyt = (LinearLayout) dialog.findViewById(R.id.cancelarLyt);
            LinearLayout aceptarLyt = (LinearLayout) dialog.findViewById(R.id.aceptarLyt);

            TextView textoCerrar         = (TextView) dialog.findViewById(R.id.textoCerrar);

            textoCerrar.setText("Ya tienes un método de pago registrado ¿deseas modificarlo?");

            // Accepting only closes the prompt and leaves the form open for a new card.
            aceptarLyt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                }
            });

            // Declining closes the prompt and leaves the screen.
            cancelarLyt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    onBackPressed();

                }
            });

            dialog.show();
        }

        guardarLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The field text is passed untrimmed; validar reads the two spinners itself
                // through getExpMonth and getExpYear.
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

    public void validar(String numeroTarjeta, String cvv) {

        // A month or year of 0 means the spinner selection did not parse as a number, because
        // getInteger returns 0 in that case.
        if (numeroTarjeta.equals("") || cvv.equals("") || getExpYear() == 0 || getExpMonth() == 0) {
            AlertDialog alertDialog = new AlertDialog.Builder(EditarTarjetaActivity.this).create();
            alertDialog.setCancelable(false);

            alertDialog.setMessage("Llene todos los campos.");
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        } else {

            if (!ParseUser.getCurrentUser().getBoolean("")) {

                obtenerToken();
            }
        }


    }

    public void obtenerToken() {

        // Shown before validation, so every branch below must cancel it.
        final ProgressDialog progressDialog = ProgressDialog.show(EditarTarjetaActivity.this, "", "" + getResources().getString(R.string.espere), false, false);
        Card card = new Card(
                getCardNumber(),
                getExpMonth(),
                getExpYear(),
                getCvc());

        // validateCard checks everything at once. When it fails, the branches below pick the first
        // specific fault for the message, checking the number, then the expiry date, then the CVC.
        boolean validation = card.validateCard();
        if (validation) {

            new Stripe().createToken(
                    card,
                    PUBLISHABLE_KEY,
                    new TokenCallback() {
                        public void onSuccess(Token token) {

                            ParseUser currentUser = ParseUser.getCurrentUser();

                            // createStripeCustomer shows its own dialog, so this one closes at
                            // once rather than waiting for the Cloud call.
                            createStripeCustomer(currentUser.getEmail(), token.getId().toString());
                            progressDialog.cancel();
                        }

                        public void onError(Exception error) {
                            // Stripe's error text is shown as it is, with an IE prefix.
                            Toast.makeText(EditarTarjetaActivity.this, "IE:  " + error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            progressDialog.cancel();
                        }
                    });


        } else if (!card.validateNumber()) {

            AlertDialog alertDialog = new AlertDialog.Builder(EditarTarjetaActivity.this).create();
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

            AlertDialog alertDialog = new AlertDialog.Builder(EditarTarjetaActivity.this).create();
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

            AlertDialog alertDialog = new AlertDialog.Builder(EditarTarjetaActivity.this).create();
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

            // Reached when validateCard fails while each separate check passes, so only a generic
            // message can be shown.
            AlertDialog alertDialog = new AlertDialog.Builder(EditarTarjetaActivity.this).create();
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
     * Asks the createStripeCustomer Cloud function to make a customer for the email. The id in the
     * returned map is stored on the user as customer_id and is passed, together with the card
     * token, to insert. The user save runs in the background, and insert starts without waiting
     * for it.
     */
    public void createStripeCustomer(String email, final String token) {
        final ProgressDialog progressDialog = ProgressDialog.show(EditarTarjetaActivity.this, "", "" + getResources().getString(R.string.espere), false, false);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("email", email);

        ParseCloud.callFunctionInBackground("createStripeCustomer", params, new FunctionCallback<Map<String, Object>>() {
            public void done(Map<String, Object> wallet, ParseException e) {
                if (e == null) {

                    ParseUser currentUser = ParseUser.getCurrentUser();
                    currentUser.put("customer_id", wallet.get("id").toString());
                    currentUser.saveInBackground();

                    insert(token, wallet.get("id").toString());
                    progressDialog.cancel();
                } else {
                    e.printStackTrace();
                    progressDialog.cancel();
                    // Without a customer id the chain stops here; no card is attached and the
                    // user's payment fields are left unchanged.
                    Toast.makeText(EditarTarjetaActivity.this, "Operación no realizada intenta más tarde.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Calls the createStripeSource Cloud function to attach the card token to the customer. From
     * the reply, last4 becomes paymentMethod, which onCreate checks on the next visit, and id
     * becomes stripeToken. Both completion flags are set to true. finish runs without waiting for
     * the background save.
     */
    public void insert(String txtToken, String customer_id) {


        final ProgressDialog progressDialog = ProgressDialog.show(EditarTarjetaActivity.this, "", "" + getResources().getString(R.string.espere), false, false);
        String tokenFinal = txtToken;
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("customer_id", customer_id);
        params.put("cardToken", tokenFinal);
        ParseCloud.callFunctionInBackground("createStripeSource", params, new FunctionCallback<Map<String, Object>>() {
            public void done(Map<String, Object> payment, ParseException e) {
                if (e == null) {
                    System.out.println("" + payment.toString());

                    ParseUser usuario = ParseUser.getCurrentUser();
                    usuario.put("paymentMethod",payment.get("last4").toString());
                    usuario.put("stripeToken", payment.get("id"));
                    usuario.put("registroCompleto",true);
                    usuario.put("tarjetaCompleta",true);
                    usuario.saveInBackground();
                    progressDialog.cancel();

                    finish();

                } else {
                    e.printStackTrace();
                    progressDialog.cancel();
                    Log.i("Error: ", "" + e.getMessage());
                    // If the source cannot be created, the user fields stay as they were and the
                    // screen stays open so the user can try again.
                    AlertDialog alertDialog = new AlertDialog.Builder(EditarTarjetaActivity.this).create();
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

    public Integer getExpMonth() {
        return getInteger(spinnerMes);
    }

    public Integer getExpYear() {
        return getInteger(spinnerYear);
    }

    /**
     * Parses the selected spinner item as an integer. An item such as "12" gives 12, and any
     * non-numeric item gives 0, which validar treats as an unfilled field.
     */
    private Integer getInteger(Spinner spinner) {
        Integer result;

        try {
            result = Integer.parseInt(spinner.getSelectedItem().toString());
        } catch (NumberFormatException e) {
            result = 0;
        }

        return result;
    }

    /**
     * Sends a source id and the stored customer_id to the updateStripeCustomerDefaultSource Cloud
     * function. Errors are only printed; the dialog closes on either outcome and nothing on the
     * user changes.
     */
    public void insertSripe(String card_id) {

        final ParseUser currentUser = ParseUser.getCurrentUser();
        final ProgressDialog progressDialog = ProgressDialog.show(EditarTarjetaActivity.this, "", getString(R.string.espere), true, false, null);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("source_id", card_id);
        params.put("customer_id", currentUser.getString("customer_id"));
        ParseCloud.callFunctionInBackground("updateStripeCustomerDefaultSource", params, new FunctionCallback<Map<String, Object>>() {
            public void done(Map<String, Object> response, ParseException e) {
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

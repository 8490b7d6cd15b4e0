// Stand-in for the leku map place picker: a plain form (address, latitude, longitude, accept)
// instead of a map. Accept returns RESULT_OK with the place in the extras below.
package com.schibstedspain.leku;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class LocationPickerActivity extends AppCompatActivity {

    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String LOCATION_ADDRESS = "location_address";
    /**
     * Locale of the address search. The form has no search, so it is not read.
     */
    public static final String SEARCH_ZONE = "search_zone";

    EditText direccionEdtTxt, latitudEdtTxt, longitudEdtTxt;
    Button aceptarBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        direccionEdtTxt = campo(layout, "Dirección", InputType.TYPE_CLASS_TEXT);
        int decimal = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
        latitudEdtTxt = campo(layout, "Latitud", decimal);
        longitudEdtTxt = campo(layout, "Longitud", decimal);
        aceptarBtn = new Button(this);
        aceptarBtn.setText("Aceptar");
        layout.addView(aceptarBtn);
        setContentView(layout);

        aceptarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                aceptar();
            }
        });
    }

    private EditText campo(LinearLayout layout, String hint, int inputType) {
        EditText editText = new EditText(this);
        editText.setHint(hint);
        editText.setInputType(inputType);
        layout.addView(editText);
        return editText;
    }

    /**
     * Returns the place. A latitude or longitude that is not a number is marked and nothing is
     * returned.
     */
    private void aceptar() {
        double latitud, longitud;
        try {
            latitud = Double.parseDouble(latitudEdtTxt.getText().toString().trim());
        } catch (NumberFormatException e) {
            latitudEdtTxt.setError("Latitud no válida");
            return;
        }
        try {
            longitud = Double.parseDouble(longitudEdtTxt.getText().toString().trim());
        } catch (NumberFormatException e) {
            longitudEdtTxt.setError("Longitud no válida");
            return;
        }
        Intent resultado = new Intent();
        resultado.putExtra(LATITUDE, latitud);
        resultado.putExtra(LONGITUDE, longitud);
        resultado.putExtra(LOCATION_ADDRESS, direccionEdtTxt.getText().toString());
        setResult(RESULT_OK, resultado);
        finish();
    }
}

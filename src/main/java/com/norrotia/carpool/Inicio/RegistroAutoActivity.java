/*
 * Collects a car's details (brand, model, plate, color, an optional photo ID and an optional
 * 18-character clabe value) and stores them as a Parse "Auto" object linked to the logged-in user,
 * then moves on to BuscarRutaActivity. The attach button offers gallery or camera, and
 * onActivityResult records the chosen image in uriFoto. onResume then redraws the attach button to
 * show whether a photo is present. The save button runs guardarDatosAuto, which validates the
 * form, reads the photo through readBytes and saves in the background. uriFoto and uriCamara are
 * the only state shared across these steps, and they survive recreation through
 * onSaveInstanceState and onCreate.
 */
package com.norrotia.carpool.Inicio;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norrotia.carpool.BuscarRuta.BuscarRutaActivity;
import com.norrotia.carpool.R;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class RegistroAutoActivity extends AppCompatActivity {

    /**
     * Holds the activity itself so the anonymous listeners below can build dialogs and toasts
     * without writing RegistroAutoActivity.this.
     */
    private Context context = this;

    ImageView backImg, palomitaImg;
    TextView titulo_toolbar, textoFotoid, textoadjuntar, omitirTexto, textoguardarinformacion, clabe;
    EditText modeloEdtTxt, placaEdtTxt, colorEdtTxt;
    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery result, so
     * the two values must stay different.
     */
    private static int TAKE_PICTURE = 0;
    private static int SELECT_PICTURE = 2;
    /**
     * The photo that will be uploaded; null means no photo, which onResume shows as "ADJUNTAR" and
     * guardarDatosAuto treats as saving the car without a fotoId.
     */
    Uri uriFoto = null;
    /**
     * The file the camera is asked to write; it becomes uriFoto only when the camera answers
     * RESULT_OK.
     */
    Uri uriCamara = null;
    LinearLayout adjuntarLyt, guardarLyt, omitirLyt;
    RadioGroup radioGroupFuma;
    RadioButton checkSi, checkNo;
    CheckBox checkEdad;
    Spinner spinnerMarca;
    /**
     * Shown at the start of every save attempt and cancelled on each way out: failed validation,
     * an unchecked age box, or either outcome of the Parse callback.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro_auto);

        // The system may recreate this screen while the camera or gallery is in front.
        if (savedInstanceState != null) {
            uriFoto = savedInstanceState.getParcelable("uriFoto");
            uriCamara = savedInstanceState.getParcelable("uriCamara");
        }

        backImg = (ImageView)findViewById(R.id.backImg);
        palomitaImg = (ImageView)findViewById(R.id.palomitaImg);
        titulo_toolbar = (TextView)findViewById(R.id.titulo_toolbar);
        textoFotoid = (TextView)findViewById(R.id.textoFotoid);
        textoadjuntar = (TextView)findViewById(R.id.textoadjuntar);
        omitirTexto = (TextView)findViewById(R.id.omitirTexto);
        clabe = (EditText)findViewById(R.id.clabe);
        textoguardarinformacion = (TextView)findViewById(R.id.textoguardarinformacion);
        modeloEdtTxt = (EditText)findViewById(R.id.modeloEdtTxt);
        placaEdtTxt = (EditText)findViewById(R.id.placaEdtTxt);
        colorEdtTxt = (EditText)findViewById(R.id.colorEdtTxt);
        adjuntarLyt = (LinearLayout)findViewById(R.id.adjuntarLyt);
        guardarLyt = (LinearLayout)findViewById(R.id.guardarLyt);
        omitirLyt = (LinearLayout)findViewById(R.id.omitirLyt);
        checkSi = (RadioButton)findViewById(R.id.checkSi);
        checkNo = (RadioButton)findViewById(R.id.checkNo);
        checkEdad = (CheckBox)findViewById(R.id.checkEdad);
        spinnerMarca = (Spinner)findViewById(R.id.spinnerMarca);

        Typeface tflight = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Light.otf");
        Typeface tfbold = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Bold.otf");
        Typeface tfbook = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Book.otf");

        titulo_toolbar.setTypeface(tflight);
        textoFotoid.setTypeface(tfbook);
        textoadjuntar.setTypeface(tfbold);
        textoguardarinformacion.setTypeface(tfbold);
        modeloEdtTxt.setTypeface(tfbook);
        placaEdtTxt.setTypeface(tfbook);
        colorEdtTxt.setTypeface(tfbook);
        checkSi.setTypeface(tfbook);
        checkNo.setTypeface(tfbook);
        checkEdad.setTypeface(tfbook);
        // mutate() gives this field its own copy of the background drawable, so the gray tint does
        // not spread to other views that share the same drawable state.
        modeloEdtTxt.getBackground().mutate().setColorFilter(getResources()
                .getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
        placaEdtTxt.getBackground().mutate().setColorFilter(getResources()
                .getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
        colorEdtTxt.getBackground().mutate().setColorFilter(getResources()
                .getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);

        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Skipping opens the next screen without saving and without finishing, so Back returns to
        // this form.
        omitirLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(RegistroAutoActivity.this, BuscarRutaActivity.class);
                startActivity(i);
            }
        });

        adjuntarLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The permission request is asynchronous, so the chooser dialog below opens at
                // once, whatever the user later answers.
                checkPermissionCamera();

                final CharSequence[] options = { getString(R.string.carrete), getString(R.string.tomarFoto),
                getString(R.string.cancelar)};

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("");
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int seleccion) {

                        // The options are matched by their localized text rather than by index, so
                        // the three string resources must resolve to different texts or more than
                        // one branch would run for a single tap.
                        if (options[seleccion].equals(getString(R.string.tomarFoto))) {

                            checkPermissionExternal();

                            saveFullImage();

                        }

                        if (options[seleccion].equals(getString(R.string.carrete))) {

                            // The gallery answers under SELECT_PICTURE with the picked image's Uri
                            // in the returned Intent's data.
                            Intent intent = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(intent, SELECT_PICTURE);
                        }

                        if (options[seleccion].equals(getString(R.string.cancelar))) {

                            dialog.dismiss();

                        }
                    }
                });
                builder.show();

            }
        });


        guardarLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guardarDatosAuto();
            }
        });

    }

    /**
     * Android calls onActivityResult before onResume when the camera or gallery closes, so this
     * redraw already sees the new uriFoto.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // round_button_ marks the attached state and round_button the empty state; the label and
        // the check mark switch together with it.
        if (uriFoto != null) {

            textoadjuntar.setText("CAMBIAR");
            textoadjuntar.setTextColor(getResources().getColor(R.color.black));
            palomitaImg.setVisibility(View.VISIBLE);

            // Below API 16 (Jelly Bean) only setBackgroundDrawable exists, so each branch picks
            // the call the device supports and both set the same drawable.
            int sdk = android.os.Build.VERSION.SDK_INT;
            if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                adjuntarLyt.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_) );
            } else {
                adjuntarLyt.setBackground(getResources().getDrawable(R.drawable.round_button_));
            }
        }else{
            textoadjuntar.setText("ADJUNTAR");
            textoadjuntar.setTextColor(getResources().getColor(R.color.white));
            palomitaImg.setVisibility(View.GONE);

            int sdk = android.os.Build.VERSION.SDK_INT;
            if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                adjuntarLyt.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button) );
            } else {
                adjuntarLyt.setBackground(getResources().getDrawable(R.drawable.round_button));
            }
        }
    }

    /**
     * Asks the camera app to write a full-size JPEG to a new file in external storage, named after
     * the current time in milliseconds so each capture gets a fresh name. uriCamara is set before
     * launching so that onActivityResult can find the file, because the camera returns no image
     * data when EXTRA_OUTPUT is given.
     */
    private void saveFullImage() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(Environment.getExternalStorageDirectory(),
                String.valueOf(System.currentTimeMillis()) + ".jpg");
        uriCamara = Uri.fromFile(file);
        Log.i("Uri", "Inicial" + uriCamara);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriCamara);
        startActivityForResult(intent, TAKE_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A gallery result counts only when an Intent came back; its getData() Uri then replaces
        // any earlier photo, whether it came from the gallery or the camera.
        if (data != null) {
            if (requestCode == SELECT_PICTURE) {

                checkPermissionExternal();

                Uri selectedImage = data.getData();
                uriFoto = selectedImage;
            }
        }

        // The camera branch ignores data, since with EXTRA_OUTPUT the image is at uriCamara. It
        // relies on saveFullImage having set uriCamara first; a cancelled capture keeps uriFoto.
        if (requestCode == TAKE_PICTURE && resultCode == RESULT_OK) {

            checkPermissionExternal();

            uriFoto = uriCamara;
            File imgFile = new  File(uriFoto.getPath());
            if(imgFile.exists()){

            }

        }
    }

    /**
     * The keys must match the ones onCreate reads back, or a pending camera file or a chosen photo
     * is lost when the system recreates the activity.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("uriFoto", uriFoto);
        outState.putParcelable("uriCamara", uriCamara);
    }

    /**
     * Requests READ_EXTERNAL_STORAGE only when it is not granted and the system says no rationale
     * is due; when a rationale is due it just prints to standard output. It uses request code 1,
     * the same code as the camera request, and nothing here waits for the answer.
     */
    public void checkPermissionExternal() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        System.out.println("permisos:  "+permissionCheck);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                System.out.println("El usuario vera el porque permiso se lo debemos de dar para poder llamar");
            } else {
                System.out.println("podemos pedirle el permiso");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);
            }
        }
    }


    /**
     * Same logic as checkPermissionExternal but for CAMERA, again with request code 1; the attach
     * button calls it before every chooser dialog.
     */
    public void checkPermissionCamera() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA);
        System.out.println("permisos:  "+permissionCheck);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {
                System.out.println("El usuario vera el porque permiso se lo debemos de dar para poder llamar");
            } else {
                System.out.println("podemos pedirle el permiso");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                        1);
            }
        }
    }

    /**
     * Ends in one of three ways: an alert when a field is missing, a background save when the age
     * box is checked, or, with the box unchecked, a silent return that saves nothing.
     */
    public void guardarDatosAuto(){

        progressDialog = ProgressDialog.show(RegistroAutoActivity.this, getString(R.string.cargando), "",
                true, false, null);

        String modeloStr = modeloEdtTxt.getText().toString();
        String placaStr = placaEdtTxt.getText().toString();
        String colorStr = colorEdtTxt.getText().toString();

        // "MARCA" is the spinner text that counts as no brand chosen; an empty model, plate or
        // color also stops the save here, before anything is sent.
        if (spinnerMarca.getSelectedItem().equals(0) || "MARCA".equals(spinnerMarca.getSelectedItem().toString())
                || modeloStr.equals("") || placaStr.equals("") || colorStr.equals("")){

            progressDialog.cancel();

            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setCancelable(false);
            dialog.setMessage("Llene todos los campos.");

            dialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            dialog.show();

        } else if (checkEdad.isChecked()){

            // The saved object carries the columns marca, modelo, placa, color, the optional
            // fotoId and usuario.
            ParseObject auto = new ParseObject("Auto");

            if (!"MARCA".equals(spinnerMarca.getSelectedItem().toString())){

                auto.put("marca", spinnerMarca.getSelectedItem().toString());

            }

            auto.put("modelo", modeloStr);
            auto.put("placa", placaStr);
            auto.put("color", colorStr);

            // Marks the current user with identificacion = true and starts saving the user before
            // the car is saved; this runs whether or not a photo is attached.
            ParseUser.getCurrentUser().put("identificacion", true);
            ParseUser.getCurrentUser().saveInBackground();

            // The clabe value is put on the user only when it is exactly 18 characters long; for
            // example, 17 characters are dropped without any message.
            if (!clabe.getText().toString().equals("") && clabe.getText().length() == 18) {
                ParseUser.getCurrentUser().put("clabe", clabe.getText().toString());
            }

            // The whole image is read into memory and uploaded under the name fotoId.png, whatever
            // its real format. If the read fails, a toast is shown and the car is still saved,
            // only without the photo.
            if (uriFoto != null) {
                try {
                    ParseFile pffile = new ParseFile("fotoId.png", readBytes(uriFoto));
                    auto.put("fotoId", pffile);
                    ParseUser.getCurrentUser().put("identificacion", true);
                    ParseUser.getCurrentUser().saveInBackground();

                } catch (IOException e1) {
                    e1.printStackTrace();
                    Toast.makeText(context, "No se pudo leer la foto", Toast.LENGTH_LONG).show();
                }
            }

            // Stores a pointer to the logged-in user, so the car can be found from its owner.
            auto.put("usuario", ParseUser.getCurrentUser());

            auto.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // Only on success is the form finished, so Back cannot return to it afterwards;
                    // on failure the form stays, with the error shown.
                    if (e == null) {
                        progressDialog.cancel();
                        Intent i = new Intent(RegistroAutoActivity.this, BuscarRutaActivity.class);
                        startActivity(i);
                        finish();
                    } else {
                        progressDialog.cancel();
                        Toast.makeText(context, "Error Guardando " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });

        } else {
            progressDialog.cancel();
        }
    }

    public byte[] readBytes(Uri uri) throws IOException {
        // this dynamically extends to take the bytes you read
        InputStream inputStream = getContentResolver().openInputStream(uri);
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        // we need to know how may bytes were read to write them to the byteBuffer
        int len = 0;
        try {
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
        } finally {
            inputStream.close();
        }

        // and then we can return your byte array.
        return byteBuffer.toByteArray();
    }

}

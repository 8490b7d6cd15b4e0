/*
 * Lets the user edit a car record stored as a Parse "Auto" object: the model, plate and color
 * fields are filled from the launching intent's extras, an ID photo can be picked from the gallery
 * or taken with the camera, and the save button writes the non-empty fields back. A chosen photo
 * travels from onActivityResult into uriFoto. onResume then uses uriFoto to switch the attach
 * button between "ADJUNTAR" and "CAMBIAR", and guardarDatos reads it through readBytes for the
 * upload. uriFoto and uriCamara are written in onSaveInstanceState and read back in onCreate, so a
 * recreation while the camera or gallery is in front keeps them. objectIdAuto, set by
 * obtenerExtras at the end of onCreate, selects which record guardarDatos updates.
 */
package com.norrotia.carpool.Perfil;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norrotia.carpool.BuscarRuta.BuscarRutaActivity;
import com.norrotia.carpool.ProxSalidas.ProxSalidasActivity;
import com.norrotia.carpool.R;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The bottom bar also leads to route search, upcoming departures and the profile, besides the edit
 * form and photo picker.
 */
public class EditarAutoActivity extends AppCompatActivity {
    ImageView backImg;
    Spinner spinnerMarca;
    TextView textoGuardarCambios;
    TextView textoBuscarRuta;
    TextView textoProxSalidas;
    TextView textoPerfil;
    LinearLayout buscarRutaLyt;
    LinearLayout proxSalidasLyt;
    LinearLayout perfilLyt;
    LinearLayout guardarLyt;
    TextView titulo_toolbar;
    TextView textoadjuntar;
    ImageView palomitaImg;
    LinearLayout adjuntarLyt;
    EditText modeloEdtTxt,placaEdtTxt, colorEdtTxt;

    private Context context = this;
    /**
     * The photo to upload. It is null until one is picked or captured (or restored in onCreate),
     * and while it stays null guardarDatos leaves the stored "fotoId" untouched.
     */
    Uri uriFoto = null;
    /** The file the camera writes to; it becomes uriFoto only once the camera answers RESULT_OK. */
    Uri uriCamara = null;
    /**
     * Request codes that onActivityResult uses to tell the camera flow (0) from the gallery flow
     * (2); they must stay different or both branches would react to the same result.
     */
    private static int TAKE_PICTURE = 0;
    private static int SELECT_PICTURE = 2;
    String objectIdAuto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which otherwise would find
        // nothing.
        setContentView(R.layout.activity_editar_auto);
        // Kept across a recreation while the camera or gallery is open (see onSaveInstanceState).
        if (savedInstanceState != null) {
            uriFoto = savedInstanceState.getParcelable("uriFoto");
            uriCamara = savedInstanceState.getParcelable("uriCamara");
        }
        backImg = (ImageView) findViewById(R.id.backImg);
        spinnerMarca = (Spinner) findViewById(R.id.spinnerMarca);

        textoGuardarCambios = (TextView) findViewById(R.id.textoGuardarCambios);
        textoBuscarRuta = (TextView) findViewById(R.id.textoBuscarRuta);
        textoProxSalidas = (TextView) findViewById(R.id.textoProxSalidas);
        textoPerfil = (TextView) findViewById(R.id.textoPerfil);
        buscarRutaLyt = (LinearLayout) findViewById(R.id.buscarRutaLyt);
        proxSalidasLyt = (LinearLayout) findViewById(R.id.proxSalidasLyt);
        perfilLyt = (LinearLayout) findViewById(R.id.perfilLyt);
        guardarLyt = (LinearLayout) findViewById(R.id.guardarLyt);
        titulo_toolbar = (TextView) findViewById(R.id.titulo_toolbar);
        textoPerfil = (TextView) findViewById(R.id.textoPerfil);
        textoProxSalidas = (TextView) findViewById(R.id.textoProxSalidas);
        textoBuscarRuta = (TextView) findViewById(R.id.textoBuscarRuta);
        modeloEdtTxt = (EditText) findViewById(R.id.modeloEdtTxt);
        placaEdtTxt = (EditText) findViewById(R.id.placaEdtTxt);
        colorEdtTxt = (EditText) findViewById(R.id.colorEdtTxt);
        palomitaImg = (ImageView) findViewById(R.id.palomitaImg);
        textoadjuntar = (TextView) findViewById(R.id.textoadjuntar);
        adjuntarLyt = (LinearLayout) findViewById(R.id.adjuntarLyt);

        // The three typefaces are loaded once here and shared among the toolbar, bottom-bar
        // labels, attach label and the three text fields.
        Typeface tflight = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Light.otf");
        Typeface tfbold = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Bold.otf");
        Typeface tfbook = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Book.otf");

        titulo_toolbar.setTypeface(tflight);
        textoPerfil.setTypeface(tflight);
        textoProxSalidas.setTypeface(tflight);
        textoBuscarRuta.setTypeface(tflight);
        textoadjuntar.setTypeface(tfbold);
        modeloEdtTxt.setTypeface(tfbook);
        placaEdtTxt.setTypeface(tfbook);
        colorEdtTxt.setTypeface(tfbook);

        // The back arrow behaves exactly like the system back key.
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Each bottom-bar entry starts its activity without finishing this one, so pressing back
        // from there returns to this form.
        buscarRutaLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EditarAutoActivity.this, BuscarRutaActivity.class);
                startActivity(intent);
            }
        });
        proxSalidasLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EditarAutoActivity.this, ProxSalidasActivity.class);
                startActivity(intent);
            }
        });
        perfilLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EditarAutoActivity.this, PerfilActivity.class);
                startActivity(intent);
            }
        });

        // The camera permission request is fired before the chooser opens; the dialog does not
        // wait for the user's answer.
        adjuntarLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPermissionCamera();
                // The chosen entry is matched by its text against these same string resources, not
                // by its position, so the three labels must differ from one another.
                final CharSequence[] options ={ getString(R.string.carrete), getString(R.string.tomarFoto),getString(R.string.cancelar) };
                AlertDialog.Builder builder =new AlertDialog.Builder(context);
                builder.setTitle("");
                builder.setItems(options, new DialogInterface.OnClickListener()
                {   @Override
                public void onClick(DialogInterface dialog, int seleccion)
                {   if(options[seleccion].equals(getString(R.string.tomarFoto)))
                {
                    // saveFullImage runs right after the storage permission request, without
                    // waiting for that request's result.
                    checkPermissionExternal();
                    saveFullImage();
                }
                    if(options[seleccion].equals(getString(R.string.carrete)))
                    {
                        // ACTION_PICK on the media store hands the chosen image back as the result
                        // intent's data URI, which onActivityResult stores in uriFoto.
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        //Se lanza el Intent:
                        startActivityForResult(intent, SELECT_PICTURE);
                    }
                    if(options[seleccion].equals(getString(R.string.cancelar)))
                    {   dialog.dismiss();
                    }
                }
                });
                builder.show();
            }
        });
        // Saving is asynchronous; see guardarDatos for what happens to each field.
        guardarLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                guardarDatos();
            }
        });
        // Runs last because it writes into the EditTexts, which must already be found above.
        obtenerExtras();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The button shows "CAMBIAR" with a check mark when a photo was chosen in this session or
        // the user's "identificacion" flag is already true from an earlier upload. For example,
        // with uriFoto null and the flag false it shows white "ADJUNTAR" on round_button and hides
        // the check. Being in onResume, it refreshes on return from the camera or gallery.
        if (uriFoto == null && !ParseUser.getCurrentUser().getBoolean("identificacion")){
            textoadjuntar.setText("ADJUNTAR");
            textoadjuntar.setTextColor(getResources().getColor(R.color.white));
            palomitaImg.setVisibility(View.GONE);
            int sdk = android.os.Build.VERSION.SDK_INT;
            // setBackground only exists from API 16 (JELLY_BEAN), so older devices use
            // setBackgroundDrawable instead.
            if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                adjuntarLyt.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button) );
            } else {
                adjuntarLyt.setBackground(getResources().getDrawable(R.drawable.round_button) );
            }
        }else{
            textoadjuntar.setText("CAMBIAR");
            textoadjuntar.setTextColor(getResources().getColor(R.color.black));
            palomitaImg.setVisibility(View.VISIBLE);
            int sdk = android.os.Build.VERSION.SDK_INT;
            if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                adjuntarLyt.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button_) );
            } else {
                adjuntarLyt.setBackground(getResources().getDrawable(R.drawable.round_button_) );
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both URIs are Parcelable, so they survive in the bundle and onCreate reads them back
        // under the same keys.
        outState.putParcelable("uriFoto", uriFoto);
        outState.putParcelable("uriCamara", uriCamara);
    }

    /**
     * Points the camera at a new file named by the current milliseconds in the external storage
     * root. uriCamara is set before launching because a capture with EXTRA_OUTPUT does not hand the
     * URI back.
     */
    private void saveFullImage() {
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(Environment.getExternalStorageDirectory(),
                String.valueOf(System.currentTimeMillis()) + ".jpg");
        uriCamara = Uri.fromFile(file);
        Log.i("Uri", "Inicial" + uriCamara);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriCamara);
        startActivityForResult(intent, TAKE_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // The gallery result is read only when data is present, and its URI replaces any earlier
        // photo, including a camera one.
        if(data != null){

            if(requestCode == SELECT_PICTURE){
                checkPermissionExternal();
                Uri selectedImage = data.getData();
                uriFoto = selectedImage;
            }
        }

        // This is checked outside the data test because a capture with EXTRA_OUTPUT may return
        // null data; the image is read from uriCamara instead. A cancelled capture keeps uriFoto.
        if (requestCode == TAKE_PICTURE && resultCode == RESULT_OK) {
            uriFoto = uriCamara;
            checkPermissionExternal();
            File imgFile = new  File(uriFoto.getPath());
            if(imgFile.exists()){
            }
        }
    }

    /**
     * Asks for READ_EXTERNAL_STORAGE with request code 1 only when it is not yet granted and no
     * rationale is due; when the rationale flag is set it just logs and shows nothing. It returns
     * at once, before the user answers.
     */
    public void checkPermissionExternal(){
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        System.out.println("permisos:  "+permissionCheck);
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){//Se revisa si ya se tiene el permiso
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)){//Si ya negaron el permiso con anterioridad, no se vuelve a pedir
                System.out.println("El usuario vera el porque permiso se lo debemos de dar para poder llamar");
            }else{
                System.out.println("podemos pedirle el permiso");
                //Launch a dialog to set permissions
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        }
    }

    /**
     * Same flow as checkPermissionExternal but for CAMERA, with the same request code 1, so a
     * result for either request carries that code.
     */
    public void checkPermissionCamera(){
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        System.out.println("permisos:  "+permissionCheck);
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){//Se revisa si ya se tiene el permiso
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.CAMERA)){//Si ya negaron el permiso con anterioridad, no se vuelve a pedir
                System.out.println("El usuario vera el porque permiso se lo debemos de dar para poder llamar");
            }else{
                System.out.println("podemos pedirle el permiso");
                //Launch a dialog to set permissions
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
            }
        }
    }

    /**
     * Each of modelo, placa and color reaches its field only when the extra is present and
     * non-empty, so a missing or blank extra leaves the layout's own text. objectId is stored
     * unchecked and may be null when the extra is absent.
     */
    public void obtenerExtras(){
        Intent intent = getIntent();
        String modeloStr, colorStr, placaStr;

        if (intent.getStringExtra("modelo") != null){
            modeloStr = intent.getStringExtra("modelo");
            if (!modeloStr.equals("")){
                modeloEdtTxt.setText(modeloStr);
            }
        }
        if (intent.getStringExtra("placa") != null){
            placaStr = intent.getStringExtra("placa");
            if (!placaStr.equals("")){
                placaEdtTxt.setText(placaStr);
            }
        }
        if (intent.getStringExtra("color") != null){
            colorStr = intent.getStringExtra("color");
            if (!colorStr.equals("")){
                colorEdtTxt.setText(colorStr);
            }
        }
        objectIdAuto = intent.getStringExtra("objectId");
    }

    public void guardarDatos(){

        // Looks up the single Auto whose objectId equals objectIdAuto; the callback receives that
        // object, or null with an exception when none matches.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Auto");
        query.whereEqualTo("objectId", objectIdAuto);
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                // When no object comes back, nothing is saved, the error is not shown and the
                // screen stays open.
                if (object != null) {
                    // Blank fields are skipped, so clearing a field on screen never erases the
                    // stored value; the same holds for placa and color below.
                    if (!modeloEdtTxt.getText().toString().equals("")){
                        object.put("modelo",(modeloEdtTxt.getText().toString()));
                    }
                    // "MARCA" is treated as the spinner's placeholder entry; only another
                    // selection is written to "marca".
                    if (!spinnerMarca.getSelectedItem().toString().equals("MARCA")){
                        if(!"MARCA".equals(spinnerMarca.getSelectedItem().toString())){
                            object.put("marca",(spinnerMarca.getSelectedItem().toString()));
                        }
                    }
                    if (!placaEdtTxt.getText().toString().equals("")){
                        object.put("placa",(placaEdtTxt.getText().toString()));
                    }
                    if (!colorEdtTxt.getText().toString().equals("")){
                        object.put("color",(colorEdtTxt.getText().toString()));
                    }

                    // The bytes are uploaded as "fotoId.png" whatever the source format. The
                    // user's "identificacion" flag is set only after the read succeeds; on
                    // IOException the user is told and the other fields are still saved.
                    if(uriFoto != null){
                        try {
                            ParseFile pffile= new ParseFile("fotoId.png", readBytes(uriFoto));
                            object.put("fotoId",pffile);
                            ParseUser.getCurrentUser().put("identificacion", true);
                            ParseUser.getCurrentUser().saveInBackground();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            Toast.makeText(context, "Error Guardando " + ex.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }

                    // saveInBackground returns immediately, so onBackPressed closes the screen
                    // before the save finishes and no save error is reported here.
                    object.saveInBackground();

                    onBackPressed();
                }
            }
        });
    }

    /**
     * Opens the URI through the content resolver, so it serves both a gallery content URI and the
     * camera's file URI, and copies it in 1024-byte chunks. For example, a 2500-byte image is read
     * as 1024, 1024 and 452 bytes, then read returns -1 and the loop ends. The finally block
     * closes the stream even when a read throws.
     */
    public byte[] readBytes(Uri uri) throws IOException {
        InputStream inputStream = getContentResolver().openInputStream(uri);
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        try {
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
        } finally {
            inputStream.close();
        }
        return byteBuffer.toByteArray();
    }
}

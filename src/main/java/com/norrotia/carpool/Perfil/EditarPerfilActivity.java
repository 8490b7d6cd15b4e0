/*
 * Lets the signed-in Parse user edit their profile: name, surname, clabe and phone are shown, a
 * photo can be picked from the gallery or taken with the camera, and changes are saved back to the
 * user. onCreate binds the views, sets fonts and calls cargaDatos to fill the fields from the
 * cached user object. Tapping the photo opens a chooser whose result arrives in onActivityResult,
 * which stores the chosen image in uriFoto and previews it. realizarCambios copies the non-empty
 * name, surname and clabe fields, plus the photo bytes when uriFoto is set, into the same user
 * object and saves it in the background, closing the screen on success.
 */
package com.norrotia.carpool.Perfil;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norrotia.carpool.BuscarRuta.BuscarRutaActivity;
import com.norrotia.carpool.Inicio.EditarTarjetaActivity;
import com.norrotia.carpool.ProxSalidas.ProxSalidasActivity;
import com.norrotia.carpool.R;
import com.bumptech.glide.Glide;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class EditarPerfilActivity extends AppCompatActivity {
    /**
     * Bound in onCreate; cargaDatos, realizarCambios and the listeners use them, so they must not
     * be touched before setContentView and the findViewById calls.
     */
    LinearLayout cuenta,guardarCambiosLyt,buscarRutaLyt,proxSalidasLyt,perfilLyt;
    ImageView backImg;
    EditText nombreEdtTxt,clabeEdtTxt,telefonoEdtTxt,apellidoEdtTxt;
    TextView titulo_toolbar,textoPerfil,textoProxSalidas,textoBuscarRuta,textoGuardarCambios,textocuenta;
    CircleImageView fotoPerfilEditar;
    /**
     * Captured once when the activity is constructed; cargaDatos reads from and realizarCambios
     * writes to this same object, so edits go onto the cached current user before it is saved.
     */
    ParseUser usuario = ParseUser.getCurrentUser();
    private Context context = this;
    /**
     * Stays null until a photo is picked or a capture succeeds. The photo is uploaded only when
     * this is non-null.
     */
    Uri uriFoto=null;
    /** The file the camera writes to; it becomes uriFoto only once the camera answers RESULT_OK. */
    Uri uriCamara=null;
    /**
     * Reassigned by both cargaDatos and realizarCambios; the save callback cancels whichever
     * dialog this field holds when the callback runs.
     */
    ProgressDialog progressDialog;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell the
     * camera result from the gallery result.
     */
    private static int TAKE_PICTURE = 0;
    private static int SELECT_PICTURE = 2;

    /**
     * Order matters here: saved URIs are restored first, then views are bound, fonts applied and
     * cargaDatos called, and only then are listeners attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editar_perfil);
        // Kept across a recreation while the camera or gallery is open (see onSaveInstanceState).
        if (savedInstanceState != null) {
            uriFoto = savedInstanceState.getParcelable("uriFoto");
            uriCamara = savedInstanceState.getParcelable("uriCamara");
        }
        textocuenta = (TextView)findViewById(R.id.textocuentapaypal);
        textoGuardarCambios = (TextView)findViewById(R.id.textoGuardarCambios);
        nombreEdtTxt = (EditText)findViewById(R.id.nombreEdtTxt);
        clabeEdtTxt  = (EditText)findViewById(R.id.clabeEdtTxt);
        telefonoEdtTxt = (EditText)findViewById(R.id.telefonoEdtTxt);
        apellidoEdtTxt = (EditText)findViewById(R.id.apellidoEdtTxt);
        titulo_toolbar = (TextView)findViewById(R.id.titulo_toolbar);
        textoPerfil = (TextView)findViewById(R.id.textoPerfil);
        textoProxSalidas = (TextView)findViewById(R.id.textoProxSalidas);
        textoBuscarRuta = (TextView)findViewById(R.id.textoBuscarRuta);
        cuenta = (LinearLayout)findViewById(R.id.cuentaPayPal);
        guardarCambiosLyt = (LinearLayout)findViewById(R.id.guardarCambiosLyt);
        buscarRutaLyt = (LinearLayout)findViewById(R.id.buscarRutaLyt);
        proxSalidasLyt = (LinearLayout)findViewById(R.id.proxSalidasLyt);
        perfilLyt = (LinearLayout)findViewById(R.id.perfilLyt);
        fotoPerfilEditar = (CircleImageView)findViewById(R.id.fotoPerfilEditar);
        backImg = (ImageView)findViewById(R.id.backImg);
        //fuente light
        Typeface tflight = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Light.otf");
        //fuente Bold
        Typeface tfbold = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Bold.otf");
        //fuente Book
        Typeface tfbook = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Book.otf");
        titulo_toolbar.setTypeface(tflight);
        textoPerfil.setTypeface(tflight);
        textoProxSalidas.setTypeface(tflight);
        textoBuscarRuta.setTypeface(tflight);
        textocuenta.setTypeface(tfbold);
        textoGuardarCambios.setTypeface(tfbold);
        nombreEdtTxt.setTypeface(tfbook);
        apellidoEdtTxt.setTypeface(tfbook);
        clabeEdtTxt.setTypeface(tfbook);
        telefonoEdtTxt.setTypeface(tfbook);
        // Runs after every view is bound, because it writes into the EditTexts and the photo view.
        cargaDatos();
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        buscarRutaLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EditarPerfilActivity.this,BuscarRutaActivity.class);
                startActivity(intent);
            }
        });
        cuenta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EditarPerfilActivity.this,EditarTarjetaActivity.class);
                startActivity(intent);
            }
        });
        proxSalidasLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EditarPerfilActivity.this,ProxSalidasActivity.class);
                startActivity(intent);
            }
        });
        perfilLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        guardarCambiosLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               realizarCambios();
            }
        });
        // Asks for camera permission before showing the chooser; the choice is matched by
        // comparing the tapped text with the localized strings, not by its position.
        fotoPerfilEditar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermissionCamera();
                final CharSequence[] options = {getString(R.string.carrete), getString(R.string.tomarFoto),getString(R.string.cancelar)};
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("");
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int seleccion) {
                        // requestPermissions only starts the permission prompt, so saveFullImage
                        // runs right after it without waiting for the user's answer.
                        if (options[seleccion].equals(getString(R.string.tomarFoto))) {
                            checkPermissionExternal();
                            saveFullImage();
                        }
                        // The gallery picker returns a content URI in the result Intent, handled
                        // by the SELECT_PICTURE branch of onActivityResult.
                        if (options[seleccion].equals(getString(R.string.carrete))) {
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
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
    }
    /**
     * Saves both URIs so that a camera or gallery result arriving after the activity was recreated
     * still finds uriCamara and keeps a previously chosen uriFoto.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("uriFoto", uriFoto);
        outState.putParcelable("uriCamara", uriCamara);
    }
    /**
     * Starts the camera with an output file at the root of external storage, named by the current
     * time in milliseconds, e.g. 123456789.jpg. The camera writes the full-size image there rather
     * than returning it in the result Intent.
     */
    private void saveFullImage() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(Environment.getExternalStorageDirectory(),  String.valueOf(System.currentTimeMillis()) + ".jpg");
        // This is set before the camera starts because the result handler reads the path back from
        // uriCamara. A cancelled capture leaves uriFoto as it was.
        uriCamara = Uri.fromFile(file);
        Log.i("Uri", "Inicial"+uriCamara);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriCamara);
        startActivityForResult(intent, TAKE_PICTURE);
    }
    /**
     * Either branch may replace uriFoto; nothing is uploaded here, the new photo is only previewed
     * until realizarCambios runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With no data the gallery result is ignored, so the preview and uriFoto keep their
        // previous values. resultCode is not checked for the gallery.
        if (data!=null && requestCode == SELECT_PICTURE) {
            checkPermissionExternal();
            Uri selectedImage = data.getData();
            uriFoto = selectedImage;
            Glide.with(this)
                    .load(uriFoto)
                    .into(fotoPerfilEditar);
        }
        // For a capture, data is not consulted; the image is located through uriCamara, which was
        // set before the camera was launched.
        if(requestCode == TAKE_PICTURE && resultCode == RESULT_OK){
            uriFoto = uriCamara;
            checkPermissionExternal();
            // uriFoto is a file URI here, so getPath gives the file path directly. The preview is
            // drawn only if the camera actually wrote the file, but uriFoto is updated either way.
            File imgFile = new File(uriFoto.getPath());
            if(imgFile.exists()){
                Glide.with(this)
                        .load(imgFile)
                        .into(fotoPerfilEditar);
            }
        }
    }
    /**
     * Requests READ_EXTERNAL_STORAGE only when it is not granted and no rationale is due; when a
     * rationale is due it just logs and does not request. It uses request code 1, the same code
     * checkPermissionCamera uses.
     */
    public void checkPermissionExternal() {
        // This value is only logged; the decision below repeats the check.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        System.out.println("permisos:  " + permissionCheck);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                System.out.println("El usuario vera el porque permiso se lo debemos de dar para poder llamar");
            } else {
                System.out.println("podemos pedirle el permiso");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        }
    }
    /**
     * Same flow as checkPermissionExternal but for CAMERA, with the same request code 1.
     */
    public void checkPermissionCamera() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        System.out.println("permisos:  " + permissionCheck);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                System.out.println("El usuario vera el porque permiso se lo debemos de dar para poder llamar");
            } else {
                System.out.println("podemos pedirle el permiso");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
            }
        }
    }
    /**
     * Reads fields from the locally cached user object synchronously, so the progress dialog is
     * shown and cancelled within this one call. Only non-null values overwrite the views; the
     * photo is loaded from the stored file's URL by Glide.
     */
    public void cargaDatos(){
        progressDialog = ProgressDialog.show(this, getString(R.string.cargando), "",true,false,null);
        if(usuario.getParseFile("fotoPerfil")!=null) {
            ParseFile file = usuario.getParseFile("fotoPerfil");
            Glide.with(this)
                    .load(file.getUrl())
                    .into(fotoPerfilEditar);
            Log.i("Foto",""+file.getUrl());
        }
        if(usuario.getString("nombre")!=null) {
            String nombre = usuario.getString("nombre");
            nombreEdtTxt.setText(nombre);
        }
        if(usuario.getString("apellido")!=null) {
            String apellido = usuario.getString("apellido");
            apellidoEdtTxt.setText(apellido);
        }
        if(usuario.getString("clabe")!=null) {
            clabeEdtTxt.setText(usuario.getString("clabe"));
        }
        if(usuario.getString("numeroCelular")!=null) {
            telefonoEdtTxt.setText(usuario.getString("numeroCelular"));
        }
        progressDialog.cancel();
    }
    /**
     * Blank fields are skipped, so clearing a field keeps the old value on the user instead of
     * erasing it. The photo is uploaded under the name fotoPerfil.png whatever the source format.
     */
    public void realizarCambios(){
        progressDialog = ProgressDialog.show(this, getString(R.string.cargando), "",true,false,null);
        if(!nombreEdtTxt.getText().toString().equals("")){
            usuario.put("nombre",nombreEdtTxt.getText().toString());
        }
        if(!apellidoEdtTxt.getText().toString().equals("")){
            usuario.put("apellido",apellidoEdtTxt.getText().toString());
        }
        if(!clabeEdtTxt.getText().toString().equals("")){
            usuario.put("clabe",clabeEdtTxt.getText().toString());
        }
        // uriFoto is non-null only after a gallery pick or a successful capture in this session or
        // a restored one.
        if(uriFoto!=null){
            try {
                ParseFile pffile = new ParseFile ("fotoPerfil.png", readBytes(uriFoto));
                usuario.put ("fotoPerfil", pffile);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        // The screen closes only when the save succeeded; otherwise the error is shown.
        usuario.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    onBackPressed();
                } else {
                    Toast.makeText(EditarPerfilActivity.this, "Error Guardando " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
                // Runs on both success and failure so the dialog started in realizarCambios never
                // stays on screen.
                progressDialog.cancel();
            }
        });
    }
    /**
     * Reads the whole image through the ContentResolver, which serves both the content URIs from
     * the gallery and the file URIs from the camera. The stream is copied in 1024-byte chunks; for
     * a 2500-byte image the reads return 1024, 1024 and 452, then -1 ends the loop.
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
            // In finally, so the stream is closed even when a read throws; the exception still
            // reaches the caller.
            inputStream.close();
        }
        return byteBuffer.toByteArray();
    }
}

/*
 * Collects the sign-up form for a new user, checks it and creates the account with Parse,
 * optionally with a profile photo from the camera or the gallery. onCreate binds the views, locks
 * the company field when App.empresa is set and the email field when a "correo" extra arrives, and
 * wires the click handlers. A photo choice leaves through saveFullImage or a gallery pick, comes
 * back in onActivityResult and is kept in uriFoto, which onSaveInstanceState carries across
 * recreation. validacionRegistro checks the fields in a fixed order, uploads the photo through
 * readBytes, signs up in the background and then opens RegistroTarjetaActivity. The static
 * hacerLogin signs an existing user in for any calling activity, and fillUser clears the form when
 * a user is already signed in.
 */
package com.norrotia.carpool.Inicio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norrotia.carpool.App.App;
import com.norrotia.carpool.BuscarRuta.BuscarRutaActivity;
import com.norrotia.carpool.R;
import com.bumptech.glide.Glide;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The sign-up screen's activity; the photo state shared between the pickers and the sign-up lives
 * in uriFoto and uriCamara, both saved on recreation.
 */
public class RegistroActivity extends AppCompatActivity {

    /**
     * Acts as the register button; validacionRegistro disables it at once and every failing path
     * turns it back on, so a second tap cannot start another sign-up while one is running.
     */
    LinearLayout registrarmeLyt;

    EditText nombreEdtTxt, correoEdtTxt, passwordEdtTxt, confpasswordEdtTxt,telefonoEdtTxt,apellidoEdtTxt,empresaEdtTxt;

    TextView avisoPrivacidadTxt, titulo_toolbar,textoregistrarme,terminosCondicionesTxt;

    /**
     * Company the new user is linked to, copied from App.empresa in onCreate; null leaves the
     * company field editable and saves no company pointer.
     */
    ParseObject empresaObject;

    /**
     * Kept so the anonymous listeners can build dialogs without naming RegistroActivity.this.
     */
    private Context context = this;

    CircleImageView fotoUsuarioImg;

    ImageView ayudaImg,backImg;

    /**
     * Picture uploaded at sign-up; null means no photo was chosen and the upload is skipped. It
     * holds either a gallery content URI or the file URI the camera wrote to.
     */
    Uri uriFoto = null;

    /**
     * The file the camera is asked to write; it becomes uriFoto only when the camera answers
     * RESULT_OK.
     */
    Uri uriCamara = null;

    /**
     * Request codes matched in onActivityResult: 0 for the camera capture and 2 for the gallery
     * pick.
     */
    private static int SELECT_PICTURE = 2, TAKE_PICTURE=0;

    String terminosCondicionesStr = "";

    /**
     * Opened in a browser when the privacy notice text is tapped; the next field is opened by the
     * terms text.
     */
    String paginaWebAvisos = "http://www.viajecompartido.example/aviso.pdf";
    String paginaWebTerminos = "http://www.viajecompartido.example/terminos.pdf";

    /**
     * Must be ticked for validacionRegistro to reach the sign-up; it is tested last, after empty
     * fields, email format and password match.
     */
    CheckBox checkTerminos;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro);

        // The system may recreate this screen while the camera or gallery is in front.
        if (savedInstanceState != null) {
            // Restored before any view is bound; nothing in this method draws uriFoto back into
            // fotoUsuarioImg, but it is still uploaded at sign-up.
            uriFoto = savedInstanceState.getParcelable("uriFoto");
            uriCamara = savedInstanceState.getParcelable("uriCamara");
        }

        registrarmeLyt = (LinearLayout) findViewById(R.id.registrarmeLyt);

        nombreEdtTxt = (EditText) findViewById(R.id.nombreEdtTxt);
        apellidoEdtTxt = (EditText) findViewById(R.id.apellidoEdtTxt);
        empresaEdtTxt = (EditText) findViewById(R.id.empresaEdtTxt);
        correoEdtTxt = (EditText) findViewById(R.id.correoEdtTxt);
        passwordEdtTxt = (EditText) findViewById(R.id.passwordEdtTxt);
        confpasswordEdtTxt = (EditText) findViewById(R.id.confpasswordEdtTxt);
        telefonoEdtTxt = (EditText) findViewById(R.id.telefonoEdtTxt);
        avisoPrivacidadTxt = (TextView) findViewById(R.id.avisoPrivacidadTxt);
        titulo_toolbar = (TextView) findViewById(R.id.titulo_toolbar);
        textoregistrarme = (TextView) findViewById(R.id.textoregistrarme);
        terminosCondicionesTxt = (TextView) findViewById(R.id.terminosCondicionesTxt);
        fotoUsuarioImg =(CircleImageView) findViewById(R.id.fotoUsuarioImg);
        ayudaImg = (ImageView) findViewById(R.id.ayudaImg);
        backImg = (ImageView) findViewById(R.id.backImg);
        // The help icon is hidden, and its click listener below does nothing.
        ayudaImg.setVisibility(View.GONE);
        checkTerminos = (CheckBox) findViewById(R.id.checkTerminos);

        // Three weights of one font are loaded from assets on each creation: light for the toolbar
        // title, book for the inputs and the terms text, bold for the notice text and the register
        // label.
        Typeface tflight = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Light.otf");
        Typeface tfbold = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Bold.otf");
        Typeface tfbook = Typeface.createFromAsset(getAssets(), "fonts/GothamRnd-Book.otf");

        titulo_toolbar.setTypeface(tflight);
        nombreEdtTxt.setTypeface(tfbook);
        apellidoEdtTxt.setTypeface(tfbook);
        empresaEdtTxt.setTypeface(tfbook);
        correoEdtTxt.setTypeface(tfbook);
        passwordEdtTxt.setTypeface(tfbook);
        telefonoEdtTxt.setTypeface(tfbook);
        confpasswordEdtTxt.setTypeface(tfbook);
        terminosCondicionesTxt.setTypeface(tfbook);
        avisoPrivacidadTxt.setTypeface(tfbold);
        textoregistrarme.setTypeface(tfbold);


        // mutate() gives each field its own background drawable, so tinting one gray leaves the
        // drawable other views share untouched.
        nombreEdtTxt.getBackground().mutate().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
        apellidoEdtTxt.getBackground().mutate().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
        empresaEdtTxt.getBackground().mutate().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
        passwordEdtTxt.getBackground().mutate().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
        correoEdtTxt.getBackground().mutate().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
        telefonoEdtTxt.getBackground().mutate().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
        confpasswordEdtTxt.getBackground().mutate().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);

        // The cast requires the application class to be App; empresa on it may be null.
        App app = (App) getApplication();
        empresaObject = app.empresa;

        // With a company already known, the field is locked and filled with its "nombre", so the
        // user cannot type another company.
        if (empresaObject != null) {
            empresaEdtTxt.setEnabled(false);
            empresaEdtTxt.setFocusable(false);
            empresaEdtTxt.setText(empresaObject.getString("nombre"));
        }

        Intent intent = getIntent();

        // An email passed in the "correo" extra is shown and locked; validacionRegistro still
        // lowercases and format-checks it like typed input.
        if (intent.getStringExtra("correo") != null) {
            correoEdtTxt.setEnabled(false);
            correoEdtTxt.setFocusable(false);
            correoEdtTxt.setText(intent.getStringExtra("correo"));
        }



        ayudaImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        terminosCondicionesTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW on the document address leaves the choice of viewer to the system.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(paginaWebTerminos));
                startActivity(browserIntent);
            }
        });






        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow does exactly what the system back key does.
                onBackPressed();
            }
        });


        registrarmeLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validacionRegistro();
            }
        });

        fotoUsuarioImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera permission is requested when the avatar is tapped, but the options
                // dialog below is shown straight away without waiting for the answer.
                checkPermissionCamera();

                // The chosen item is matched by its localized text, not by index, so the three
                // strings must stay distinct.
                final CharSequence[] options = {getString(R.string.carrete), getString(R.string.tomarFoto), getString(R.string.cancelar)};
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
                builder.setTitle("");
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        /**Tomar foto**/
                        if (options[which].equals(getString(R.string.tomarFoto))) {
                            /***Verificamos que la aplicacion tenga permiso**/

                            checkPermissionExternal();
                            // The camera option first triggers a storage permission request and
                            // then starts the capture without waiting for the user's reply.
                            saveFullImage();

                        }

                        /**Carrete**/
                        if (options[which].equals(getString(R.string.carrete))) {
                            // ACTION_PICK on the media store returns the chosen image's content
                            // URI in data, handled under SELECT_PICTURE.
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(intent, SELECT_PICTURE);
                        }

                        /**Cancelar**/
                        if (options[which].equals(getString(R.string.cancelar))) {
                            dialog.dismiss();

                        }
                    }
                });
                builder.show();


            }
        });


        avisoPrivacidadTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(paginaWebAvisos));
                startActivity(browserIntent);

            }
        });



    }


/**------------------------------------------------------Tomamos la fotografia y guardar en el patch puesto-------------------------------------------------------------------**/
    private void saveFullImage() {

        // Capture intent that tells the camera where to write the full-size picture, instead of
        // returning a thumbnail.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The name is the current time in milliseconds plus ".jpg" in the external storage root,
        // so each capture gets a new file unless two start within the same millisecond.
        File file = new File(Environment.getExternalStorageDirectory(), String.valueOf(System.currentTimeMillis()) + ".jpg");
        // Stored before launching so onActivityResult can find the file, and saved in
        // onSaveInstanceState in case this activity is destroyed while the camera runs.
        uriCamara = Uri.fromFile(file);
        Log.i("Uri", "Inicial" + uriCamara);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriCamara);
        startActivityForResult(intent, TAKE_PICTURE);
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This branch tests data rather than resultCode; a cancelled pick that returns no data
        // leaves uriFoto and the avatar unchanged.
        if (data != null && requestCode == SELECT_PICTURE){
            checkPermissionExternal();

            Uri selectedImage = data.getData();
            uriFoto = selectedImage;

            // Glide loads the content URI off the main thread and draws it into the circular
            // avatar.
            Glide.with(this).load(uriFoto).into(fotoUsuarioImg);

        }

        // La camara escribe la foto en uriCamara, por eso no se usa data
        if (requestCode == TAKE_PICTURE && resultCode == RESULT_OK){
            checkPermissionExternal();
            // The camera reports nothing in data when EXTRA_OUTPUT is set, so uriCamara set by
            // saveFullImage is the only link to the photo. A cancelled capture leaves uriFoto and
            // the current picture in place.
            uriFoto = uriCamara;
            // getPath gives a usable file path because uriCamara was built with Uri.fromFile; the
            // avatar is only redrawn if the file exists, while uriFoto is set either way.
            File imgFile = new File(uriFoto.getPath());
            if (imgFile.exists()) {
                Glide.with(this).load(imgFile).into(fotoUsuarioImg);
            }

        }



    }//Fin del metodo


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both photo URIs are stored under the same keys that onCreate reads back.
        outState.putParcelable("uriFoto", uriFoto);
        outState.putParcelable("uriCamara", uriCamara);
    }


    /*
    Verificamos los permisos de la aplicacion
      */
    public void checkPermissionExternal() {

        // This first result is only logged; the decision below checks the permission again.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        System.out.println("permisos:  " + permissionCheck);

        // A request is made only when the permission is missing and no rationale is due; in the
        // rationale case only a log line is printed. The request is asynchronous, so callers carry
        // on before the user answers, and request code 1 is shared with the camera check.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                System.out.println("El usuario vera el porque permiso se lo debemos de dar para poder llamar");

            } else {
                System.out.println("podemos pedirle el permiso");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);


            }

        }
    }

    /*
    Verificamos los permisos de la camara de la aplicacion
      */
    public void checkPermissionCamera() {

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        System.out.println("permisos:  " + permissionCheck);

        // Same pattern as the storage check, for the camera permission and with the same request
        // code 1.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                System.out.println("El usuario vera el porque permiso se lo debemos de dar para poder llamar");

            } else {
                System.out.println("podemos pedirle el permiso");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);


            }

        }
    }



    public void validacionRegistro() {
        // The button is disabled and the progress dialog shown before any check; every failing
        // branch below cancels the dialog and re-enables the button.
        registrarmeLyt.setEnabled(false);
        final ProgressDialog progressDialog = ProgressDialog.show(context, "", "" + getResources().getString(R.string.espere), false, false);



        //variables iniciales
        String nombreStr = nombreEdtTxt.getText().toString();
        // Lowercased so one address typed in different case maps to the same username and email.
        final String correoStr = correoEdtTxt.getText().toString().toLowerCase();

        String contrasenaStr = passwordEdtTxt.getText().toString();
        String confContrasenaStr = confpasswordEdtTxt.getText().toString();
        String telefonoStr = telefonoEdtTxt.getText().toString();
        String apellidoStr = apellidoEdtTxt.getText().toString();
        // Fields are compared with "" without trimming, so a field holding only spaces counts as
        // filled.
        String empresaStr = empresaEdtTxt.getText().toString();

        /**
         *Validacion de que los campos no esten vacios;
         **/
        if (nombreStr.equals("") || correoStr.equals("") || contrasenaStr.equals("") || telefonoStr.equals("") || apellidoStr.equals("") || empresaStr.equals("") || confContrasenaStr.equals("")) {
            /**Con que falte algun campo no me deja continual**/

            progressDialog.cancel();
            registrarmeLyt.setEnabled(true);

            AlertDialog dialog = new AlertDialog.Builder(RegistroActivity.this).create();
            // Not cancelable, so only the OK button closes the alert; the same holds for each
            // alert below.
            dialog.setCancelable(false);
            dialog.setMessage("Llene todos los campos.");
            dialog.setButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();


        } else {//if para el correo sea valido
            /** Vamos a validar que el correo tenga un formato valido**/
            if (!correoStr.matches("^\\w+([\\.\\+\\-]?\\w+)*@\\w+([\\.-]?\\w+)*(\\.\\w{2,4})+$")) {
                // The pattern, applied to the lowercased text, needs word characters joined by
                // single dots, pluses or hyphens, an @, a host of word characters joined by dots
                // or hyphens, and at least one final dot group of 2 to 4 word characters; so an
                // address with no dot after the @, or whose last label has 5 or more characters,
                // is rejected.
                progressDialog.cancel();
                registrarmeLyt.setEnabled(true);

                AlertDialog dialog = new AlertDialog.Builder(RegistroActivity.this).create();
                dialog.setCancelable(false);
                dialog.setMessage("Formato de correo invalido.");
                dialog.setButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();

            } else {

                /**Validacion para asegurarme que las contraseñas coincidan de lo contrario no me deja continual**/

                if (!contrasenaStr.equals(confContrasenaStr)) {
                    // Reached only after the email passed; the comparison is exact and
                    // case-sensitive.
                    progressDialog.cancel();
                    registrarmeLyt.setEnabled(true);

                    AlertDialog dialog = new AlertDialog.Builder(RegistroActivity.this).create();
                    dialog.setCancelable(false);
                    dialog.setMessage("Las contrase\u00f1as no coinciden.");
                    dialog.setButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();


                } else {
                    /**Si el usuario acepto los terminos y condiciones**/
                    if (checkTerminos.isChecked()) {



                        /**Me preparo para hacer el registro **/
                        final ParseUser usuario = new ParseUser();

                        // The email doubles as the username, so the USERNAME_TAKEN case below also
                        // covers a reused email.
                        usuario.setPassword(contrasenaStr);
                        usuario.setEmail(correoStr);
                        usuario.setUsername(correoStr);
                        usuario.put("numeroCelular",telefonoStr);
                        usuario.put("nombre", nombreStr);
                        usuario.put("apellido",apellidoStr);
                        // empresaObject is the value App.empresa held when onCreate ran, not the
                        // text in empresaEdtTxt; without one the user is saved with no company.
                        if (empresaObject != null) {
                            usuario.put("empresa",empresaObject);
                        }
                        // A new account starts active, with rating and ratingSuma both at 0.
                        usuario.put("activado", true);
                        usuario.put("rating", 0);
                        usuario.put("ratingSuma", 0);

                        /**Verificamos si eligio una foto**/
                        if (uriFoto!=null){//significa que no es null y subimos la foto a parse


                            try {
                                // The file is always named fotoPerfil.png whatever the source
                                // format, and the bytes are uploaded as read, before the sign-up
                                // (which does not upload a new file). If reading or uploading
                                // throws, the account is still created, just without a photo.
                                ParseFile pffile = new ParseFile("fotoPerfil.png", readBytes(uriFoto));
                                // save() blocks until the upload returns, and it runs on the main
                                // thread, so the progress dialog stays up for the whole upload.
                                pffile.save();
                                usuario.put("fotoPerfil", pffile);


                            } catch (IOException | ParseException e1) {
                                e1.printStackTrace();
                            }

                        }








                        //lanzamos el registro con parse

                        usuario.signUpInBackground(new SignUpCallback() {
                            // Runs once the server has answered the sign-up request.
                            public void done(com.parse.ParseException e) {
                                if (e == null) {
                                    // On success the flow goes on to RegistroTarjetaActivity and
                                    // this screen finishes with the register button still
                                    // disabled.
                                    Intent i = new Intent(RegistroActivity.this,RegistroTarjetaActivity.class);
                                    startActivity(i);

                                    finish();

                                } else {
                                    // Only a connection failure or a taken username shows a toast;
                                    // any other error just re-enables the button and closes the
                                    // progress dialog.
                                    if (e.getCode() == ParseException.CONNECTION_FAILED) {
                                        Toast.makeText(RegistroActivity.this, "Compruebe su conexion", Toast.LENGTH_LONG).show();
                                    }
                                    if (e.getCode() == ParseException.USERNAME_TAKEN) {
                                        Toast.makeText(RegistroActivity.this, "El nombre de usuario o correo ya existe", Toast.LENGTH_LONG).show();
                                    }
                                    registrarmeLyt.setEnabled(true);

                                    if (progressDialog != null) {
                                        progressDialog.cancel();

                                    }

                                }
                            }
                        });






                    } else {
                        // The terms box is unticked: the button is re-enabled and an alert is
                        // shown, and the progress dialog is cancelled after it.
                        registrarmeLyt.setEnabled(true);

                        AlertDialog dialog = new AlertDialog.Builder(RegistroActivity.this).create();
                        dialog.setCancelable(false);
                        dialog.setMessage("Necesitas aceptar los terminos y condiciones.");
                        dialog.setButton("OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();

                        if (progressDialog != null) {
                            progressDialog.cancel();

                        }

                    }
                }
            }

        }



    }//Fin de metodo validacion



    /**
     * Reads the whole stream into memory in 1024-byte chunks through the ContentResolver, which
     * serves both gallery content URIs and camera file URIs; a 2500-byte image, for example, is
     * read as 1024, 1024 and 452 bytes and returned as one 2500-byte array. The stream is closed
     * in finally even when a read throws, and a failure to open propagates to the caller.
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



    /**
     * Static so any activity can log a user in with email and password: it shows its own progress
     * dialog, opens BuscarRutaActivity and finishes context on success, and re-enables
     * iniciarSesionLyt on either outcome.
     */
    public static void hacerLogin(final Activity context, final View iniciarSesionLyt, String correoStr, String contrasenaStr){
        final ProgressDialog progressDialog = ProgressDialog.show(context, "", "" + context.getResources().getString(R.string.espere), false, false);

        ParseUser.logInInBackground(correoStr, contrasenaStr, new LogInCallback() {
            public void done(ParseUser user, ParseException e) {
                // A null user means the login failed, and e is then read for its code and message.
                if (user != null) {

                    if (progressDialog!=null) {
                        progressDialog.cancel();
                    }
                    Log.i("Mensaje: ","si entr\u00f3");
                    iniciarSesionLyt.setEnabled(true);
                    /**Le digo que escuche la notificacion del usuario**/
                    ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                    // Subscribes this device to a per-user push channel, "user_" plus the object
                    // id; addAllUnique keeps repeated logins from listing it twice, and it has to
                    // come before saveInBackground so the change is sent.
                    installation.addAllUnique("channels", Arrays.asList("user_" + ParseUser.getCurrentUser().getObjectId())); //Esto tiene que estar si o si antes del save
                    installation.saveInBackground();

                    Intent i = new Intent(context, BuscarRutaActivity.class);

                    context.startActivity(i);

                    // The calling activity finishes, so back from the route search does not return
                    // to it.
                    context.finish();


                } else {
                    Log.i("Mensaje: ",e.getCode()+ "-------"+ e.getMessage());

                    // A failure reuses the close-session dialog layout with the cancel option
                    // hidden, leaving one accept button that closes it; a touch outside does not
                    // dismiss it.
                    final Dialog dialog = new Dialog(context);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_cerrar_sesion);
                    dialog.setCanceledOnTouchOutside(false);
                    LinearLayout cancelarLyt = (LinearLayout) dialog.findViewById(R.id.cancelarLyt);
                    LinearLayout aceptarLyt = (LinearLayout) dialog.findViewById(R.id.aceptarLyt);
                    TextView textoCerrar = (TextView) dialog.findViewById(R.id.textoCerrar);

                    cancelarLyt.setVisibility(View.GONE);
                    textoCerrar.setText("Fall\u00f3 registro, intenta de nuevo.");

                    aceptarLyt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();


                    iniciarSesionLyt.setEnabled(true);


                    // Both branches cancel the progress dialog, so a connection failure ends the
                    // same way as any other error.
                    if (e.getCode() == ParseException.CONNECTION_FAILED) {
                        if (progressDialog!=null) {
                            progressDialog.cancel();
                        }

                    }
                    else {


                        if (progressDialog != null) {
                            progressDialog.cancel();
                        }
                    }
                }
            }
        });


    }//fin de metodo hacer login




    /**
     * With a user already signed in, both password fields are disabled and the five other text
     * fields are cleared; with no current user nothing changes.
     */
    public void fillUser() {
        ParseUser usuario = ParseUser.getCurrentUser();//pido el usuario actual

        if (usuario != null) {
            passwordEdtTxt.setEnabled(false);
            confpasswordEdtTxt.setEnabled(false);
            nombreEdtTxt.setText("");
            correoEdtTxt.setText("");
            telefonoEdtTxt.setText("");
            apellidoEdtTxt.setText("");
            empresaEdtTxt.setText("");


        }
    }




}

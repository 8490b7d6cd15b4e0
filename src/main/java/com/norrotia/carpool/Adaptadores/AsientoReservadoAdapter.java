/*
 * Renders each seat booking of a route as a list row with the passenger's photo, name and pickup
 * and drop-off addresses, and lets the route's driver settle the booking from that row. getView
 * reuses rows through a Holder kept in the row's tag and resets the per-row state. It then fills
 * the row from the booking's "pasajero", "ruta", "origenPasajero" and "destinoPasajero" pointers
 * and attaches fresh click listeners bound to that position. Accepting marks the passenger
 * "abordo" with a boarding time. Cancelling leads either to "ausente" after a second confirmation
 * or straight to "sdenegado". Each change is saved with saveInBackground, and a failed save shows
 * a toast.
 */
package com.norrotia.carpool.Adaptadores;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norrotia.carpool.R;
import com.bumptech.glide.Glide;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Calendar;

public class AsientoReservadoAdapter extends ArrayAdapter<ParseObject> {
    private final Activity context;
    /**
     * The bookings the rows are built from. getView and its click listeners read these objects by
     * position, and the listeners write status fields into these same objects before saving them.
     */
    private ParseObject[] data;
    /**
     * Layout resource inflated for a row only when the list has no recycled view to reuse.
     */
    int layoutResourceId;




    public AsientoReservadoAdapter(Activity context, int resource, ParseObject[] data) {
        super(context, resource, data);
        this.context = context;
        this.data = data;
        this.layoutResourceId = resource;
    }


    /**
     * position is final because the click listeners created below read data[position] when tapped.
     * The listeners are replaced on every call, so a recycled row always acts on the booking it
     * currently shows.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {

        View row = convertView;
        final Holder holder;
        // Child views are looked up once, when the row is first inflated, and cached in a Holder
        // on the row's tag.
        if (row == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new Holder();

            holder.fotoPerfilAsiento = (CircleImageView) row.findViewById(R.id.fotoPerfilAsiento);
            holder.nombre = (TextView) row.findViewById(R.id.nombreTxt);
            holder.origenDestinoTxt = (TextView) row.findViewById(R.id.origenDestinoTxt);
            holder.aceptarPago = (ImageView)row.findViewById(R.id.aceptarPago);
            holder.cancelarPago = (ImageView)row.findViewById(R.id.cancelarPago);

            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }


        // Expects every booking to have a non-null "pasajero". Rows are reused, so a passenger
        // without a photo gets the row's photo cleared, and the name and both buttons are reset
        // before they are filled in for this booking.
        if (data[position].getParseObject("pasajero").getParseFile("fotoPerfil") != null) {
            ParseFile image = data[position].getParseObject("pasajero").getParseFile("fotoPerfil");
            Glide.with(getContext()).load(image.getUrl()).into(holder.fotoPerfilAsiento);
            Log.i("Foto","" + image.getUrl());
        } else Glide.clear(holder.fotoPerfilAsiento);
        holder.nombre.setText("");
        holder.aceptarPago.setVisibility(View.GONE);
        holder.cancelarPago.setVisibility(View.GONE);

        // The name is written only when nombre, apellido and numeroCelular are all present.
        // Otherwise it stays blank from the reset above.
        if (data[position].getParseObject("pasajero").getString("nombre") != null) {
            if (data[position].getParseObject("pasajero").getString("nombre") != null &&
                    data[position].getParseObject("pasajero").getString("apellido") != null &&
                    data[position].getParseObject("pasajero").getString("numeroCelular") != null) {

                // Requires the route, its conductor and a logged-in current user. Only the route's
                // driver sees the passenger's phone number and, while the trip is running, the two
                // action buttons.
                if (data[position].getParseObject("ruta").getParseObject("conductor").getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
                    String nombre = data[position].getParseObject("pasajero").getString("nombre");
                    String apellido = data[position].getParseObject("pasajero").getString("apellido");
                    String numeroTelefono = data[position].getParseObject("pasajero").getString("numeroCelular");
                    nombre = nombre + " " + apellido;

                    holder.nombre.setText(nombre+" "+numeroTelefono);
                    holder.nombre.setTextColor(ContextCompat.getColor(context, R.color.blue));
                    System.out.println(data[position].getParseObject("ruta").getString("estatus")+"  Que es esto  "+data[position].getString("estatus"));
                    // Both conditions must hold: the route is "iniciada" and this booking is still
                    // "activo". A booking already set to "abordo", "ausente" or "sdenegado" keeps
                    // its buttons hidden.
                    if (data[position].getParseObject("ruta").getString("estatus").equals("iniciada")
                            && data[position].getString("estatus").equals("activo")) {
                        holder.aceptarPago.setVisibility(View.VISIBLE);
                        holder.cancelarPago.setVisibility(View.VISIBLE);
                    }

                } else  holder.nombre.setText(data[position].getParseObject("pasajero").getString("nombre") + " " + data[position].getParseObject("pasajero").getString("apellido"));
            }
        }

        // The nested listeners use this alias to hide or restore the row's two buttons.
        final Holder finalHolder = holder;
        holder.aceptarPago.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The route status is checked again at tap time. When it is not "iniciada", only a
                // toast is shown and nothing is saved.
                if (data[position].getParseObject("ruta").getString("estatus").equals("iniciada")) {
                    final Dialog dialog = new Dialog(context);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // Touches outside the dialog do not close it, so it ends only through one of
                    // its two options.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setContentView(R.layout.dialog_advertencia_cobrar);
                    LinearLayout aceptarLyt = (LinearLayout) dialog.findViewById(R.id.aceptarLyt);
                    LinearLayout cancelarLyt = (LinearLayout) dialog.findViewById(R.id.cancelarLyt);

                    aceptarLyt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The boarding status and time are set on the booking just before
                            // saving. If the save fails, the dialog stays open and a toast shows
                            // the error, so the driver can confirm again.
                            data[position].put("estatus", "abordo");
                            Calendar currenteHour = Calendar.getInstance();
                            System.out.println(currenteHour.getTime());
                            // horaSubida takes the device clock's current instant at the moment
                            // the driver confirms boarding.
                            data[position].put("horaSubida", currenteHour.getTime());
                            data[position].saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        dialog.dismiss();
                                        // The buttons are hidden only after the save succeeds, so
                                        // a failed save leaves them usable.
                                        finalHolder.aceptarPago.setVisibility(View.GONE);
                                        finalHolder.cancelarPago.setVisibility(View.GONE);

                                    } else {
                                        Toast.makeText(context, "Error Guardando " + e.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });

                        }
                    });
                    cancelarLyt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });


                    dialog.show();
                }  else Toast.makeText(context, "Necesitas iniciar el viaje para poder realizar esta acción.", Toast.LENGTH_LONG).show();



            }
        });

        holder.cancelarPago.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same route-status check as the accept button. Outside a started trip only the
                // toast appears.
                if (data[position].getParseObject("ruta").getString("estatus").equals("iniciada")) {
                    final Dialog dialog = new Dialog(context);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setContentView(R.layout.dialog_advertencia_cobrar);
                    final LinearLayout aceptarLyt = (LinearLayout) dialog.findViewById(R.id.aceptarLyt);
                    final LinearLayout cancelarLyt = (LinearLayout) dialog.findViewById(R.id.cancelarLyt);
                    // Reuses the boarding confirmation layout, with its title and both option
                    // labels rewritten to ask who missed the meeting.
                    final TextView titlte = (TextView) dialog.findViewById(R.id.txtTituloPop);
                    TextView negative = (TextView) dialog.findViewById(R.id.txtNegativoPop);
                    TextView positive = (TextView) dialog.findViewById(R.id.txtPositivoPop);
                    negative.setText("Tú");
                    positive.setText("Pasajero");

                    titlte.setText("¿Quién no llegó a la cita?");
                    // This option closes the first dialog, hides the row's buttons and opens a
                    // second confirmation built from the same layout.
                    aceptarLyt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finalHolder.aceptarPago.setVisibility(View.GONE);
                            finalHolder.cancelarPago.setVisibility(View.GONE);
                            dialog.dismiss();
                            final Dialog dialog2 = new Dialog(context);
                            dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog2.setCanceledOnTouchOutside(false);
                            dialog2.setContentView(R.layout.dialog_advertencia_cobrar);
                            final LinearLayout aceptarLyt = (LinearLayout) dialog2.findViewById(R.id.aceptarLyt);
                            final LinearLayout cancelarLyt = (LinearLayout) dialog2.findViewById(R.id.cancelarLyt);
                            final TextView titlte = (TextView) dialog2.findViewById(R.id.txtTituloPop);
                            TextView negative = (TextView) dialog2.findViewById(R.id.txtNegativoPop);
                            TextView positive = (TextView) dialog2.findViewById(R.id.txtPositivoPop);
                            negative.setText("Regresar");
                            positive.setText("Aceptar");

                            titlte.setText("Para compensarte, se hará el cargo al pasajero");
                              // Confirming marks the booking "ausente". The row's buttons are
                              // hidden and the dialog is closed right away, without waiting for
                              // the save to finish.
                              aceptarLyt.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Non-cancelable progress dialog; both branches of the save
                                    // close it.
                                    final ProgressDialog progressDialog = ProgressDialog.show(context, "", "Espere por favor", false, false);
                                    data[position].put("estatus", "ausente");
                                    data[position].saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if (e == null) {

                                                finalHolder.aceptarPago.setVisibility(View.GONE);
                                                finalHolder.cancelarPago.setVisibility(View.GONE);
                                                if (progressDialog != null) progressDialog.cancel();

                                            } else {
                                                if (progressDialog != null) progressDialog.cancel();
                                                Toast.makeText(context, "Error Guardando " + e.getMessage(), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                    finalHolder.aceptarPago.setVisibility(View.GONE);
                                    finalHolder.cancelarPago.setVisibility(View.GONE);
                                    dialog2.dismiss();
                                }
                            });
                            // Going back saves nothing. It restores both buttons, which were
                            // hidden when the first dialog's option was chosen.
                            cancelarLyt.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    finalHolder.aceptarPago.setVisibility(View.VISIBLE);
                                    finalHolder.cancelarPago.setVisibility(View.VISIBLE);
                                    dialog2.dismiss();
                                }
                            });

                            dialog2.show();

                        }
                    });
                    // This option marks the booking "sdenegado" at once, with no second
                    // confirmation, and hides the buttons before the save starts.
                    cancelarLyt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The progress dialog here is also closed whether or not the save succeeds.
                            final ProgressDialog progressDialog = ProgressDialog.show(context, "", "Espere por favor", false, false);
                            finalHolder.aceptarPago.setVisibility(View.GONE);
                            finalHolder.cancelarPago.setVisibility(View.GONE);
                            data[position].put("estatus", "sdenegado");
                            data[position].saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {

                                        if (progressDialog != null) progressDialog.cancel();

                                    } else {
                                        if (progressDialog != null) progressDialog.cancel();
                                        Toast.makeText(context, "Error Guardando " + e.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });

                            // The first dialog closes while the save is still running, and the
                            // progress dialog covers the wait.
                            dialog.dismiss();
                        }
                    });


                    dialog.show();
                }  else Toast.makeText(context, "Necesitas iniciar el viaje para poder realizar esta acción.", Toast.LENGTH_LONG).show();



            }
        });

        // Both passenger location pointers must be non-null. The address line is written only when
        // both addresses are present; otherwise the row keeps its previous text.
        if (data[position].getParseObject("origenPasajero").getString("direccion") != null &&
                data[position].getParseObject("destinoPasajero").getString("direccion") != null) {

            holder.origenDestinoTxt.setText("ORIGEN: " + data[position].getParseObject("origenPasajero").getString("direccion") + "  DESTINO: " + data[position].getParseObject("destinoPasajero").getString("direccion"));
        }

        return row;
    }

    /**
     * Cached child views of one row, stored in the row's tag so a recycled row skips the
     * findViewById lookups.
     */
    static class Holder {
        CircleImageView fotoPerfilAsiento;
        TextView nombre;
        TextView origenDestinoTxt;
        ImageView aceptarPago;
        ImageView cancelarPago;
    }

}

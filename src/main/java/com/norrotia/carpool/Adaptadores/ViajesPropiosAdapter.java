/*
 * Lists route ParseObjects with their origin, destination and status, and offers actions by
 * status: cancel for "activa" and repeat for "terminada". Tapping a row opens RutaActivity. The
 * constructor casts its Activity to ProxSalidasActivity, and the save callbacks call its onResume
 * to reload the list. Cancelling sets "estatus" to "cancelada" on the existing object and saves it
 * in the background. Repeating saves a new "Ruta" that copies the route's fields and departs
 * tomorrow at the same time of day. The tapped route is handed to RutaActivity only through the
 * shared App.ruta field.
 */
package com.norrotia.carpool.Adaptadores;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norrotia.carpool.App.App;
import com.norrotia.carpool.ProxSalidas.ProxSalidasActivity;
import com.norrotia.carpool.R;
import com.norrotia.carpool.Ruta.RutaActivity;
import com.norrotia.carpool.Utils.SQLiteHelper;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Calendar;

public class ViajesPropiosAdapter extends ArrayAdapter<ParseObject> {

    private final Activity context;
    /**
     * The listeners built in getView capture position and read or modify data[position] directly,
     * so this array's objects are the ones saved.
     */
    private ParseObject[] data;
    int layoutResourceId;
    SQLiteHelper db;
    /**
     * The same object as context. Constructing this adapter with any other kind of Activity fails
     * with a ClassCastException.
     */
    public ProxSalidasActivity proxSalidasActivity;

    public ViajesPropiosAdapter(Activity context, int layoutResourceId, ParseObject[] data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.data = data;
        this.layoutResourceId = layoutResourceId;
        proxSalidasActivity = (ProxSalidasActivity) context;
        db = new SQLiteHelper(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View row = convertView;

        final Holder holder;

        if (row == null) {

            LayoutInflater inflater = context.getLayoutInflater();

            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new Holder();

            holder.statusTxt = (TextView) row.findViewById(R.id.statusTxt);
            holder.editarImg = (ImageView) row.findViewById(R.id.editarImg);
            holder.destinoTxt = (TextView) row.findViewById(R.id.destinoTxt);
            holder.origenTxt = (TextView) row.findViewById(R.id.origenTxt);
            holder.cancelar = (LinearLayout) row.findViewById(R.id.cancelarviaje);
            holder.repetir = (LinearLayout) row.findViewById(R.id.repetirviaje);
            holder.item = row.findViewById(R.id.item);
            row.setTag(holder);

        } else {

            holder = (Holder) row.getTag();

        }

        // Both action panels are hidden first because rows are recycled; the status checks below
        // then reveal at most one of them.
        holder.cancelar.setVisibility(View.GONE);
        holder.repetir.setVisibility(View.GONE);

        if(data[position].getParseObject("destino") != null) {

            String destinoString = data[position].getParseObject("destino").getString("direccion");
            String destino[] = destinoString.split(",");

            // Only the text before the first comma of the destination address is shown.
            holder.destinoTxt.setText(destino[0].trim());
        }

        if(data[position].getParseObject("origen") != null) {

            String origenString = data[position].getParseObject("origen").getString("direccion");
            String origen[] = origenString.split(",");

            holder.origenTxt.setText("ORIGEN: " +origen[0].trim());
        }

        // "estatus" must be non-null, since equals is called on it. Only these four values set the
        // status text; only "terminada" shows repetir and only "activa" shows cancelar.
        if(data[position].getString("estatus").equals("terminada")) {

            holder.repetir.setVisibility(View.VISIBLE);
            holder.statusTxt.setText("Terminada");
        }

        if(data[position].getString("estatus").equals("activa")) {

            holder.statusTxt.setText("Activa");
            holder.cancelar.setVisibility(View.VISIBLE);
        }

        if(data[position].getString("estatus").equals("iniciada")) {

            holder.statusTxt.setText("Iniciada");
        }

        if(data[position].getString("estatus").equals("cancelada")) {

            holder.statusTxt.setText("Cancelada");
        }


        // The listeners are replaced on every call so that they act on this call's position and
        // not on the item a recycled row showed before.
        holder.cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The confirmation reuses the dialog_cerrar_sesion layout with its text replaced.
                // A touch outside does not dismiss it, so the user must pick accept or cancel.
                final Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_cerrar_sesion);
                dialog.setCanceledOnTouchOutside(false);

                final LinearLayout cancelarLyt = (LinearLayout) dialog.findViewById(R.id.cancelarLyt);
                final LinearLayout aceptarLyt = (LinearLayout) dialog.findViewById(R.id.aceptarLyt);
                TextView textoLlamar = (TextView) dialog.findViewById(R.id.textoCerrar);

                final View lineaView = dialog.findViewById(R.id.lineaView);

                cancelarLyt.setVisibility(View.VISIBLE);

                textoLlamar.setText("¿Estas seguro de querer cancelar esta ruta?");

                // The status is changed on the local object before the background save. Whatever
                // the save's outcome, the callback calls the activity's onResume so the list
                // reloads.
                aceptarLyt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        //Se cambia a estatus cancelado
                        data[position].put("estatus", "cancelada");
                        // Created before the save so the callback can show it. Its setup below
                        // finishes inside this click handler, before the callback, which Parse
                        // delivers later on the main thread, can run.
                        final Dialog dialogCancelacion = new Dialog(context);
                        data[position].saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {

                                if (e == null) {
                                    dialogCancelacion.show();
                                } else {
                                    Toast.makeText(context, "Error al cancelar ruta " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                                //onResume para recargar la lista
                                proxSalidasActivity.onResume();
                            }
                        });

                        //Se cierra este diálogo.
                        dialog.dismiss();

                        //Y se muestra otro
                        // This notice is shown by the save's callback, only once the route is
                        // cancelled. It uses the same layout with the cancel button and divider
                        // hidden, so only accept remains.
                        dialogCancelacion.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialogCancelacion.setContentView(R.layout.dialog_cerrar_sesion);
                        dialogCancelacion.setCanceledOnTouchOutside(false);

                        LinearLayout cancelarLyt = (LinearLayout) dialogCancelacion.findViewById(R.id.cancelarLyt);
                        LinearLayout aceptarLyt = (LinearLayout) dialogCancelacion.findViewById(R.id.aceptarLyt);
                        TextView textoLlamar = (TextView) dialogCancelacion.findViewById(R.id.textoCerrar);

                        View lineaView = dialogCancelacion.findViewById(R.id.lineaView);
                        lineaView.setVisibility(View.GONE);

                        cancelarLyt.setVisibility(View.GONE);

                        textoLlamar.setText("Notificaremos a tus pasajeros de la cancelación");


                        // The notice has only an accept button, and it just closes the notice.
                        aceptarLyt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogCancelacion.dismiss();
                            }
                        });
                    }
                });

                // Backing out closes the confirmation without touching the route.
                cancelarLyt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });


        holder.repetir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The same layout again, but here the divider is hidden while the cancel button
                // stays visible.
                final Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_cerrar_sesion);
                dialog.setCanceledOnTouchOutside(false);

                final LinearLayout cancelarLyt = (LinearLayout) dialog.findViewById(R.id.cancelarLyt);
                final LinearLayout aceptarLyt = (LinearLayout) dialog.findViewById(R.id.aceptarLyt);
                TextView textoLlamar = (TextView) dialog.findViewById(R.id.textoCerrar);

                final View lineaView = dialog.findViewById(R.id.lineaView);

                cancelarLyt.setVisibility(View.VISIBLE);
                lineaView.setVisibility(View.GONE);

                textoLlamar.setText("¿Estas seguro de repetir esta ruta? Se realizará para mañana a la misma hora.");

                aceptarLyt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A new "Ruta" that points to the same driver, origin, destination and
                        // stop objects instead of duplicating them. It starts as "activa", copies
                        // the seat capacity and resets reservations to 0.
                        final ParseObject newCopyRoute = new ParseObject("Ruta");
                        newCopyRoute.put("conductor", data[position].getParseObject("conductor"));
                        newCopyRoute.put("destino", data[position].getParseObject("destino"));
                        newCopyRoute.put("estatus", "activa");
                        newCopyRoute.put("origen", data[position].getParseObject("origen"));
                        newCopyRoute.put("asientos", data[position].getInt("asientos"));
                        newCopyRoute.put("asientosReservados", 0);

                        // The optional stopovers and trip details are copied only when the
                        // original has them, so absent fields stay unset on the copy.
                        if(data[position].getParseObject("escala1") != null) {

                            newCopyRoute.put("escala1", data[position].getParseObject("escala1"));
                        }

                        if(data[position].getParseObject("escala2") != null) {

                            newCopyRoute.put("escala2", data[position].getParseObject("escala2"));
                        }

                        if(data[position].getParseObject("escala3") != null) {

                            newCopyRoute.put("escala3", data[position].getParseObject("escala3"));
                        }

                        if(data[position].getString("detallesDelViaje") != null) {

                            newCopyRoute.put("detallesDelViaje", data[position].getString("detallesDelViaje"));
                        }

                        //Aquí tenemos que aumentarle un día a la fecha de salida
                        Calendar horarioOriginal = Calendar.getInstance();
                        // Tomorrow is counted from the current date, not from the original
                        // departure. Only hour, minute and second are copied. A route that left at
                        // 08:30:00 and is repeated today gives tomorrow at 08:30:00, with
                        // milliseconds taken from the current clock.
                        Calendar horarioNuevo = Calendar.getInstance();
                        // The original must have a "fechaSalida", since setTime is given it
                        // without a check.
                        horarioOriginal.setTime(data[position].getDate("fechaSalida"));
                        horarioNuevo.add(Calendar.DATE, 1);

                        horarioNuevo.set(Calendar.HOUR_OF_DAY, horarioOriginal.get(Calendar.HOUR_OF_DAY));
                        horarioNuevo.set(Calendar.MINUTE, horarioOriginal.get(Calendar.MINUTE));
                        horarioNuevo.set(Calendar.SECOND, horarioOriginal.get(Calendar.SECOND));


                        newCopyRoute.put("fechaSalida", horarioNuevo.getTime());

                        // Unlike the cancel flow, the list is reloaded only when this save
                        // succeeds.
                        newCopyRoute.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {

                                if(e == null) {

                                    Toast.makeText(context, "Ruta Creada Correctamente", Toast.LENGTH_SHORT).show();

                                    //onResume para recargar la lista
                                    proxSalidasActivity.onResume();

                                } else {

                                    Toast.makeText(context, "Error al crear ruta " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        //Se cierra este diálogo.
                        dialog.dismiss();

                    }
                });

                cancelarLyt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });


        // The route is passed to RutaActivity only through the App.ruta field, since the Intent
        // carries no extras.
        holder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                App app = (App)context.getApplication();
                //Seteamos la ruta seleccionada.
                app.ruta = data[position];

                Intent i = new Intent(context, RutaActivity.class);
                context.startActivity(i);

            }
        });

        return row;
    }

    //Método que obtiene el precio total de la ruta.
    public double getPrecio(ParseObject ruta) {

        // Sums "precioAcumulado" over origin, escala1 to escala3 where present, and destination,
        // in the same way as RutaAdapter.getPrecio. Origin 0, escala2 15 and destination 30 give
        // 45. Origin and destination must be non-null, or getDouble is called on null.
        ArrayList<ParseObject> paradas = new ArrayList<>();

        //Obtenemos el origen y destino de la ruta
        ParseObject origen = ruta.getParseObject("origen");
        ParseObject destino = ruta.getParseObject("destino");

        double posiblePrecio = 0;

        //Agregamos el origen al array de paradas
        paradas.add(origen);

        //Agregamos las escalas de la ruta al array de paradas
        for(int i = 1; i < 4; i++) {

            if(ruta.getParseObject("escala"+i) != null) {

                paradas.add(ruta.getParseObject("escala"+i));
            }
        }

        //Agregamos el destino de la ruta al array de paradas
        paradas.add(destino);


        for(int i = 0; i < paradas.size(); i++) {

            double precioAcumulado = paradas.get(i).getDouble("precioAcumulado");
            posiblePrecio = posiblePrecio + precioAcumulado;
        }

        return posiblePrecio;
    }

    /**
     * Per-row cache of child views. cancelar and repetir are the action panels toggled by status,
     * and item is the tappable area that opens the route.
     */
    static class Holder {

        TextView statusTxt;
        ImageView editarImg;
        TextView destinoTxt;
        TextView origenTxt;

        LinearLayout cancelar;
        LinearLayout repetir;

        View item;
    }
}

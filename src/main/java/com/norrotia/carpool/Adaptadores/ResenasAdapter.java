/*
 * Binds an array of review ParseObjects to list rows. For each position, getView either inflates a
 * new row or reuses a recycled one, and keeps the row's child views in a Holder stored as the
 * row's tag. It then fills the reviewer's photo, name, creation date, comment and a star rating
 * from the review and its "pasajero" object. Glide loads the photo from the file URL, and the
 * other fields are set directly.
 */
package com.norrotia.carpool.Adaptadores;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrotia.carpool.R;
import com.bumptech.glide.Glide;
import com.parse.ParseFile;
import com.parse.ParseObject;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DateFormat;
import java.util.Date;

public class ResenasAdapter extends ArrayAdapter<ParseObject> {

    /**
     * Kept as an Activity because getView needs its getLayoutInflater and ties Glide loads to it.
     */
    private final Activity context;
    /**
     * The same array handed to the ArrayAdapter superclass; getView indexes it by position
     * directly instead of through getItem.
     */
    private ParseObject[] data;
    /**
     * Layout inflated for each new row; it must contain every view id looked up in getView.
     */
    int layoutResourceId;

    public ResenasAdapter(Activity context, int layoutResourceId, ParseObject[] data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.data = data;
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row from an earlier call, or null when the list needs a fresh one.
        View row = convertView;

        Holder holder;

        // View lookups run once per inflated row; later reuses read them back from the tag.
        if (row == null) {

            LayoutInflater inflater = context.getLayoutInflater();

            // Passing parent with attachToRoot false gives the row the parent's layout params
            // without adding it; the list adds the returned row itself.
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new Holder();

            holder.nombreTxt = (TextView) row.findViewById(R.id.nombreTxt);
            holder.tiempoTxt = (TextView) row.findViewById(R.id.tiempoTxt);
            holder.comentarioTxt = (TextView) row.findViewById(R.id.comentarioTxt);
            holder.calificacion1 = (ImageView) row.findViewById(R.id.calificacion1);
            holder.calificacion2 = (ImageView) row.findViewById(R.id.calificacion2);
            holder.calificacion3 = (ImageView) row.findViewById(R.id.calificacion3);
            holder.calificacion4 = (ImageView) row.findViewById(R.id.calificacion4);
            holder.calificacion5 = (ImageView) row.findViewById(R.id.calificacion5);
            holder.fotoPerfilResena = (CircleImageView) row.findViewById(R.id.fotoPerfilResena);

            row.setTag(holder);

        } else {

            // Every row this method creates gets a Holder tag before it is returned, so a recycled
            // row always has one to cast.
            holder = (Holder) row.getTag();

        }

        // The review's "pasajero" object is read with no null check, so every review must carry
        // one. A reviewer without a photo gets the reused row's photo cleared.
        if(data[position].getParseObject("pasajero").getParseFile("fotoPerfil") != null) {

            ParseFile imagen = data[position].getParseObject("pasajero").getParseFile("fotoPerfil");
            // Glide loads asynchronously from the file's URL into the circular view, with the
            // request bound to the Activity.
            Glide.with(context).load(imagen.getUrl()).into(holder.fotoPerfilResena);
            Log.i("Foto", ""+imagen.getUrl());
        } else Glide.clear(holder.fotoPerfilResena);

        if(data[position].getCreatedAt() != null) {

            Date myDate = data[position].getCreatedAt();
            // The date format follows the device's locale and settings, so the same creation date
            // can render differently per device.
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
            holder.tiempoTxt.setText(dateFormat.format(myDate));
        }

        // The name is shown only when both parts exist, joined by one space: nombre "A" and
        // apellido "B" give "A B".
        if(data[position].getParseObject("pasajero").getString("nombre") != null && data[position].getParseObject("pasajero").getString("apellido") != null) {

            holder.nombreTxt.setText(data[position].getParseObject("pasajero").getString("nombre") + " " + data[position].getParseObject("pasajero").getString("apellido"));
        }

        // A missing comment is written as empty text so a recycled row does not keep another
        // review's comment.
        if(data[position].getString("comentario") != null) {

            holder.comentarioTxt.setText(data[position].getString("comentario"));
        } else holder.comentarioTxt.setText("");

        // All stars are emptied first, as the row may be reused. A rating from 1 to 5 then fills
        // that many leading stars. Any other value, including 0 when the field is unset, leaves
        // them all empty.
        holder.calificacion1.setImageResource(R.mipmap.contornoestrella);
        holder.calificacion2.setImageResource(R.mipmap.contornoestrella);
        holder.calificacion3.setImageResource(R.mipmap.contornoestrella);
        holder.calificacion4.setImageResource(R.mipmap.contornoestrella);
        holder.calificacion5.setImageResource(R.mipmap.contornoestrella);
        // Exactly one of these five branches can match a given rating. For example, a rating of 3
        // fills calificacion1 to calificacion3 over the empty outlines set above.
        if(data[position].getInt("rating") == 1) {

            holder.calificacion1.setImageResource(R.mipmap.estrella);
        }

        if(data[position].getInt("rating") == 2) {

            holder.calificacion1.setImageResource(R.mipmap.estrella);
            holder.calificacion2.setImageResource(R.mipmap.estrella);
        }

        if(data[position].getInt("rating") == 3) {

            holder.calificacion1.setImageResource(R.mipmap.estrella);
            holder.calificacion2.setImageResource(R.mipmap.estrella);
            holder.calificacion3.setImageResource(R.mipmap.estrella);
        }

        if(data[position].getInt("rating") == 4) {

            holder.calificacion1.setImageResource(R.mipmap.estrella);
            holder.calificacion2.setImageResource(R.mipmap.estrella);
            holder.calificacion3.setImageResource(R.mipmap.estrella);
            holder.calificacion4.setImageResource(R.mipmap.estrella);
        }

        if(data[position].getInt("rating") == 5) {

            holder.calificacion1.setImageResource(R.mipmap.estrella);
            holder.calificacion2.setImageResource(R.mipmap.estrella);
            holder.calificacion3.setImageResource(R.mipmap.estrella);
            holder.calificacion4.setImageResource(R.mipmap.estrella);
            holder.calificacion5.setImageResource(R.mipmap.estrella);
        }

        return row;
    }

    /**
     * Per-row cache of child views. It is static, so it holds no reference to the adapter.
     */
    static class Holder {

        TextView nombreTxt;
        TextView tiempoTxt;
        TextView comentarioTxt;
        ImageView calificacion1, calificacion2, calificacion3, calificacion4, calificacion5;
        CircleImageView fotoPerfilResena;
    }
}

/*
 * Lists the user's cars as rows of brand, model and color, each with an edit icon that opens
 * EditarAutoActivity for that car. The car's fields and objectId travel as intent extras, so the
 * editing screen receives both the current values and the id of the object to change.
 */
package com.norrotia.carpool.Adaptadores;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrotia.carpool.Perfil.EditarAutoActivity;
import com.norrotia.carpool.R;
import com.parse.ParseObject;

public class AutoAdapter extends ArrayAdapter<ParseObject> {

    private final Activity context;
    private ParseObject[] data;
    int layoutResourceId;

    public AutoAdapter(Activity context, int resource, ParseObject[] data) {
        super(context, resource, data);
        this.context = context;
        this.data = data;
        this.layoutResourceId = resource;
    }

    /**
     * The edit listener reads position when tapped. It is reassigned on every call, so a recycled
     * row opens the car it now shows.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        Holder holder = null;


        if(row == null)
        {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new Holder();
            holder.nombre = (TextView) row.findViewById(R.id.nombreAuto);
            holder.editar = (ImageView) row.findViewById(R.id.editarImg);

            row.setTag(holder);
        }
        else
        {
            holder = (Holder)row.getTag();
        }

        holder.nombre.setText(data[position].getString("marca")+" "+data[position].getString("modelo")+" "+data[position].getString("color"));
        holder.editar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("Mensaje","auto "+data[position].getString("marca"));
                Intent i1 = new Intent(view.getContext(), EditarAutoActivity.class);

                i1.putExtra("modelo", data[position].getString("modelo"));
                i1.putExtra("placa", data[position].getString("placa"));
                i1.putExtra("color", data[position].getString("color"));
                i1.putExtra("marca", data[position].getString("marca"));
                // objectId identifies which car the edit screen works on. The other extras carry
                // its current values.
                i1.putExtra("objectId", data[position].getObjectId());
                view.getContext().startActivity(i1);
            }
        });

        return row;
    }

    /**
     * Cached child views of one row, kept in the row's tag for reuse.
     */
    static class Holder
    {
        TextView nombre;
        ImageView editar;
    }
}

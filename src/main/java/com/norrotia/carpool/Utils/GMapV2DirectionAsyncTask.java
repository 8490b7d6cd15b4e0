/*
 * Downloads a directions document for two points off the main thread and hands the parsed DOM to a
 * Handler. doInBackground builds the request from the static directionsUrl, which App sets at
 * startup, and uses the fields given to the constructor. onPostExecute runs on the handler side
 * and posts the Document as msg.obj only when fetching and parsing succeeded.
 */
package com.norrotia.carpool.Utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.maps.model.LatLng;

import org.w3c.dom.Document;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Fetches the directions document between two points in the background and sends it to the
 * handler as msg.obj. When the request or the parsing fails, nothing is sent.
 */
public class GMapV2DirectionAsyncTask extends AsyncTask<Void, Void, Document> {

    /**
     * Address of the directions service. App sets it at start from R.string.directions_url.
     */
    public static String directionsUrl;

    private final Handler handler;
    private final LatLng source;
    private final LatLng destination;
    private final String mode;

    public GMapV2DirectionAsyncTask(Handler handler, LatLng source, LatLng destination, String mode) {
        this.handler = handler;
        this.source = source;
        this.destination = destination;
        this.mode = mode;
    }

    @Override
    protected Document doInBackground(Void... params) {
        // An example: source (19.5, -99.25) and destination (19.53, -99.25) with mode "driving"
        // add
        // "?origin=19.500000,-99.250000&destination=19.530000,-99.250000&sensor=false&units=metric&mode=driving"
        // to the base address.
        String url = directionsUrl
                + "?origin=" + coordenadas(source)
                + "&destination=" + coordenadas(destination)
                + "&sensor=false&units=metric&mode=" + mode;
        // Any exception, from the connection, HTTP errors surfaced by getInputStream, or XML
        // parsing, is caught and turned into null.
        try {
            HttpURLConnection conexion = (HttpURLConnection) new URL(url).openConnection();
            try {
                InputStream entrada = conexion.getInputStream();
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(entrada);
            } finally {
                // Runs whether parsing returns or throws, so the connection is released in both
                // cases.
                conexion.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Document doc) {
        // A null result sends no message, so the handler never hears about a failure and must not
        // wait for one.
        if (doc != null) {
            Message msg = handler.obtainMessage();
            msg.obj = doc;
            handler.sendMessage(msg);
        }
    }

    private String coordenadas(LatLng punto) {
        // Locale.US keeps the decimal point as '.', even on a Spanish device where the default
        // would give "19,500000" and break the query string.
        return String.format(Locale.US, "%.6f,%.6f", punto.latitude, punto.longitude);
    }
}

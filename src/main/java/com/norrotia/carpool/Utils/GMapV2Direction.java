package com.norrotia.carpool.Utils;

import com.google.android.gms.maps.model.LatLng;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;

/**
 * Reads a directions document (DirectionsResponse/route/leg/step, each step with its
 * start_location, end_location, duration and distance), as GMapV2DirectionAsyncTask fetches it.
 */
public class GMapV2Direction {

    /**
     * The points of the first route: the first step's start, then every step's end, in order.
     * A document without steps gives an empty list.
     */
    public ArrayList<LatLng> getDirection(Document doc) {
        ArrayList<LatLng> puntos = new ArrayList<>();
        Element ruta = (Element) doc.getElementsByTagName("route").item(0);
        if (ruta == null) {
            return puntos;
        }
        NodeList pasos = ruta.getElementsByTagName("step");
        for (int i = 0; i < pasos.getLength(); i++) {
            Element paso = (Element) pasos.item(i);
            if (i == 0) {
                puntos.add(punto(hijo(paso, "start_location")));
            }
            puntos.add(punto(hijo(paso, "end_location")));
        }
        return puntos;
    }

    /**
     * The text of the last leg's own duration, for example "25 mins".
     */
    public String getDurationText(Document doc) {
        NodeList tramos = doc.getElementsByTagName("leg");
        Element tramo = (Element) tramos.item(tramos.getLength() - 1);
        return hijo(hijo(tramo, "duration"), "text").getTextContent();
    }

    private LatLng punto(Element ubicacion) {
        return new LatLng(Double.parseDouble(hijo(ubicacion, "lat").getTextContent().trim()),
                Double.parseDouble(hijo(ubicacion, "lng").getTextContent().trim()));
    }

    /**
     * The first child element with the given name, or null.
     */
    private Element hijo(Element padre, String nombre) {
        for (Node nodo = padre.getFirstChild(); nodo != null; nodo = nodo.getNextSibling()) {
            if (nodo.getNodeType() == Node.ELEMENT_NODE && nombre.equals(nodo.getNodeName())) {
                return (Element) nodo;
            }
        }
        return null;
    }
}

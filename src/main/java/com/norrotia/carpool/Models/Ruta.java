package com.norrotia.carpool.Models;

/**
 * A row of the local rutas table (SQLiteHelper): its id, the route's Parse objectId and activa.
 */
public class Ruta {

    private int id;
    private String objectId;
    private String activa;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getActiva() {
        return activa;
    }

    public void setActiva(String activa) {
        this.activa = activa;
    }
}

/*
 * Checks SQLiteHelper's route table on Robolectric's application context. Two routes are inserted,
 * then read back by Parse objectId and by local id, updated and deleted. Each step is checked
 * against the other lookups, so a change that touches the wrong row fails.
 */
package com.norrotia.carpool.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.norrotia.carpool.Models.Ruta;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SQLiteHelperTest {

    /**
     * Sets only objectId and activa, the two fields the assertions read.
     */
    private static Ruta ruta(String objectId, String activa) {
        Ruta ruta = new Ruta();
        ruta.setObjectId(objectId);
        ruta.setActiva(activa);
        return ruta;
    }

    @Test
    public void creaLeeListaBuscaActualizaYBorraRutas() {
        SQLiteHelper db = new SQLiteHelper(RuntimeEnvironment.getApplication());
        db.createRuta(ruta("rutaA", "true"));
        db.createRuta(ruta("rutaB", "true"));

        assertEquals(2, db.getAllRutas().size());
        // getRuta finds a row by objectId, and the getId it fills is the key readRuta takes.
        Ruta b = db.getRuta("rutaB");
        assertEquals("rutaB", db.readRuta(b.getId()).getObjectId());
        assertNull(db.getRuta("otra"));

        assertEquals(1, db.updateRuta(b, "false"));
        assertEquals("false", db.getRuta("rutaB").getActiva());
        assertEquals("true", db.getRuta("rutaA").getActiva());

        db.deleteRuta(b);
        assertNull(db.getRuta("rutaB"));
        assertNull(db.readRuta(b.getId()));
        assertEquals(1, db.getAllRutas().size());
    }
}

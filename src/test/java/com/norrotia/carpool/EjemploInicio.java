/*
 * Starts the app the way the launcher does, by asking the package manager for the app's launch
 * intent and building the activity it names. It then prints the screen's visible text top-down.
 */
package com.norrotia.carpool;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start example (README): the real App starts and the launcher's activity opens as the
 * launcher would; prints what the screen shows. Not one of the tests (surefire skips this name).
 */
@RunWith(RobolectricTestRunner.class)
public class EjemploInicio {

    @Test
    public void abrirLaApp() {
        // The launch intent comes from the manifest through the package manager, so this follows
        // whichever activity is declared as the launcher.
        Intent lanzador = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The activity class is looked up from the intent's component name, because buildActivity
        // needs a Class and not a name.
        Activity pantalla = Robolectric.buildActivity(lanzadorClase(lanzador), lanzador).setup().get();
        System.out.println("== " + pantalla.getClass().getSimpleName() + " ==");
        imprimir(pantalla.getWindow().getDecorView());
    }

    /**
     * The cast is unchecked because Class.forName only yields Class<?>; a missing class fails the
     * run as an AssertionError.
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> lanzadorClase(Intent lanzador) {
        try {
            return (Class<? extends Activity>) Class.forName(lanzador.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Walks the view tree depth-first, skipping any view that is not VISIBLE together with all of
     * its children. A TextView prints its text, or its hint in brackets when the text is empty; a
     * line of "[null]" means there is neither, and it is not printed.
     */
    private static void imprimir(View vista) {
        if (vista.getVisibility() != View.VISIBLE) return;
        if (vista instanceof TextView) {
            TextView texto = (TextView) vista;
            String linea = texto.getText().length() > 0 ? texto.getText().toString() : "[" + texto.getHint() + "]";
            if (!linea.equals("[null]")) System.out.println(linea);
        }
        if (vista instanceof ViewGroup) {
            // Buttons and edit fields are TextViews too, so labels and hints of input fields
            // appear among the printed lines.
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) imprimir(((ViewGroup) vista).getChildAt(i));
        }
    }
}

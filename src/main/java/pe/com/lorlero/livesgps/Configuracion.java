/*
 * Holds static JDBC settings and opens connections from them. The fields are public and mutable,
 * so a change to Driver or URL applies to every later conexionDB call.
 */
package pe.com.lorlero.livesgps;

import android.content.Context;
import android.os.StrictMode;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.DriverManager;

public class Configuracion {

    //Nombre con el que se registran las marcaciones
    public static String Nombre = "TRABAJADOR";

    public static String Driver = "net.sourceforge.jtds.jdbc.Driver";
    public static String URL = "jdbc:jtds:sqlserver://localhost:1433/livesgps";
    public static String Usuario = "sa";
    public static String Clave = "";

    public static Connection conexionDB(Context context) {
        try {
            //GPS_V5 la abre en el hilo principal
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
            // Loading the class by name lets the driver register itself with DriverManager before
            // getConnection looks for a driver that accepts URL.
            Class.forName(Driver);
            return DriverManager.getConnection(URL, Usuario, Clave);
        } catch (Exception e) {
            // Any failure is shown as a short toast and gives null, so callers get no exception to
            // catch.
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            return null;
        }
    }
}

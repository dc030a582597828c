/*
 * Runs the app under Robolectric against a fresh in-memory H2 database reached through the
 * sqlserver.Servidor driver. Before each test, telefono seeds two control points, fake phone ids
 * and a sticky battery broadcast, then opens the map through PERMISOS. The tests then check
 * toasts, started and stopped services, map shapes and marcacion rows. The helpers abrir,
 * encender, fix and toasts stand for opening the map, switching the service on, injecting one GPS
 * fix and reading the shown toasts. Inicio replays coordinates from the file named by the ruta
 * system property and prints what the map shows after each one.
 */
package pe.com.lorlero.livesgps;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.*;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.*;
import java.sql.ResultSet;
import java.util.*;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LivesgpsTest {
    Application app = getApplication();
    GPS_V5 gps;

    /** The start (README): Robolectric is the phone, and this the host and the user. */
    @RunWith(RobolectricTestRunner.class)
    public static class Inicio {
        @Test
        public void iniciar() throws Exception {
            // Naming the Servidor class makes conexionDB's Class.forName run its static block,
            // which registers the driver. The URL is an H2 file database under the working
            // directory, so its rows persist between runs.
            Configuracion.Driver = sqlserver.Servidor.class.getName();
            Configuracion.URL = sqlserver.Servidor.URL + "./livesgps";
            // No EXTRA_SCALE is given, so the service's default scale of 100 applies and level 100
            // reads as 100%.
            getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 100));
            GPS_V5 gps = abrir(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, INTERNET, READ_PHONE_STATE, ACCESS_NETWORK_STATE);
            encender(gps);
            System.out.println(gps.pointCount + " puntos de control, toasts " + toasts());
            for (String linea : Files.readAllLines(Paths.get(System.getProperty("ruta")))) {
                // Counts the toasts already shown, so only those raised by this fix are printed.
                int mostrados = toasts().size();
                String[] lat_lon = linea.split(",");
                fix(Double.parseDouble(lat_lon[0]), Double.parseDouble(lat_lon[1]));
                List<String> textos = toasts();
                System.out.println("GPS " + linea + ": marcador " + gps.marker.getPosition().latitude + "," + gps.marker.getPosition().longitude
                        + ", bateria " + gps.bar2.getProgress() + "%, toasts " + textos.subList(mostrados, textos.size()));
            }
        }
    }

    /**
     * Grants the permissions and runs PERMISOS, which starts GPS_V5 when they are granted. That
     * started intent builds the map activity, which is returned after setup.
     */
    static GPS_V5 abrir(String... permisos) {
        shadowOf(getApplication()).grantPermissions(permisos);
        Robolectric.buildActivity(PERMISOS.class).setup();
        return Robolectric.buildActivity(GPS_V5.class, shadowOf(getApplication()).getNextStartedActivity()).setup().get();
    }

    /**
     * Checking the switch makes the map call startService. Robolectric does not run services by
     * itself, so the queued intent builds the service, then it is created and started with flags 0
     * and startId 1.
     */
    static ServiceController<GPS_SERVICE> encender(GPS_V5 gps) {
        gps.sw.setChecked(true);
        return Robolectric.buildService(GPS_SERVICE.class, shadowOf(getApplication()).getNextStartedService()).create().startCommand(0, 1);
    }

    /**
     * simulateLocation hands the fix to the registered listeners. Idling the main looper then
     * delivers the service's broadcast to the map before this returns.
     */
    static void fix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        shadowOf(getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Lists the toast texts in display order, read from the shadow's private text field.
     */
    static List<String> toasts() {
        List<String> textos = new ArrayList<>();
        for (Toast toast : shadowOf(getApplication()).getShownToasts()) {
            textos.add(ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        return textos;
    }

    /**
     * The nanoTime name gives each test its own in-memory database. DB_CLOSE_DELAY=-1 keeps it
     * alive after a connection closes, so later conexionDB calls still see the seeded rows.
     * Servidor creates the tables on connect.
     */
    @Before
    public void telefono() throws Exception {
        Configuracion.Driver = sqlserver.Servidor.class.getName();
        Configuracion.URL = sqlserver.Servidor.URL + "mem:" + System.nanoTime() + ";DB_CLOSE_DELAY=-1";
        Configuracion.conexionDB(app).createStatement().execute(
                "INSERT INTO punto_control VALUES (-12.0464, -77.0428, 'Plaza Mayor'), (-12.1219, -77.0297, 'Parque Kennedy')");
        ShadowTelephonyManager telefono = shadowOf(app.getSystemService(TelephonyManager.class));
        telefono.setDeviceId("3569");
        telefono.setLine1Number("9876");
        // These give the 57 and 2 that the tests expect as battery and plug state.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_PLUGGED, 2));
        gps = abrir(ACCESS_FINE_LOCATION, READ_PHONE_STATE);
    }

    /**
     * Setup's abrir already consumed its started activity, so the next one checked comes from this
     * PERMISOS. Once fine location is denied, PERMISOS requests four permissions and, within 10
     * seconds of looper time, finishes and restarts with its own intent.
     */
    @Test
    public void permisosAbrenElMapaOSePidenYSeReabre() {
        Robolectric.buildActivity(PERMISOS.class).setup();
        assertEquals(GPS_V5.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        PERMISOS permisos = Robolectric.buildActivity(PERMISOS.class).setup().get();
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION, INTERNET, READ_PHONE_STATE, ACCESS_NETWORK_STATE},
                shadowOf(permisos).getLastRequestedPermission().requestedPermissions);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(permisos.isFinishing());
        assertTrue(permisos.getIntent().filterEquals(shadowOf(app).getNextStartedActivity()));
    }

    /**
     * The second map, opened without phone-state permission, adds the permission toast and then
     * its own GPS DESACTIVADO after the one from setup.
     */
    @Test
    public void mapaAbreVerticalEncendidoYSinPermisoDeTelefonoLoDice() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, gps.getRequestedOrientation());
        assertNotEquals(0, gps.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        shadowOf(app).denyPermissions(READ_PHONE_STATE);
        Robolectric.buildActivity(GPS_V5.class).setup();
        assertEquals(List.of("GPS DESACTIVADO", "No tienes los permisos, favor de reiniciar la aplicacion", "GPS DESACTIVADO"), toasts());
    }

    @Test
    public void puntosDeControlSonCirculosDe90mYElErrorDeLaBaseSeMuestra() {
        // A lat broadcast with no extras must not break the map; afterwards both seeded points are
        // drawn as 90 m circles.
        app.sendBroadcast(new Intent("pe.com.lorlero.livesgps.intent.action.lat"));
        ShadowLooper.idleMainLooper();
        assertEquals(2, gps.pointCount);
        assertEquals(-77.0297, gps.circle[1].getCenter().longitude, 0);
        assertEquals(90, gps.circle[1].getRadius(), 0);
        assertEquals("Parque Kennedy", gps.nomEmpresa[1]);
        // Port 1 refuses the connection, so puntoControl's database error reaches the screen as a
        // toast.
        Configuracion.Driver = "net.sourceforge.jtds.jdbc.Driver";
        Configuracion.URL = "jdbc:jtds:sqlserver://localhost:1/livesgps";
        gps.puntoControl();
        assertTrue(ShadowToast.showedToast("Network error IOException: Connection refused"));
    }

    /**
     * The map opens with the switch off and stops the service, so the first stopped service comes
     * from setup.
     */
    @Test
    public void switchIniciaYDetieneElServicio() {
        assertEquals(GPS_SERVICE.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        gps.sw.setChecked(true);
        assertEquals(GPS_SERVICE.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(View.VISIBLE, gps.bar.getVisibility());
        gps.sw.setChecked(false);
        assertEquals(GPS_SERVICE.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(List.of("GPS DESACTIVADO", "GPS ACTIVADO", "GPS DESACTIVADO"), toasts());
    }

    @Test
    public void servicioLlevaCadaFixAlMapaHastaQueSeDestruye() {
        ServiceController<GPS_SERVICE> servicio = encender(gps);
        Address direccion = new Address(Locale.ROOT);
        direccion.setAddressLine(0, "Jr. Union 300");
        // Sets what the Geocoder built in onCreate returns, so the fix carries this address.
        shadowOf(servicio.get().geocoder).setFromLocation(List.of(direccion));
        fix(-12.05, -77.03);
        assertEquals(-77.03, gps.marker.getPosition().longitude, 0);
        assertEquals(View.INVISIBLE, gps.bar.getVisibility());
        assertEquals(57, gps.bar2.getProgress());
        assertEquals("Jr. Union 300 2 3569 9876", gps.direc_ + " " + gps.Battery_Estado + " " + gps.imei + " " + gps.numero);
        servicio.destroy();
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getRequestLocationUpdateListeners().isEmpty());
    }

    /**
     * The second fix lies 0.0001° away, about 11 m, still inside the 90 m circle, so no second row
     * is added. Leaving to -12.06,-77.06 and coming back marks again.
     */
    @Test
    public void marcaUnaVezCadaEntradaAUnPunto() throws Exception {
        encender(gps);
        fix(-12.0464, -77.0428);
        fix(-12.0465, -77.0429);
        assertEquals(List.of("GPS DESACTIVADO", "GPS ACTIVADO", "Se marco con exito en la empresa Plaza Mayor"), toasts());
        String fila = "-12.0464 -77.0428 Plaza Mayor --   3569 TRABAJADOR D 9876 57 2 ";
        assertEquals(List.of(fila), marcaciones());
        fix(-12.06, -77.06);
        fix(-12.0464, -77.0428);
        assertEquals(List.of(fila, fila), marcaciones());
    }

    /**
     * Joins the nine marcacion columns of each row, each value followed by a space, so a null
     * column shows as "null".
     */
    List<String> marcaciones() throws Exception {
        ResultSet rs = Configuracion.conexionDB(app).createStatement().executeQuery("SELECT * FROM marcacion");
        List<String> filas = new ArrayList<>();
        while (rs.next()) {
            String fila = "";
            for (int i = 1; i <= 9; i++) fila += rs.getString(i) + " ";
            filas.add(fila);
        }
        return filas;
    }

    /**
     * Makes requestLocationUpdates throw as it would without location permission, driving
     * onStartCommand into its catch.
     */
    @Implements(LocationManager.class)
    public static class SinPermiso extends ShadowLocationManager {
        @Implementation
        protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
            throw new SecurityException("sin permiso de ubicacion");
        }
    }

    @Test
    @Config(shadows = SinPermiso.class)
    public void servicioSinPermisoAvisaYSeDetiene() {
        // Drops the stop sent by setup's map, so the next check sees only the stop caused by the
        // failure.
        shadowOf(app).getNextStoppedService(); // sent by the map on opening
        encender(gps);
        // Delivers the service's funci broadcast, which the map shows as a toast before stopping
        // the service.
        ShadowLooper.idleMainLooper();
        assertEquals("sin permiso de ubicacion", ShadowToast.getTextOfLatestToast());
        assertEquals(GPS_SERVICE.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}

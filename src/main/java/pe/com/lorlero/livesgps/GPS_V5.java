/*
 * Shows the device's live position on a Google map, draws control-point circles loaded from a
 * database, and records a visit in the database when a new fix falls inside one of them. onCreate
 * starts or stops GPS_SERVICE from the switch and registers two receivers. The inner gps_service
 * receiver copies position, address, battery and device fields into shared fields, then
 * actualizar_marcador redraws the marker and calls comprobar_punto_control. The stopService string
 * ("s" or "isfalse") decides whether a broadcast moves the marker or reloads the circles, and
 * puntoControl needs mMap, so it first runs from onMapReady.
 */
package pe.com.lorlero.livesgps;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class GPS_V5 extends FragmentActivity implements OnMapReadyCallback {

    public double Lat_;
    public double long_;
    private BroadcastReceiver broadcastReceiver;
    private GoogleMap mMap;
    String Nombre;
    String stopService;
    Intent intent;
    Switch sw;
    ProgressBar bar,bar2;
    Bundle bundle;
    String imei;
    MarkerOptions markerOptions;
    Marker marker;
    String direc_;
    String numero;
    int Battery = 0;
    String Battery_Estado ="0";

    /**
     * On the "funci" action, shows the text carried in the mensaje_sql extra as a toast and stops
     * GPS_SERVICE.
     */
    BroadcastReceiver Functions_gps = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equals("pe.com.lorlero.livesgps.intent.action.funci")){
                String mensaje = intent.getStringExtra("mensaje_sql");
                Toast.makeText(getApplicationContext(),mensaje,Toast.LENGTH_SHORT).show();
                stopService(new Intent(GPS_V5.this,GPS_SERVICE.class));
            }
        }
    };

    /**
     * Parallel arrays share the index 0..pointCount-1: the drawn circle, its place name, and 'T'
     * when the point is armed or 'F' once a visit has been recorded. Capacity is 200 points.
     */
    Circle[] circle = new Circle[200];
    String[] nomEmpresa = new String[200];
    char[] isActive = new char[200];
    int pointCount = 0;
    /**
     * Filled by Location.distanceBetween; only index 0, the distance in metres, is read.
     */
    float[] disResultado = new float[2];
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        //for orientation mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //Screen ON
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //REGISTER view
        setContentView(R.layout.activity_gps__v5);

        Permisos();
        Nombre = Configuracion.Nombre;

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

       sw=findViewById(R.id.switch1);
       bar=findViewById(R.id.progressBar3);
       bar2=findViewById(R.id.progressBar5);
       // At this point marker and mMap have not been assigned yet, so in the off branch the calls
       // inside try throw and the exception is ignored.
       if(sw.isChecked()==true){
            Toast.makeText(getApplicationContext(), "GPS ACTIVADO", Toast.LENGTH_SHORT).show();
            startService(new Intent(GPS_V5.this,GPS_SERVICE.class));
            stopService = "s";
            bar.setVisibility(View.VISIBLE);
        }else{
           stopService(new Intent(GPS_V5.this,GPS_SERVICE.class));
           stopService = "isfalse";
           LatLng coordenadas = new LatLng(0, 0);
           try{
               marker.setPosition(coordenadas);
               mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coordenadas,10));
               marker.remove();
           }catch (Exception e){}
           Toast.makeText(getApplicationContext(), "GPS DESACTIVADO", Toast.LENGTH_SHORT).show();
        }
        // Each toggle repeats the startup branches. Switching off moves the camera to (0,0) at
        // zoom 10 and removes the marker, and the catch covers the case where no marker or map
        // exists yet.
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b==true){
                    Toast.makeText(getApplicationContext(), "GPS ACTIVADO", Toast.LENGTH_SHORT).show();
                    Intent intent=new Intent(GPS_V5.this,GPS_SERVICE.class);
                    startService(intent);
                    stopService = "s";
                    bar.setVisibility(View.VISIBLE);
                }else{
                    stopService(new Intent(GPS_V5.this,GPS_SERVICE.class));
                    stopService = "isfalse";
                    LatLng coordenadas = new LatLng(0, 0);
                    try{
                        marker.setPosition(coordenadas);
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coordenadas,10));
                        marker.remove();
                    }catch (Exception e){}
                    Toast.makeText(getApplicationContext(), "GPS DESACTIVADO", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // gps_service listens for the "lat" action and Functions_gps for "funci". Both receivers
        // are unregistered in onDestroy, so every registration here must keep its matching
        // unregister there.
        IntentFilter intentFilter= new IntentFilter();
        intentFilter.addAction("pe.com.lorlero.livesgps.intent.action.lat");
        broadcastReceiver = new gps_service();
        registerReceiver(broadcastReceiver,intentFilter);

        IntentFilter filter = new IntentFilter("pe.com.lorlero.livesgps.intent.action.funci");
        registerReceiver(Functions_gps, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
        unregisterReceiver(Functions_gps);
    }

    /**
     * On API 23 and higher, returns early with a toast if READ_PHONE_STATE is not granted.
     * Otherwise it opens the location settings screen when the GPS provider is off. It then
     * requests fine location only if neither fine nor coarse location is held, and shows a toast
     * asking for a restart.
     */
    public void Permisos(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "No tienes los permisos, favor de reiniciar la aplicacion", Toast.LENGTH_LONG).show();
                    return;
               }
            if(!((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER))
            {
                 Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                 startActivity(gpsOptionsIntent);
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
                Toast.makeText(this, "No tienes los permisos, favor de reiniciar la aplicacion", Toast.LENGTH_LONG).show();
                return;
            }
        }
    }

    /**
     * Keeps the map for later marker and circle calls, then loads the control points, which cannot
     * be drawn before this callback.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        puntoControl();

    }

    /**
     * The posted Runnable replaces the marker with a new one at Lat_/long_ and centres the camera
     * at zoom 18, then checks the control points. If the map is not ready, it stops after removing
     * the old marker. The catch covers the first call, when no marker exists yet.
     */
    public void actualizar_marcador(){

        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {

                if(stopService == ""){sw.setChecked(true);}

                // The progress bar stays visible from switch-on until the first position is drawn.
                bar.setVisibility(View.INVISIBLE);

                try {
                    marker.remove();
                }catch (Exception e)
                {}
                if(mMap == null){return;}
                markerOptions=new MarkerOptions().position(new LatLng(Lat_,long_)).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_1_gps));
                marker = mMap.addMarker(markerOptions);
                marker.setPosition(new LatLng(Lat_, long_));
                mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(Lat_, long_)));
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Lat_, long_), 18));
                comprobar_punto_control();
            }
        });
    }

    /**
     * Each call clears the circles drawn by the previous call and resets pointCount before adding
     * one 90 m blue circle per result row. The centre comes from the lat_ and lot_ columns and the
     * name from nombre_lugar, and every point starts armed ('T'). Any failure, including a map
     * that is not ready, is shown as a toast.
     */
    public void puntoControl(){
        try{
            Statement  statement = Configuracion.conexionDB(GPS_V5.this).createStatement();
            ResultSet rs = statement.executeQuery("[RQS_GENERAR_PUNTO_CONTROL]");
            for(int i=0;i < pointCount ;i++){circle[i].remove();}
            pointCount = 0;
            while (rs.next()){
                    circle[pointCount] = mMap.addCircle(new CircleOptions()
                            .center(new LatLng(rs.getDouble("lat_"),rs.getDouble("lot_")))
                            .radius(90) // Radio en metros
                            .strokeColor(Color.BLUE));

                    nomEmpresa[pointCount] = rs.getString("nombre_lugar");
                    isActive[pointCount] = 'T';
                    pointCount++;
            }
            statement.close();
        }catch(Exception e){
            Toast.makeText(getApplicationContext(), e.getMessage().toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends nine parameters to the database: the current position, the place name joined to the
     * address with " -- ", imei, the user name, the mark type, the number, and the battery level
     * and state. It does nothing when no connection is returned.
     */
    private void r_mar(char marcacion,String nombre_punto){
        Connection con = Configuracion.conexionDB(GPS_V5.this);
        if (con == null) {}else {
                try{
                    String sql = "[RQS_CRE_Location] ?,?,?,?,?,?,?,?,?";
                    PreparedStatement statement = Configuracion.conexionDB(GPS_V5.this).prepareStatement(sql);
                    statement.setDouble(1, Lat_);
                    statement.setDouble(2, long_);
                    statement.setString(3, nombre_punto+" -- "+direc_+" ");
                    statement.setString(4, String.valueOf(imei));
                    statement.setString(5, String.valueOf(Configuracion.Nombre));
                    statement.setString(6, String.valueOf(marcacion));
                    statement.setString(7, String.valueOf(numero));
                    statement.setString(8, String.valueOf(Battery));
                    statement.setString(9, String.valueOf(Battery_Estado));
                    statement.execute();
                    statement.close();
                }catch(Exception e){
                     Toast.makeText(getApplicationContext(), e.getMessage().toString(), Toast.LENGTH_SHORT).show();
                }
        }
    }

    /**
     * For a radius of 90 m: a fix 120 m away re-arms the point to 'T'. The next fix at 50 m finds
     * it armed, sets 'F', shows a toast and records a 'D' mark. Later fixes at 40 m record nothing
     * until a fix outside 90 m arms the point again.
     */
    public void comprobar_punto_control(){

        for(int i=0;i < pointCount ;i++) {
                Location.distanceBetween(
                        Lat_,
                        long_,
                        circle[i].getCenter().latitude,
                        circle[i].getCenter().longitude,
                        disResultado);
                //comprobar distancia
                if (disResultado[0] > circle[i].getRadius()) {
                    isActive[i] = 'T';
                } else {
                    if(isActive[i] == 'T'){
                        isActive[i] = 'F';
                        Toast.makeText(this, "Se marco con exito en la empresa "+nomEmpresa[i] , Toast.LENGTH_SHORT).show();
                        r_mar('D',nomEmpresa[i]);
                    }
                }
        }
    }

    /**
     * On the "lat" action, either reloads the circles when the service is off or copies the
     * broadcast extras into the shared fields, with 0.0 and 0 as defaults and the battery level
     * shown in bar2. The marker redraw is checked after the action test, so it runs whenever
     * stopService is "s".
     */
    public class gps_service extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("pe.com.lorlero.livesgps.intent.action.lat")){

                    try {
                        if(stopService == "isfalse"){
                            puntoControl();
                        }else{
                            Lat_ = intent.getDoubleExtra("lat_c", 0.0);
                            long_ = intent.getDoubleExtra("log_c", 0.0);
                            direc_ = intent.getStringExtra("direccion");
                            Battery = intent.getIntExtra("Battery",0);
                            Battery_Estado = intent.getStringExtra("Battery_Estado");
                            imei = intent.getStringExtra("imei");
                            numero = intent.getStringExtra("numero");
                            bar2.setProgress(Battery);
                        }
                    }catch (Exception e){
                        Toast.makeText(GPS_V5.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
            }
            try{
                if (stopService == "s") {
                    actualizar_marcador();
                }
            }catch(Exception e){
                Toast.makeText(getApplicationContext(),e.getMessage(),Toast.LENGTH_SHORT).show();
            }
        }
    }
}

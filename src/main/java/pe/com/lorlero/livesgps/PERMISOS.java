/*
 * Acts as a gate before the map screen: it stays here while neither location permission is granted
 * and opens GPS_V5 once one of them is.
 */
package pe.com.lorlero.livesgps;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

public class PERMISOS extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permisos);
        load_permises();
    }

    /**
     * If neither fine nor coarse location is held, requests four permissions and, 10 s later,
     * finishes and restarts itself with its own intent to check again.
     */
    public void load_permises(){
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.INTERNET,Manifest.permission.READ_PHONE_STATE,Manifest.permission.ACCESS_NETWORK_STATE}, 1000);

            // Restart this activity after a delay to re-check the permissions
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent i = getIntent();
                    finish();
                    startActivity(i);
                }
            }, 10000);
        }else{
            // This activity does not finish here, so it stays on the back stack under GPS_V5.
            startActivity(new Intent(this,GPS_V5.class));
        }
    }
}

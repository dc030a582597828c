// Stand-in for Google Maps.
package com.google.android.gms.maps;

public final class CameraUpdate {
}

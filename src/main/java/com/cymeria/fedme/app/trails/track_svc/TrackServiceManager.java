package com.cymeria.fedme.app.trails.track_svc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.cymeria.fedme.app.common.log.Milog;

/**
 * Starts, stops and binds TrackService and forwards its results to a single TrackServiceListener.
 */
public class TrackServiceManager {

    // Se bindeara el servicio
    protected TrackService service;
    protected boolean serviceBounded;
    protected TrackServiceResultReceiver resultReceiver;
    protected TrackServiceListener trackServiceListener;
    
    public interface TrackServiceListener{
        public abstract void onServiceAskToEnableGPS();
        public abstract void onServiceCheckDistanceToTrail(String idTrail,double latitudUsuario,double longitudUsuario,int distanceMetters);
    }

    
    public void setTrackServiceListener(TrackServiceListener _trackServiceListener) {
    	this.trackServiceListener = _trackServiceListener;
    }
    
    // hara bind del servicio y lo pondra en marcha indicandole el id del sendero a seguir
    public void followTrail(String idTrail,Context _ctx,TrackServiceListener _trackListener) {

        // A new receiver is created per call, and the service keeps only the latest one it
        // receives, so earlier receivers stop getting results.
        startNotifingListener();

        Intent intent = new Intent(_ctx, TrackService.class);
        intent.putExtra(TrackService.COMMAND, TrackService.COMMAND_FOLLOW_TRAIL);
        intent.putExtra(TrackService.RECEIVER, resultReceiver);
        intent.putExtra(TrackService.TRAIL,idTrail);

        setTrackServiceListener(_trackListener);
        
        // Se hace bind con el servicio para poder obtener la instancia propia del servicio
        _ctx.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        _ctx.startService(intent);       
    }

    
    // hara bind del servicio y lo pondra en marcha indicandole el id del sendero a dejar de seguir
    public void unFollowTrail(String idTrail,Context _ctx,TrackServiceListener _trackListener) {

        startNotifingListener();

        Intent intent = new Intent(_ctx, TrackService.class);
        intent.putExtra(TrackService.COMMAND, TrackService.COMMAND_UNFOLLOW_TRAIL);
        intent.putExtra(TrackService.RECEIVER, resultReceiver);
        // Sending TRAIL with unfollow makes the service rebuild its distance checker before
        // stopTracking clears idTrail.
        intent.putExtra(TrackService.TRAIL,idTrail);

        setTrackServiceListener(_trackListener);
        
        // Se hace bind con el servicio para poder obtener la instancia propia del servicio
        _ctx.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        _ctx.startService(intent);       
        // Nothing is followed any more: the binding is released, so the service can stop.
        _ctx.unbindService(serviceConnection);
    }

    
    // pide al servicio conocer si se esta siguiendo un determinado trail o activity
    public boolean isTrailBeingFollowing(String idTrail){
        boolean isFollowing = false;
        // Reads the service's field directly, so it returns false until onServiceConnected has
        // run.
        if (service != null && service.idTrail != null && service.idTrail.equals(idTrail)){
            isFollowing = true;
        }
        return isFollowing;        
    }

    // Service connection entre la activity y el service
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // se lanza cuando el servicio deja de estar disponible:                             
        // cuando la activity que lo vincula se destruye, cuando la activity mata al servicio, etc...
        public void onServiceDisconnected(ComponentName className) {
            // Called only when the service process dies unexpectedly, not on a normal unbind.
            serviceBounded = false;
            service = null;

        }

        // se lanza cuando ha podido conectar con el servicio
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            serviceBounded = true;
            TrackService.TrackServiceBinder mLocalBinder = (TrackService.TrackServiceBinder) serviceBinder;
            service = mLocalBinder.getServerInstance();

        }

    };

    /**
     * Inner (non-static) class, so instances hold a reference to this manager.
     */
    public class TrackServiceResultReceiver extends ResultReceiver{

        public TrackServiceResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         * Result codes sent by TrackService; DATA_KEY constants name the extras of
         * RESULT_KEY_CHECKED_DISTANCE.
         */
        public final static int RESULT_KEY_ENABLE_GPS = 40;
        public final static int RESULT_KEY_CHECKED_DISTANCE = 41;

        public final static String DATA_KEY_CURRENT_TRAIL = "data_key_current_trail";
        public final static String DATA_KEY_CURRENT_LAT = "data_key_current_lat";
        public final static String DATA_KEY_CURRENT_LON = "data_key_current_lon";
        public final static String DATA_KEY_CURRENT_DISTANCE = "data_key_current_distance";        

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
        }

    }

    
    // configura el sistema para poder recibir las notificaciones del servicio
    private void startNotifingListener(){

        // A null handler makes onReceiveResult run on an arbitrary binder thread, so the listener
        // is not called on the main thread.
        resultReceiver = new TrackServiceResultReceiver(null){

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);

                Milog.d("Ha llegado al resultReceiver un resultCode");

                if (resultCode == TrackServiceResultReceiver.RESULT_KEY_ENABLE_GPS){
                    // trackServiceListener is set after this receiver is created but before the
                    // intent is sent; a null listener passed by the caller would throw here.
                    trackServiceListener.onServiceAskToEnableGPS();               
                }
                else if (resultCode == TrackServiceResultReceiver.RESULT_KEY_CHECKED_DISTANCE){
                    String idTrail = resultData.getString(TrackServiceResultReceiver.DATA_KEY_CURRENT_TRAIL);
                    double userLat = resultData.getDouble(TrackServiceResultReceiver.DATA_KEY_CURRENT_LAT);
                    double userLon = resultData.getDouble(TrackServiceResultReceiver.DATA_KEY_CURRENT_LON);
                    int distMetters = resultData.getInt(TrackServiceResultReceiver.DATA_KEY_CURRENT_DISTANCE);

                    trackServiceListener.onServiceCheckDistanceToTrail(idTrail,userLat,userLon,distMetters);

                }

            }

        };
    }
    
}

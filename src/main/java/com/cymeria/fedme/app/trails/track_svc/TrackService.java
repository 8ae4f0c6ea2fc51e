package com.cymeria.fedme.app.trails.track_svc;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;

import com.cymeria.fedme.app.MainApp;
import com.cymeria.fedme.app.R;
import com.cymeria.fedme.app.common.log.Milog;
import com.cymeria.fedme.app.common.utils.Util;
import com.cymeria.fedme.app.trails.detail.TrailDetailActivity;
import com.cymeria.fedme.app.trails.track_svc.TrackServiceManager.TrackServiceResultReceiver;

/**
 * Foreground service that follows one trail at a time, measuring distance to it on each location
 * fix and warning when the user strays.
 */
public class TrackService extends Service implements LocationListener {
// location listener es quien permite calcular la localizacion

	public final static int COMMAND_FOLLOW_TRAIL = 16;
	public final static int COMMAND_UNFOLLOW_TRAIL = 17;

	/**
	 * Intent extras read by handleIntent; TrackServiceManager sends all three together.
	 */
	public static String COMMAND = "trackSVC.COMMAND";
	public static String TRAIL = "trackSVC.TRAIL";

	public static final String RECEIVER = "trackSVC.RECEIVER";
	ResultReceiver resultReceiver;

	protected LocationManager locationManager = null;
	protected LocationListener locationListener = null;
	protected Location lastLocation = null;

	TrackDistanceChecker trackDistanceChecker;

	// distancia minima en metros entre dos ubicaciones requeridas para
	// notificacion
	protected static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 6;
	// tiempo minimo entre actualizaciones de ubicacion (milisegundos)
	protected static final long MIN_TIME_BW_UPDATES = 1000 * 10;
	/**
	 * Separate from SERVICE_NOTIFICATION_ID so the away-from-trail warning can be cancelled
	 * without removing the foreground notification.
	 */
	protected static final int WARN_NOTIF_ID = 1607;

	// Tiempo total que lleva siguiendo un sendero
	protected long secondsTracking = 0L;

	protected boolean isGPSEnabled = false;
	protected boolean isNetworkEnabled = false;
	protected boolean canGetLocation = false;
	protected volatile boolean isRunning = false;
	protected IBinder svcBinder = new TrackServiceBinder();
	// handler que escuchara el temporizador
	protected Handler handlerTimer = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	// para poder notificar al usuario a traves del sistema de notificaciones
						// de android
	NotificationManager mNotificationManager;
	private static final int SERVICE_NOTIFICATION_ID = 1606;
	NotificationCompat.Builder mBuilder;
	String idTrail;

	protected Thread threadTimeCounter;

	@Override
	public IBinder onBind(Intent intent) {
		Milog.d("[Service] Vinculado el servicio al Binder");
		return svcBinder;
	}

	// metodo que sera llamado inicialmente cuando el servicio se lance
	@Override
	public void onCreate() {

		Milog.d("[Service] Construido el servicio");
		locationListener = this;
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		secondsTracking = 0L;
		app = (MainApp) getApplication();
		// se prepara el notificationBulder
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(this);

	}

	@Override
	public void onStart(Intent intent, int startId) {

		Milog.d("[Service] Lanzado comando dentro del servicio con id "
				+ startId);
		handleIntent(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Milog.d("[Service] Lanzado comando dentro del servicio con id "
				+ startId);
		handleIntent(intent);

		// START_STICKY lets the system restart the service with a null intent, which handleIntent
		// ignores, so no trail or checker is set after such a restart.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Milog.d("[Service] Servicio destruido...");
		// The counter thread ends with the service.
		isRunning = false;
		if (locationManager != null) {
			locationManager.removeUpdates(TrackService.this);
		}
		// Also removes the foreground notification and any pending warning.
		mNotificationManager.cancelAll();

	}

	private void handleIntent(Intent intent) {

		if (intent != null && intent.getExtras() != null) {

			Bundle b = intent.getExtras();

			// The trail is read before the command so startTracking and its notification see the
			// new id; each new trail replaces the checker and starts a fresh async lap load.
			if (intent.hasExtra(TRAIL)) {
				idTrail = b.getString(TRAIL);
				trackDistanceChecker = new TrackDistanceChecker(this.getApplication(),idTrail);
			}

			if (intent.hasExtra(RECEIVER)) {
				resultReceiver = (ResultReceiver) b.get(RECEIVER);
			}

			if (intent.hasExtra(COMMAND)) {
				// Unknown or missing command values fall through with no effect.
				switch (b.getInt(COMMAND, -1)) {
				case COMMAND_FOLLOW_TRAIL:
					startTracking();
					break;
				case COMMAND_UNFOLLOW_TRAIL:
					stopTracking();
					break;
				}

			}

		}
	}

	private void notifyReceiver(int resultKey, Bundle bundle) {

		if (resultReceiver != null) {
			resultReceiver.send(resultKey, bundle);
		}
	}

	protected void notifyEnableGPS() {
		notifyReceiver(TrackServiceResultReceiver.RESULT_KEY_ENABLE_GPS, null);
	}

	protected void notifyCheckedDistance(Location currentLocation,
			int distMetters) {
		Bundle b = new Bundle();
		b.putString(TrackServiceResultReceiver.DATA_KEY_CURRENT_TRAIL, idTrail);
		b.putDouble(TrackServiceResultReceiver.DATA_KEY_CURRENT_LAT,
				currentLocation.getLatitude());
		b.putDouble(TrackServiceResultReceiver.DATA_KEY_CURRENT_LON,
				currentLocation.getLongitude());
		b.putInt(TrackServiceResultReceiver.DATA_KEY_CURRENT_DISTANCE,
				distMetters);
		notifyReceiver(TrackServiceResultReceiver.RESULT_KEY_CHECKED_DISTANCE,
				b);
	}

	// /
	// Gestion del tracking
	//

	private void sendNotificationUserMoveAwayFromTrail(int notifID,
			int distanceMetters) {

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this);
		Intent notifyIntent = new Intent();
		PendingIntent pendIntentCreate = PendingIntent.getActivity(this, 0,
				notifyIntent, 0);
		builder.setContentIntent(pendIntentCreate);
		builder.setContentTitle(getString(R.string.routes_no_te_pierdas));
		builder.setSmallIcon(R.drawable.ic_stat_notify_notification);
		String distanceFormat = Util
				.getStringWithDistanceFormatted(distanceMetters);
		builder.setContentText(getString(R.string.routes_te_estas_alejando_del_sendero) + " (" + distanceFormat + ")");
		builder.setSound(RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		builder.setAutoCancel(true);
		mNotificationManager.notify(notifID, builder.build());

	}

	private void startTracking() {

		Intent notifyIntent = new Intent(this, TrailDetailActivity.class);
		notifyIntent.putExtra(TrailDetailActivity.PARAM_KEY_ID_LAP, idTrail);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		mBuilder.setContentIntent(pendingIntent);
		mBuilder.setContentTitle(getString(R.string.app_name));
		mBuilder.setSmallIcon(R.drawable.ic_stat_notify_track);
		mBuilder.setContentText(getString(R.string.routes_siguiendo_sendero));
		// Must run before location updates start so the service is promoted to foreground while
		// tracking.
		startForeground(SERVICE_NOTIFICATION_ID, mBuilder.build());

		buscarUbicacionGPS();
		// Set before countTime starts the thread, whose loop runs while it holds.
		isRunning = true;
		// The counter thread is created only once; after stopTracking the service stops, so a new
		// instance gets a new thread.
		countTime();

	}

	private void stopTracking() {

		isRunning = false;
		idTrail = null;
		mNotificationManager.cancelAll();
		// Must come before stopSelf so no more fixes reach onLocationChanged.
		locationManager.removeUpdates(TrackService.this);
		stopForeground(true);
		stopSelf();

	}

	// cuenta el tiempo que lleva en el sendero
	private void countTime() {

		if (threadTimeCounter == null) {
			threadTimeCounter = new Thread() {
				@Override
				public void run() {
					while (isRunning) {
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// Incremented from the counter thread without synchronisation;
						// handlerTimer ignores the messages it posts.
						secondsTracking++;
						handlerTimer.sendEmptyMessage(0);
					}
				}
			};

			threadTimeCounter.start();
		}

	}

	private void buscarUbicacionGPS() {
		try {

			isGPSEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			isNetworkEnabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			// The receiver is asked to enable GPS whenever GPS is off, even if network location is
			// on; updates are only requested from GPS.
			if (isGPSEnabled == false && isNetworkEnabled == false) {
				Milog.d("No esta habilitado el gps ni la red");
				notifyEnableGPS();
			} else if (isGPSEnabled == false) {
				Milog.d("No esta habilitado el gps");
				notifyEnableGPS();
			}
			
			else if (isNetworkEnabled == false){
				Milog.d("No esta habilitado el network");					
			}

			// variable de tipo boolean canGetLocation, para poder
			// comprobar desde el código, si
			// se obtuvo la localización.
			this.canGetLocation = true;

			// Si esta activado el GPS, realizaremos la localización.
			if (isGPSEnabled) {
				// Debemos indicar que hará la localización según el
				// proveedor.
				// llamamos al metodo requestLocationUpdates y le pasamos
				// cuatro parametros,
				// el primero de ellos nos permitirá indicar el proveedor,
				// este puede ser
				// el GPS o la red.
				// el segundo es el tiempo mínimo entre actualizaciones en
				// milisegundos,
				// el tercero indica la distancia mínima para recibir
				// actualizaciones de localización, en metros,
				// y el ultimo es la clase LocationListener.

				// NOTA: para que el GPS funcione debemos activarlo desde la
				// configuración del
				// dispositivo.

				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES,
						MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener);
				Milog.d("GPS Enabled");
			}
		} catch (Exception ex) {
			Milog.d("Excepcion en metodo buscarUbicacionGPS(): + "
					+ ex.toString());
		}

	}

	@Override
	public void onLocationChanged(final Location location) {

		// solamente recargar cuando llegue una ubicacion no vacia
		if (location != null && location.getLatitude() != 0
				&& location.getLongitude() != 0) {

			// trackDistanceChecker is only created when an intent carried TRAIL; a fix arriving
			// without one would throw here.
			trackDistanceChecker.obtainDistanceToPolylinesAsync(location.getLatitude(),location.getLongitude(),new TrackDistanceChecker.TrackDistanceCheckerListener() {
				
				@Override
				public void onMeasureDistanceToTrack(int distanceMetters) {

					// notificamos la distancia al receptor si hubiera.
					notifyCheckedDistance(location, distanceMetters);
	                // pillamos de las preferencias cuantos metros necesita para saltar la notificacion
	                // Nothing writes this setting, so it is 100 m unless set; -1 (lap not loaded
	                // yet) never warns.
	                int distWarn = app.preferences.getInt(app.SETTING_KEY_FOLLOW_ROUTE_MIN_DISTANCE_WARNING, 100);
	                if (distanceMetters >= distWarn){
	                    sendNotificationUserMoveAwayFromTrail(WARN_NOTIF_ID,distanceMetters);
	                }
	                else{
	                    // se retira la notificacion si estuviera existente en el nivel
	                    mNotificationManager.cancel(WARN_NOTIF_ID);
	                }

					
				}
			});
			
		}

	}

	@Override
	public void onProviderDisabled(String provider) {

		Milog.d("Deshabilitado " + provider);
		// Re-checks providers and re-requests GPS updates whenever any provider changes state.
		buscarUbicacionGPS();

	}

	@Override
	public void onProviderEnabled(String provider) {

		Milog.d("Habilitado " + provider);
		buscarUbicacionGPS();

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

		Milog.d("Cambiado estado de " + provider);

	}

	/**
	 * Local binder: only works for clients in the same process, which cast it to reach the service
	 * instance.
	 */
	public class TrackServiceBinder extends Binder {

		public TrackService getServerInstance() {
			return TrackService.this;
		}
	}

	MainApp app;

	
	
}

/*
 * Runs trail install and uninstall jobs one at a time from a FIFO queue, and reports each job
 * through a status-bar notification and through a ResultReceiver supplied by the caller. Jobs
 * arrive as Intent extras in onStartCommand. handleIntent stores the receiver and queues the job,
 * and processing starts only if the queue was empty beforehand. The running job stays at the head
 * of the queue until its listener callback removes it, notifies the receiver and starts the next
 * job, so a non-empty queue means work is in progress. Bound clients reach the service instance
 * through InstallServiceBinder and can read the queue directly.
 */
package com.cymeria.fedme.app.trails.install_uninstall;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;

import com.cymeria.fedme.app.R;
import com.cymeria.fedme.app.common.log.Milog;
import com.cymeria.fedme.app.common.model.Lap;
import com.cymeria.fedme.app.common.utils.DownloadFileAsyncTask;

import java.util.LinkedList;

public class InstallService extends Service {

    public static final String RECEIVER = "installSVC.RECEIVER";
    public static String TASK = "installSVC.TASK";

    /**
     * The head of the list is the job now running. addToQueue creates the list lazily, so it stays
     * null until the first job arrives.
     */
    LinkedList<InstallQueueItem> queue; // Cola de trabajos a realizar

    /**
     * The same binder goes to every client and only hands out this service instance, which works
     * only for clients in the same process.
     */
    protected IBinder svcBinder = new InstallServiceBinder();

    /**
     * Each intent that carries a receiver replaces this one, so start, finish and error notices
     * for every queued job go to the most recently supplied receiver.
     */
    ResultReceiver resultReceiver;

    /**
     * Rebuilt at the start of each job and reused by that job's async callbacks; processQueue
     * starts a job only after the previous one has reported back.
     */
    NotificationCompat.Builder mBuilder;
    NotificationManager mNotificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        Milog.d("[Service] Vinculado el servicio al Binder");
        return svcBinder;
    }

    @Override
    public void onCreate() {
        Milog.d("[Service] Construido el servicio");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Milog.d("[Service] Lanzado comando dentro del servicio con id " + startId);
        handleIntent(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Milog.d("[Service] Lanzado comando dentro del servicio con id " + startId);
        handleIntent(intent);
        // START_STICKY asks the system to restart the service after it is killed, and that restart
        // can deliver a null intent, which handleIntent ignores.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Milog.d("[Service] Servicio destruido...");
    }

    /**
     * Local binder: its only method returns the running InstallService, which gives a bound client
     * direct access to the queue and public methods.
     */
    public class InstallServiceBinder extends Binder {

        public InstallService getServerInstance() {
            return InstallService.this;
        }
    }

    /**
     * Reads a start intent's extras; an intent with no extras, or a null intent after a sticky
     * restart, does nothing.
     */
    private void handleIntent(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            Bundle b = intent.getExtras();

            // The receiver is read before the task is queued, so the task's start notice goes to
            // the receiver that came with it.
            if (intent.hasExtra(InstallService.RECEIVER)) {
                resultReceiver = (ResultReceiver) b.get(InstallService.RECEIVER);
            }
            if (intent.hasExtra(InstallService.TASK)) {
                InstallQueueItem task = (InstallQueueItem) b.get(InstallService.TASK);
                addToQueueAndProcess(task);
            }
        }
    }

    /**
     * Appends to the tail and never starts processing; addToQueueAndProcess is the entry point
     * that also starts the queue.
     */
    public void addToQueue(InstallQueueItem task){
        if (queue==null){
            Milog.d("La cola es nula y la voy a inicializar");
            queue = new LinkedList<>();
        }
        Milog.d("Voy a añadir el objeto");
        queue.add(task);
    }

    public void addToQueueAndProcess(InstallQueueItem task){

        // Si ya hay una tarea en curso, la cola se sigue procesando al terminarla
        boolean idle = queue == null || queue.isEmpty();
        Milog.d("Antes de añadir a cola");
        addToQueue(task);
        Milog.d("Antes de procesar cola");
        // idle is measured before adding. With one job running, the queue goes from 1 to 2 and the
        // new job waits for the running job's callback instead of starting a second processQueue
        // chain.
        if (idle) {
            processQueue();
        }
        Milog.d("Despues de procesar cola");
    }

    /**
     * Removes and returns the head, or returns null when the queue is null or empty.
     * processQueue's callbacks use it only to drop the finished job and ignore the return value.
     */
    public InstallQueueItem getFirstQueueTask() {
        InstallQueueItem task = null;
        if (queue!=null && queue.size()>0) {
            task = queue.getFirst();
            queue.removeFirst();
        }
        return task;
    }
    /**
     * Starts the head job without removing it, so addToQueueAndProcess and isTrailOnQueue both see
     * it while it runs. The callbacks remove it, report the outcome and recurse to start the next
     * job; on an empty queue the method returns and the chain ends.
     */
    public void processQueue(){

        Milog.d("Entra en procesar cola");

        if (queue!=null && queue.size()>0) {
            final InstallQueueItem task = queue.getFirst();
            notifyTaskStarted(task);

            processItem(task, new InstallQueueItemListener() {
                @Override
                public void onInstallQueueItemFinish() {
                    // Removal has to come before processQueue, or the same head job would be
                    // started again.
                    getFirstQueueTask();
                    notifyTaskFinished(task);
                    processQueue(); // Continua procesando cola
                }

                @Override
                public void onInstallQueueItemError(String message) {
                    getFirstQueueTask();
                    notifyTaskError(task, message);
                    processQueue();
                }
            });
        }
    }

    /**
     * Dispatches on the task code. Each branch must end in exactly one itemListener call, because
     * that call is what advances the queue.
     */
    private void processItem(InstallQueueItem task, InstallQueueItemListener itemListener) {
        switch (task.task) {
            case InstallQueueItem.TASK_INSTALL:
                installTrail(task, itemListener);
                break;
            case InstallQueueItem.TASK_UNINSTALL:
                uninstallTrail(task, itemListener);
                break;
        }
    }

    private void installTrail(final InstallQueueItem task, final InstallQueueItemListener itemListener) {

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The trail id doubles as the notification id, so later notify calls update one
        // notification per trail. idTrail must parse as an int, or Integer.valueOf throws
        // NumberFormatException.
        final int notifyID = Integer.valueOf(task.idTrail);

        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle(getString(R.string.routes_instalacion_de_sendero));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setContentText(getString(R.string.routes_descargando_sendero));
        mBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
        mBuilder.setOngoing(true);
        mBuilder.setTicker(getString(R.string.routes_descargando_sendero));
        mNotificationManager.notify(notifyID, mBuilder.build());

        // Installs the trail data asynchronously. The map download starts only after that
        // succeeds, and only when withMap is set and the trail has a map.
        Lap.installLapAsync(task.idTrail, getApplication(), new Lap.LapInstallListener() {
            @Override
            public void onLapInstall(Lap lap) {
                if (task.withMap && lap.map!=null) {
                    mBuilder.setContentText(getString(R.string.routes_descargando_mapa));
                    // The bar stays indeterminate until the first onProgressUpdate makes it
                    // determinate on a 0 to 100 scale.
                    mBuilder.setProgress(100, 0, true);
                    mNotificationManager.notify(notifyID, mBuilder.build());

                    String urlFile = lap.map.url;
                    String fileName = lap.map.fileName;

                    DownloadFileAsyncTask fileDownloadTask = new DownloadFileAsyncTask(InstallService.this, fileName, new DownloadFileAsyncTask.DownloadFileAsyncTaskListener() {
                        @Override
                        public void onFinish(String error) {
                            // A null error means the download succeeded; otherwise the error text
                            // becomes the notification text and is passed on to the queue as the
                            // failure message.
                            String text = error == null ? getString(R.string.routes_instalacion_completa) : error;
                            mBuilder.setOngoing(false);
                            mBuilder.setContentText(text);
                            mBuilder.setSmallIcon(error == null ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_notify_error);
                            mBuilder.setTicker(text);
                            mBuilder.setProgress(0, 0, false);
                            mNotificationManager.notify(notifyID, mBuilder.build());
                            // The final state is posted and then cancelled under the same id, so
                            // the ongoing notification is gone once the job ends.
                            mNotificationManager.cancel(notifyID);
                            if (error == null) {
                                itemListener.onInstallQueueItemFinish();
                            } else {
                                itemListener.onInstallQueueItemError(error);
                            }
                        }

                        @Override
                        public void onProgressUpdate(int progress) {
                            mBuilder.setOngoing(true);
                            mBuilder.setProgress(100, progress, false);
                            // progress is read as a percentage: a value of 40 shows the bar at 40
                            // of 100 and the info text 40%.
                            mBuilder.setContentInfo(progress + "%");
                            mNotificationManager.notify(notifyID, mBuilder.build());
                        }
                    });
                    fileDownloadTask.execute(urlFile);
                } else {
                    // No map was requested or the trail has none, so the job finishes as soon as
                    // the trail data is installed.
                    mBuilder.setOngoing(false);
                    mBuilder.setContentText(getString(R.string.routes_instalacion_completa));
                    mBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                    mBuilder.setTicker(getString(R.string.routes_instalacion_completa));
                    mBuilder.setProgress(0, 0, false);
                    mNotificationManager.notify(notifyID, mBuilder.build());
                    mNotificationManager.cancel(notifyID);
                    itemListener.onInstallQueueItemFinish();
                }
            }

            @Override
            public void onLapInstallError(String error) {
                // A failed data install ends the job before any map download, and the error text
                // is shown and then sent to the queue.
                mBuilder.setOngoing(false);
                mBuilder.setContentText(error);
                mBuilder.setSmallIcon(android.R.drawable.stat_notify_error);
                mBuilder.setTicker(error);
                mBuilder.setProgress(0, 0, false);
                mNotificationManager.notify(notifyID, mBuilder.build());
                mNotificationManager.cancel(notifyID);
                itemListener.onInstallQueueItemError(error);
            }
        });
    }

    /**
     * Follows the same notification pattern as installTrail, with a single async step and no
     * progress bar.
     */
    private void uninstallTrail(final InstallQueueItem task, final InstallQueueItemListener itemListener) {

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        final int notifyID = Integer.valueOf(task.idTrail);

        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle(getString(R.string.routes_desinstalacion_de_sendero));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setContentText(getString(R.string.routes_desinstalando_sendero));
        mBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
        mBuilder.setOngoing(true);
        mBuilder.setTicker(getString(R.string.routes_desinstalando_sendero));
        mNotificationManager.notify(notifyID, mBuilder.build());

        Lap.uninstallLapAsync(task.idTrail, getApplication(), new Lap.LapUninstallListener() {
            @Override
            public void onLapUninstall(Lap lap) {
                mBuilder.setOngoing(false);
                mBuilder.setContentText(getString(R.string.routes_desinstalacion_completa));
                mBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                mBuilder.setTicker(getString(R.string.routes_desinstalacion_completa));
                mBuilder.setProgress(0, 0, false);
                mNotificationManager.notify(notifyID, mBuilder.build());
                mNotificationManager.cancel(notifyID);
                itemListener.onInstallQueueItemFinish();
            }

            @Override
            public void onLapUninstallError(String error) {
                mBuilder.setOngoing(false);
                mBuilder.setContentText(error);
                mBuilder.setSmallIcon(android.R.drawable.stat_notify_error);
                mBuilder.setTicker(error);
                mBuilder.setProgress(0, 0, false);
                mNotificationManager.notify(notifyID, mBuilder.build());
                mNotificationManager.cancel(notifyID);
                itemListener.onInstallQueueItemError(error);
            }
        });
    }

    /**
     * Each notify method sends only when a receiver has been supplied; otherwise the event is
     * dropped. The task goes back under DATA_KEY_TASK, and the codes and keys come from
     * InstallServiceResultReceiver.
     */
    protected void notifyTaskStarted(InstallQueueItem task) {
        Bundle b = new Bundle();
        if (resultReceiver!=null) {
            Milog.d("Voy a notificar que una tarea ha empezado");
            b.putParcelable(InstallServiceManager.InstallServiceResultReceiver.DATA_KEY_TASK, task);
            resultReceiver.send(InstallServiceManager.InstallServiceResultReceiver.RESULT_KEY_TASK_STARTED, b);
        }
    }
    protected void notifyTaskFinished(InstallQueueItem task) {
        Bundle b = new Bundle();
        if (resultReceiver!=null) {
            Milog.d("Voy a notificar que una tarea ha acabado");
            b.putParcelable(InstallServiceManager.InstallServiceResultReceiver.DATA_KEY_TASK, task);
            resultReceiver.send(InstallServiceManager.InstallServiceResultReceiver.RESULT_KEY_TASK_FINISHED, b);
        }
    }
    /**
     * Also puts the error text under DATA_KEY_MESSAGE, which the manager reads back with
     * getString.
     */
    protected void notifyTaskError(InstallQueueItem task, String message) {
        Bundle b = new Bundle();
        if (resultReceiver!=null) {
            b.putParcelable(InstallServiceManager.InstallServiceResultReceiver.DATA_KEY_TASK, task);
            b.putString(InstallServiceManager.InstallServiceResultReceiver.DATA_KEY_MESSAGE, message);
            resultReceiver.send(InstallServiceManager.InstallServiceResultReceiver.RESULT_KEY_TASK_ERROR, b);
        }
    }


    /**
     * Completion callback for one job: a single call both sends the receiver notice and starts the
     * next job.
     */
    private interface InstallQueueItemListener {
        void onInstallQueueItemFinish();
        void onInstallQueueItemError(String message);
    }

}

/*
 * Client side of InstallService: it sends a job to the service in a start intent together with a
 * ResultReceiver, and binds to the service so it can inspect the queue directly. Results come back
 * as codes on the receiver, which unpacks the task and message and forwards them to the one
 * current InstallServiceListener. isTrailOnQueue works only after downloadTrail or uninstallTrail
 * has bound and the connection has set the service reference.
 */
package com.cymeria.fedme.app.trails.install_uninstall;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.cymeria.fedme.app.common.log.Milog;

public class InstallServiceManager {

    protected InstallService service;
    protected boolean serviceBounded;

    /**
     * Only one listener is kept, and each download or uninstall call replaces it, so events for
     * earlier jobs reach the latest listener.
     */
    protected InstallServiceListener installListener;


    protected InstallServiceResultReceiver resultReceiver;

    public void setInstallListener(InstallServiceListener _installListener){
        this.installListener = _installListener;
    }

    /**
     * bindService only links to the service so the service field gets set. startService delivers
     * the intent to onStartCommand, which queues the job.
     */
    public void downloadTrail(InstallQueueItem _task, Context _ctx, InstallServiceListener _installListener){

        startNotifingListener();

        Intent intent = new Intent(_ctx, InstallService.class);
        intent.putExtra(InstallService.TASK, _task);
        intent.putExtra(InstallService.RECEIVER, resultReceiver);
        setInstallListener(_installListener);

        _ctx.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        _ctx.startService(intent);
    }

    /**
     * Does the same as downloadTrail; the task code inside the item, not this method, decides
     * between install and uninstall.
     */
    public void uninstallTrail(InstallQueueItem _task, Context _ctx, InstallServiceListener _installListener){

        startNotifingListener();

        Intent intent = new Intent(_ctx, InstallService.class);
        intent.putExtra(InstallService.TASK, _task);
        intent.putExtra(InstallService.RECEIVER, resultReceiver);
        setInstallListener(_installListener);

        _ctx.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        _ctx.startService(intent);
    }


    /*
        Si estamos vinculados al servicio y tenemos queue instanciada, podremos verificar si el sendero esta en cola.
     */
    public boolean isTrailOnQueue(String idTrail) {
        // Also true for the job now running, because it stays at the queue head until it finishes.
        // Returns false until the binding has connected.
        boolean result = false;

        if (service!=null && service.queue!=null){

            for (InstallQueueItem task: service.queue) {
                if (task.idTrail.equals(idTrail)){
                    result = true;
                    break;
                }
            }

        }

        return result;
    }


    /**
     * Each call creates a new receiver and stores it in the field before it is put into the
     * intent. A null Handler means onReceiveResult runs on the thread that delivers the result
     * instead of being posted to a Handler.
     */
    private void startNotifingListener() {
        resultReceiver = new InstallServiceResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                Milog.d("Ha llegado al resultReceiver un resultCode");

                // The codes come from InstallService's notify methods, and any other code is
                // ignored.
                if (resultCode == RESULT_KEY_TASK_STARTED){
                    InstallQueueItem task = (InstallQueueItem) resultData.get(DATA_KEY_TASK);
                    if (installListener !=null){
                        installListener.onInstallTaskStarted(task);
                    }
                }
                else if (resultCode == RESULT_KEY_TASK_FINISHED){
                    InstallQueueItem task = (InstallQueueItem) resultData.get(DATA_KEY_TASK);
                    if (installListener !=null){
                        installListener.onInstallTaskFinished(task);
                    }
                }
                else if (resultCode == RESULT_KEY_TASK_ERROR){
                    InstallQueueItem task = (InstallQueueItem) resultData.get(DATA_KEY_TASK);
                    String message = resultData.getString(DATA_KEY_MESSAGE);
                    if (installListener !=null){
                        installListener.onInstallTaskError(task, message);
                    }
                }
            }
        };
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Called when the connection to the service is lost. Dropping the reference makes
        // isTrailOnQueue return false.
        public void onServiceDisconnected(ComponentName name) {
            serviceBounded = false;
            service = null;
        }

        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            serviceBounded = true;
            // The cast holds only when the service runs in this process and returns its local
            // binder.
            InstallService.InstallServiceBinder mLocalBinder = (InstallService.InstallServiceBinder) serviceBinder;
            service = mLocalBinder.getServerInstance();
        }
    };

    /**
     * Shared constants for both sides: the service sends these codes and keys, and the anonymous
     * subclass in startNotifingListener reads them.
     */
    public class InstallServiceResultReceiver extends ResultReceiver {

        public static final int RESULT_KEY_TASK_STARTED = 35;
        public static final int RESULT_KEY_TASK_FINISHED = 36;
        public static final int RESULT_KEY_TASK_ERROR = 37;
        public static final String DATA_KEY_TASK = "data_key_task";
        public static final String DATA_KEY_MESSAGE = "data_key_message";

        public InstallServiceResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
        }
    }

    /**
     * When a receiver has been set, the service sends a start event for each job, then either a
     * finished event or an error event.
     */
    public interface InstallServiceListener {
        void onInstallTaskStarted(InstallQueueItem task);
        void onInstallTaskFinished(InstallQueueItem task);
        void onInstallTaskError(InstallQueueItem task, String message);
    }
}

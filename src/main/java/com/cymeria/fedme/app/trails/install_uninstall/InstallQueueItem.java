/*
 * Carries one trail install or uninstall job as a Parcelable, so it can travel inside an Intent
 * extra and come back in a result Bundle. The task code picks the job, and withMap and withPois
 * are per-job flags.
 */
package com.cymeria.fedme.app.trails.install_uninstall;

import android.os.Parcel;
import android.os.Parcelable;

public class InstallQueueItem implements Parcelable {

    public static final int TASK_INSTALL = 11;
    public static final int TASK_UNINSTALL = 12;

    // Datos para instalación

    public int task;
    public String idTrail;
    public boolean withMap;
    public boolean withPois;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written as int, string, byte, byte, and createFromParcel must read them in
        // exactly this order or every later value shifts.
        dest.writeInt(this.task);
        dest.writeString(this.idTrail);
        dest.writeByte((byte) (this.withMap ? 1: 0));
        dest.writeByte((byte) (this.withPois ? 1: 0));
    }

    public static final Parcelable.Creator<InstallQueueItem> CREATOR
            = new Parcelable.Creator<InstallQueueItem>() {
        public InstallQueueItem createFromParcel(Parcel in) {
            InstallQueueItem item = new InstallQueueItem();
            item.task = in.readInt();
            item.idTrail = in.readString();
            item.withMap = (in.readByte() == 0) ? false : true;
            item.withPois = (in.readByte() == 0) ? false : true;
            return item;
        }

        public InstallQueueItem[] newArray(int size) {
            return new InstallQueueItem[size];
        }
    };

}

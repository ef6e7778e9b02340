package com.download;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A book's download progress as the service reports it: process chapters cached out of max.
 * DownloadSession keeps one live instance per book and updates it while downloading.
 */
public class RemoteDownloadState implements Parcelable {
    public int max;
    public int process;
    private boolean downloading;

    public RemoteDownloadState() {
    }

    protected RemoteDownloadState(Parcel in) {
        max = in.readInt();
        process = in.readInt();
        downloading = in.readByte() != 0;
    }

    public int getMax() {
        return max;
    }

    public int getProcess() {
        return process;
    }

    public boolean isDownloading() {
        return downloading;
    }

    /**
     * Marks the book as taken by a worker; a waiting book is not downloading yet.
     */
    public void downloading() {
        downloading = true;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(max);
        dest.writeInt(process);
        dest.writeByte((byte) (downloading ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RemoteDownloadState> CREATOR = new Creator<RemoteDownloadState>() {
        @Override
        public RemoteDownloadState createFromParcel(Parcel in) {
            return new RemoteDownloadState(in);
        }

        @Override
        public RemoteDownloadState[] newArray(int size) {
            return new RemoteDownloadState[size];
        }
    };
}

/*
 * Holds one book's download state, shared by the control looper, the worker threads and binder
 * callers: the book, the chapter ids still to fetch, the chapter count, a state byte and the
 * RemoteDownloadState handed to clients. The state starts at -1, which matches none of the
 * constants, and changes by plain assignment with no transition checks.
 */
package com.download;

import com.api.bb.BaseBook;

import java.util.LinkedList;
import java.util.List;

public class DownloadSession {
    public static final byte STATE_WAITING = 0x0;
    public static final byte STATE_DOWNLOADING = 0x1;
    public static final byte STATE_PAUSE = 0x2;
    public static final byte STATE_DELETE = 0x3;

    /**
     * Written and then copied by the worker that took this session.
     */
    List<String> pendingChapterIds = new LinkedList<>();

    int chapterCount = 0;

    BaseBook book;
    /**
     * volatile so a delete set on another thread is seen by the worker between chapters.
     */
    private volatile byte downloadState = -1;

    private final RemoteDownloadState mStateData = new RemoteDownloadState();


    public DownloadSession(BaseBook book) {
        this.book = book;
    }

    public String getBookId() {
        return book.getId();
    }

    public boolean isWaiting() {
        return downloadState == STATE_WAITING;
    }

    public boolean isPausing() {
        return downloadState == STATE_PAUSE;
    }

    public boolean isDownloading() {
        return downloadState == STATE_DOWNLOADING;
    }

    public void startDownload() {
        this.downloadState = STATE_DOWNLOADING;
    }

    public boolean pause() {
        this.downloadState = STATE_PAUSE;
        return true;
    }

    public boolean resume() {
        this.downloadState = STATE_WAITING;
        return true;
    }

    public boolean delete() {
        this.downloadState = STATE_DELETE;
        return true;
    }

    public boolean isDelete() {
        return downloadState == STATE_DELETE;
    }

    public RemoteDownloadState getDownloadStateData() {
        return mStateData;
    }

    /**
     * For example, a total of 120 with 30 uncached gives process 90 and max 120.
     */
    public void updateStateData(int total, int unCachedChapterCount) {
        chapterCount = total;
        mStateData.max = total;
        mStateData.process = total - unCachedChapterCount;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o instanceof DownloadSession) {
            DownloadSession session = (DownloadSession) o;
            if (session != null && session.book != null) {
                return session.book.equals(book);
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        return book != null ? book.hashCode() : super.hashCode();
    }
}

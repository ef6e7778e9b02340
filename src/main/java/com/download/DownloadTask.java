/*
 * Carries a book to be downloaded from the binder call to the service thread, which reads only
 * bbNovel and resets mConsumed. Equality and hashing combine the book with id.
 */
package com.download;

import com.api.bb.BaseBook;

import java.io.Serializable;

/**
 * Class Notes:
 * 存放下载信息
 */
public class DownloadTask implements Serializable {
    private static final long serialVersionUID = 1L;
    public long id;
    public BaseBook bbNovel;

    public int totalNeedChapterCount;
    /**
     * Set to false by doAddDownloadTask when the book is queued.
     */
    public boolean mConsumed = false;

    public long createTime;

    public DownloadTask() {
    }

    public DownloadTask(BaseBook book) {
        this.bbNovel = book;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;

        if (o == this) {
            return result;
        }

        if (o instanceof DownloadTask) {
            DownloadTask another = (DownloadTask) o;
            result = another != null && bbNovel.equals(another.bbNovel) && id == another.id;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = bbNovel != null ? bbNovel.hashCode() : 0;
        // Folds the 64-bit id into an int by XORing its two halves, the same way Long.hashCode
        // does.
        return 31 * result + (int) (id ^ (id >>> 32));
    }

    /**
     * Dereferences bbNovel, so the task must carry a book.
     */
    public String getBookId() {
        return bbNovel.getId();
    }
}

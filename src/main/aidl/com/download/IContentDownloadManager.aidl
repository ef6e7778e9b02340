package com.download;

import com.download.IDownloadStateCallBack;
import com.download.RemoteDownloadState;

/**
 * The download service's interface, bound by LocalDownloadManagerService in each process.
 */
interface IContentDownloadManager {
    RemoteDownloadState getDownloadState(String bookId);
    void deleteDownloadTask(String bookId);
    void addNewTask(String bookId, String bookName, String dirId, int chapterCount);
    void registerCallBack(IDownloadStateCallBack callBack);
    void unregisterCallBack(IDownloadStateCallBack callBack);
}

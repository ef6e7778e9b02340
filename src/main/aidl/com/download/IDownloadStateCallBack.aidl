package com.download;

/**
 * Download state the service broadcasts to every registered client.
 */
interface IDownloadStateCallBack {
    void onDownloadStateChanged(String bookId, int process, int max);
    void onDownloadStateFinished(String bookId, boolean success);
    void onDownloadDeleted(String bookId);
}

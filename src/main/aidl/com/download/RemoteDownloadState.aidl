package com.download;

parcelable RemoteDownloadState;

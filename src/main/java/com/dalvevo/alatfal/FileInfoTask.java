/*
 * Supplies the metadata read of its base task with a data source chosen from the first string
 * passed to execute.
 */
package com.dalvevo.alatfal;

import android.webkit.URLUtil;

import java.util.HashMap;

/**
 * Reads the metadata of a local file or an http(s) URL.
 */
public class FileInfoTask extends TrackInfoTask<String> {

    public FileInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        final String url = urls[0];
        return readFileMetadata(retriever -> {
            // http and https URLs use the overload that takes a headers map, here empty; any other
            // string is taken as a local file path.
            if (URLUtil.isNetworkUrl(url)) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
        });
    }
}

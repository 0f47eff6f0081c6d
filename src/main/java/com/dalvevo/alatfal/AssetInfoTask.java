/*
 * Reads the metadata of an asset stored at an offset inside a larger file, then closes the asset's
 * descriptor whether or not reading succeeded.
 */
package com.dalvevo.alatfal;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the metadata of an asset file; closes the descriptor when done.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... fds) {
        final AssetFileDescriptor fd = fds[0];
        // The data source is the descriptor's byte range rather than the whole file, since the
        // asset sits inside the app package.
        StreamMetadata metadata = readFileMetadata(retriever -> retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()));
        try {
            fd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return metadata;
    }
}

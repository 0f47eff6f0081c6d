package com.dalvevo.alatfal;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Loads a track's metadata in the background and hands it to a {@link Listener}.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {

    public interface Listener {
        void onTrackInfoLoaded(StreamMetadata metadata);
    }

    /** Points a retriever at the file to read. */
    interface FileSource {
        void setDataSource(MediaMetadataRetriever retriever);
    }

    private final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onTrackInfoLoaded(metadata);
    }

    /**
     * Reads a file's own title and bitrate.
     * @return The metadata, or StreamMetadata.empty() when the file can't be read or has no title of its own
     * (the track info dialog shows any other metadata as a stream's status).
     */
    static StreamMetadata readFileMetadata(FileSource source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setDataSource(retriever);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            if (title == null) {
                return StreamMetadata.empty();
            }
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            return new StreamMetadata(0, 0, 0, 0, 0, (bitrate != null) ? Integer.parseInt(bitrate) / 1000 : 0, title);
        } catch (RuntimeException e) {
            return StreamMetadata.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing left to free
            }
        }
    }
}

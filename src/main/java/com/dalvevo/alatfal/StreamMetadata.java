package com.dalvevo.alatfal;

/**
 * What is known about a track: the status a SHOUTcast server reports for a live stream,
 * or a file's own title and bitrate (the other fields stay 0).
 */
public class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, null);

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    // The order of a SHOUTcast status page (7.html)
    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = (songTitle != null) ? songTitle : "";
    }

    /**
     * @return The shared instance that stands for "nothing known".
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * @return The song title, "" when there is none.
     */
    public String getSongTitle() {
        return songTitle;
    }
}

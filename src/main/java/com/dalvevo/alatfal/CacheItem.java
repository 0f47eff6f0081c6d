package com.dalvevo.alatfal;

// An entry of the audio cache: the file downloaded (or to download) from a URL
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public String filename; // File name inside the cache directory
	public String path; // Where the file was stored, when not in the cache directory under filename
	public String tempPath; // File of an incomplete download
	public int size;
	public boolean complete; // Downloaded
	public int position; // Play position (milliseconds)
	public boolean isPlaylistItem;
	public CacheState state = CacheState.NONE;

	static CacheItem empty()
	{
		return new CacheItem();
	}
}

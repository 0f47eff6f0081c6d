package com.dalvevo.alatfal;

// Told of each status change of an audio cache item
public interface StatusListener
{
	void onStatusChanged(String url, CacheItem.CacheState state);
}

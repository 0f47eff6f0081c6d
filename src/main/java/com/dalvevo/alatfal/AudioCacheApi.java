package com.dalvevo.alatfal;

// The audio cache as a type of its own (implemented by AudioCacheService)
public interface AudioCacheApi
{
}

package com.dalvevo.alatfal;

/**
 * How tracks are played.
 */
public enum PlayerType {
    STREAM
}

package com.mibevo.suaraburungpleci.kicauburungpleci.masteranburungplecioffline;

/**
 * How the player gets its audio; stored by name under DEFAULT_PLAY_MODE.
 */
public enum PlayerType {
    STREAM
}

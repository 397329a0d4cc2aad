package com.mivorio.dev872461.app1007508;

/**
 * How the audio screen plays its tracks.
 */
enum PlayerType {
    STREAM
}

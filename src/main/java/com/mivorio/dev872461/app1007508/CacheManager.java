package com.mivorio.dev872461.app1007508;

/**
 * Marks a component that keeps the audio cache.
 */
interface CacheManager {
}

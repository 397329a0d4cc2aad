/*
 * Stand-in for the ad service's settings (stubs/): the one placement the screens name.
 */
package com.mivorio.dev872461.app1007508;

final class AdSettings {
    private AdSettings() {
    }

    enum Placement { CONTENT }
}

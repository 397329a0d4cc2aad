package com.mivorio.dev872461.app1007508;

/**
 * Resource ids looked up by views that are not tied to one layout.
 */
final class AppResources {
    private AppResources() {
    }

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}

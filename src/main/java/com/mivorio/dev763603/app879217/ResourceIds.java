package com.mivorio.dev763603.app879217;

/**
 * Resource ids that the views read by name.
 */
final class ResourceIds {
    private ResourceIds() {
    }

    static final class Styleables {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleables() {
        }
    }
}

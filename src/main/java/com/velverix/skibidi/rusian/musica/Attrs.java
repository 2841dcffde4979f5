package com.velverix.skibidi.rusian.musica;

/**
 * Attribute arrays for the app's custom views, taken from the generated R.
 */
final class Attrs {

    static final class Styleable {

        /** Indices: 0 adjust (flags), 1 heightRatio, 2 referenceView, 3 widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}

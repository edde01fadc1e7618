package com.NorsaVel;

/**
 * Resource arrays that library views read, taken from the aapt-made R.
 */
public final class LibraryR
{
    private LibraryR()
    {
    }

    public static final class styleable
    {
        // Indices: 0 adjust (flags), 1 heightRatio, 2 parentViewId, 3 widthRatio
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private styleable()
        {
        }
    }
}

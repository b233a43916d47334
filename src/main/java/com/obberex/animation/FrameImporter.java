package com.obberex.animation;

/** The frames of a movie, from the older movie toolkits (com.obberex.qt). */
public interface FrameImporter {
}

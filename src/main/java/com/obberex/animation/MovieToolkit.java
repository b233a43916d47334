package com.obberex.animation;

/** A movie back-end of the older generation (com.obberex.qt); com.t4l.animation.MovieToolkit is the live one. */
public interface MovieToolkit {
}

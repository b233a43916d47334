package com.t4l.awt;

/**
 * Marks a paint that tiles an image across the area it fills.
 */
public interface IsTexturePaint{
}

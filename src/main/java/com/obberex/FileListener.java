package com.obberex;

/** Told of a file a movie capture made. */
public interface FileListener {
}

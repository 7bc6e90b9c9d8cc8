package com.obnonor.server.util;

/**
 * The marker of the classes that deal with content encodings.
 */
public interface EncodingConstants
{
}

package com.obnonor.xml;

/**
 * Marker interface for classes that deal with the Obnonor protocol namespaces.
 */
public interface NamespaceConstants
{
}

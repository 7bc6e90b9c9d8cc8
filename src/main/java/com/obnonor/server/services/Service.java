package com.obnonor.server.services;

/**
 * The marker of the server's services: they are found through the ServiceManager.
 */
public interface Service
{
}

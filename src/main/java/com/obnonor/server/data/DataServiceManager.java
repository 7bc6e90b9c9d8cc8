/*
 * Declares a service that looks up a DataService by resource string.
 */
package com.obnonor.server.data;

import com.obnonor.server.services.Service;

public interface DataServiceManager extends Service
{
	DataService getDataService(String serviceResource);

}

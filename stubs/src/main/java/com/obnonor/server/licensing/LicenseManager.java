/*
 * STAND-IN: this class stands in for the maker's licence validation, which 
 * can't be had here. It refuses every start: init() always throws, so the 
 * server's lifecycle listeners never run behind it. There is no key and no 
 * setting that passes it.
 */
package com.obnonor.server.licensing;

import com.obnonor.exceptions.ObnonorException;

public class LicenseManager
{
	public static final String MSG_LICENSE_REFUSED = "licenseRefused";

	public static void init() throws ObnonorException
	{
		throw new ObnonorException( MSG_LICENSE_REFUSED );
	}

	public static void deinit()
	{
	}
}

package com.obnonor.server.servlet.wrapper;

import javax.servlet.ServletOutputStream;

public class MultipartServletOutputStreamWrapperFactory
{
	public static MultipartServletOutputStreamWrapper getWrapper( ServletOutputStream out, String boundary )
	{
		return new BufferedMultipartServletOutputStreamWrapper( out, boundary );
	}
}

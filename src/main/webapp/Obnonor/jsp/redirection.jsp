<%@ page session="false" import="com.obnonor.server.session.Redirection" %><%
	// sends a browser into a client's session: ?nexweb-param-user-url=...&nexweb-param-sid=...
	Redirection.redirctionUrl( request, response );
%>

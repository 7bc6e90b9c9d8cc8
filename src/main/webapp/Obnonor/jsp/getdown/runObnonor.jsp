<%@ page contentType="text/plain; charset=UTF-8" session="false" import="com.obnonor.server.jnlp.JnlpUtils" %><%
	// the getdown configuration of the standalone client (captured by RunObnonorServlet)
	JnlpUtils jnlp = new JnlpUtils( request, response );
%>appbase = <%= jnlp.getBaseUrl() %>
code = ClientClassLoader/<%= jnlp.getObnonorStandaloneClientJar() %>
code = ClientClassLoader/<%= jnlp.getObnonorImagesJar() %>
<%= jnlp.getPreLoadJarsForGetDown() %>
class = <%= jnlp.getMainClass() %>
<%= jnlp.getParamsForGetDown() %>
<%= jnlp.getCookieForGetDown() %>

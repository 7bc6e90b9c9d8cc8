<%@ page contentType="application/x-java-jnlp-file; charset=UTF-8" session="false" import="com.obnonor.server.jnlp.JnlpUtils" %><%
	// the JNLP launch file of the standalone client (forwarded to by JnlpServlet)
	JnlpUtils jnlp = new JnlpUtils( request, response );
	String baseUrl = jnlp.getBaseUrl();
%><?xml version="1.0" encoding="UTF-8"?>
<jnlp spec="1.0+" codebase="<%= baseUrl %>">
  <information>
    <title>Obnonor</title>
    <vendor>Obnonor</vendor>
  </information>
  <security>
    <all-permissions/>
  </security>
  <resources>
    <j2se version="1.4+"/>
    <jar href="<%= baseUrl %>ClientClassLoader/<%= jnlp.getObnonorStandaloneClientJar() %>" main="true"/>
    <jar href="<%= baseUrl %>ClientClassLoader/<%= jnlp.getObnonorImagesJar() %>"/>
   <%= jnlp.getPreLoadJars() %>
  </resources>
  <application-desc main-class="<%= jnlp.getMainClass() %>">
    <%= jnlp.getParams() %><%= jnlp.getCookie() %>
  </application-desc>
</jnlp>

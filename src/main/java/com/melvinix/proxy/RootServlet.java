/*
 * Serves the root path: a plain-text banner that echoes the requested URI, and a cross-domain
 * policy XML that allows requests and headers from any domain.
 */
package com.melvinix.proxy;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

@Path("/")
public class RootServlet {
	@Context
    private UriInfo context;

    @GET
    @Path("/")
    @Produces("text/plain")
    public String index() {
		String content = "Melvinix Accelerator for Pentaho Mondrian";
		// The injected UriInfo supplies the full URI of this request, so the banner shows the
		// address the client used.
		content += "\n\nProxy URL: " + context.getRequestUri().toString();
		return content;
	}

	@GET
    @Path("/crossdomain.xml")
    @Produces("application/xml")
    public String crossdomain() {
		return "<cross-domain-policy>"
			 + "<site-control permitted-cross-domain-policies='master-only'/>"
			 + "<allow-access-from domain='*'/>"
			 + "<allow-http-request-headers-from domain='*' headers='*' secure='false'/>"
			 + "</cross-domain-policy>";
	}
}

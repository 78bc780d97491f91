/*
 * Appends default headers to every outgoing request except CONNECT. Headers stored in the
 * request's "http.default-headers" parameter take priority over the collection given to the
 * constructor. If neither is present, the request is left unchanged.
 */
package http.interceptor;

import httpcore.Header;
import httpcore.HttpRequest;
import httpcore.RequestInterceptor;

import checks.Preconditions;

import java.util.Collection;

public class DefaultHeadersInterceptor implements RequestInterceptor {

    private final Collection<? extends Header> defaultHeaders;

    public DefaultHeadersInterceptor(Collection<? extends Header> defaultHeaders) {
        this.defaultHeaders = defaultHeaders;
    }

    /**
     * With no constructor collection, headers are added only when the request parameter supplies
     * them.
     */
    public DefaultHeadersInterceptor() {
        this(null);
    }

    @Override
    public void process(final HttpRequest request, final org.apache.http.protocol.HttpContext context) {
        Preconditions.notNull(request, "HTTP request");
        final String method = request.getRequestLine().getMethod();
        if (method.equalsIgnoreCase("CONNECT")) {
            return;
        }
        @SuppressWarnings("unchecked")
        Collection<Header> defHeaders = (Collection<Header>) request.getParams().getParameter(
                "http.default-headers");
        if (defHeaders == null) {
            defHeaders = (Collection<Header>) this.defaultHeaders;
        }
        // appendHeader adds to the headers already on the request rather than replacing them, so a
        // header name already present ends up there twice.
        if (defHeaders != null) {
            for (final Header defHeader : defHeaders) {
                request.appendHeader(defHeader);
            }
        }
    }
}

/*
 * Adds "Expect: 100-continue" to a request only when all of these hold: it has no Expect header
 * yet, it carries an entity whose length is not zero, its protocol version is above HTTP/1.0, and
 * the request config enables expect-continue.
 */
package http.interceptor;

import httpcore.EntityEnclosingRequest;
import httpcore.HttpEntity;
import httpcore.HttpRequest;
import httpcore.HttpVersion;
import httpcore.MetadataIdProvider;
import httpcore.RequestInterceptor;

import checks.Preconditions;

public class ExpectContinueInterceptor implements RequestInterceptor {

    @Override
    public void process(final HttpRequest request, final org.apache.http.protocol.HttpContext context) {
        Preconditions.notNull(request, "HTTP request");
        if (request.containsHeader("Expect")) {
            return;
        }
        if (!(request instanceof EntityEnclosingRequest)) {
            return;
        }

        final MetadataIdProvider ver = request.getRequestLine().getProtocolVersion();
        final HttpEntity entity = ((EntityEnclosingRequest) request).getEntity();
        // Only a length of exactly zero is skipped. An unknown length of -1 still counts as a body
        // and can get the header.
        if (entity == null || entity.getContentLength() == 0) {
            return;
        }
        // The 100-continue handshake is defined for HTTP/1.1, so HTTP/1.0 and older requests are
        // left alone.
        if (ver.lessEquals(HttpVersion.HTTP_1_0)) {
            return;
        }
        final ClientContext clientContext = ClientContext.adapt(context);
        if (clientContext.getRequestConfig().isExpectContinueEnabled()) {
            request.addHeader("Expect", "100-continue");
        }
    }
}

// Stand-in for ksoap2's HttpTransportSE: posts a SOAP 1.1 envelope to a URL over HttpURLConnection
// (Content-Type text/xml, the SOAPAction header and the headers given) and reads the reply into the
// envelope. A Fault raises a SoapFault, another HTTP error an IOException; 20 s connect and read
// timeouts raise SocketTimeoutException.
package org.ksoap2.transport;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class HttpTransportSE {

	private static final int TIMEOUT = 20000;

	private final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	/**
	 * Returns nothing in this stub, whereas ksoap2's call with a header list returns the reply's
	 * HTTP headers.
	 */
	public void call(String soapAction, SoapEnvelope envelope, List<HeaderProperty> headers)
			throws IOException, XmlPullParserException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		XmlSerializer xw = new KXmlSerializer();
		xw.setOutput(body, "UTF-8");
		xw.startDocument("UTF-8", null);
		envelope.write(xw);
		xw.endDocument();
		byte[] request = body.toByteArray();

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// This stub sends text/xml and a SOAPAction header whatever the envelope's version;
			// ksoap2 sends application/soap+xml and no SOAPAction for a SOAP 1.2 envelope.
			connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			if (headers != null) {
				for (HeaderProperty header : headers) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			connection.setFixedLengthStreamingMode(request.length);
			OutputStream out = connection.getOutputStream();
			out.write(request);
			out.close();

			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			String type = connection.getContentType();
			if (in != null && (status < 400 || type != null && type.contains("xml"))) {
				try {
					XmlPullParser xp = new KXmlParser();
					xp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
					xp.setInput(in, null);
					envelope.parse(xp);
				} finally {
					in.close();
				}
			}
			if (status >= 400) {
				throw new IOException("HTTP request failed, HTTP status: " + status);
			}
		} finally {
			connection.disconnect();
		}
	}
}

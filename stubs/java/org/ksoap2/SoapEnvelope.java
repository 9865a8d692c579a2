// Stand-in for ksoap2's SoapEnvelope: the SOAP 1.1 envelope around a body that subclasses write and
// read. Reading stops at a Fault with a SoapFault.
package org.ksoap2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public class SoapEnvelope {

	public static final int VER11 = 110;
	/** The SOAP 1.1 envelope namespace. */
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/** Only SOAP 1.1 is written. */
	public SoapEnvelope(int version) {
	}

	/** Writes the whole envelope. */
	public void write(XmlSerializer xw) throws IOException {
		xw.setPrefix("v", ENV);
		xw.startTag(ENV, "Envelope");
		xw.startTag(ENV, "Header");
		xw.endTag(ENV, "Header");
		xw.startTag(ENV, "Body");
		writeBody(xw);
		xw.endTag(ENV, "Body");
		xw.endTag(ENV, "Envelope");
	}

	/** Writes what goes inside Body. */
	protected void writeBody(XmlSerializer xw) throws IOException {
	}

	/**
	 * Reads a reply envelope (namespaces processed): finds Body, throws a SoapFault for a Fault, else
	 * hands the parser, at the first element in Body, to parseBody.
	 */
	public void parse(XmlPullParser xp) throws IOException, XmlPullParserException {
		int type;
		while ((type = xp.next()) != XmlPullParser.START_TAG || !"Body".equals(xp.getName())) {
			if (type == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("no SOAP Body in the reply");
			}
		}
		int depth = xp.getDepth();
		while ((type = xp.next()) != XmlPullParser.START_TAG) {
			if (type == XmlPullParser.END_TAG && xp.getDepth() == depth || type == XmlPullParser.END_DOCUMENT) {
				return;
			}
		}
		if ("Fault".equals(xp.getName())) {
			String text = null;
			int faultDepth = xp.getDepth();
			while (!((type = xp.next()) == XmlPullParser.END_TAG && xp.getDepth() == faultDepth) && type != XmlPullParser.END_DOCUMENT) {
				if (type == XmlPullParser.START_TAG && "faultstring".equals(xp.getName())) {
					text = readText(xp);
				}
			}
			throw new SoapFault(text);
		}
		parseBody(xp);
	}

	/** Reads the body element the parser stands at. */
	protected void parseBody(XmlPullParser xp) throws IOException, XmlPullParserException {
	}

	/** The text inside the element the parser stands at, nested elements' text included; ends at its end tag. */
	protected static String readText(XmlPullParser xp) throws IOException, XmlPullParserException {
		StringBuilder text = new StringBuilder();
		int depth = xp.getDepth(), type;
		while (!((type = xp.next()) == XmlPullParser.END_TAG && xp.getDepth() == depth) && type != XmlPullParser.END_DOCUMENT) {
			if (type == XmlPullParser.TEXT) {
				text.append(xp.getText());
			}
		}
		return text.toString();
	}
}

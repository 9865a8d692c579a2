// Stand-in for ksoap2's SoapSerializationEnvelope: writes a SoapObject as the body (the method's
// element, each parameter a child element holding its value as text) and reads the reply's result:
// the text of the first element inside the response element, e.g. <return> in
// <registerUserResponse>, or the response element's own text when it has no child.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public class SoapSerializationEnvelope extends SoapEnvelope {

	/** Parameters in the method's namespace (true) or unqualified (false). */
	public boolean dotNet;
	/** No xsi types are written either way. */
	public boolean implicitTypes;
	private SoapObject bodyOut;
	private Object response;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = (SoapObject) soapObject;
	}

	/** The reply's result as a String, or null before a reply. */
	public Object getResponse() {
		return response;
	}

	@Override
	protected void writeBody(XmlSerializer xw) throws IOException {
		xw.setPrefix(dotNet ? "" : "n0", bodyOut.namespace);
		xw.startTag(bodyOut.namespace, bodyOut.name);
		String namespace = dotNet ? bodyOut.namespace : "";
		for (int i = 0; i < bodyOut.propertyNames.size(); i++) {
			Object value = bodyOut.propertyValues.get(i);
			xw.startTag(namespace, bodyOut.propertyNames.get(i));
			if (value != null) {
				xw.text(value.toString());
			}
			xw.endTag(namespace, bodyOut.propertyNames.get(i));
		}
		xw.endTag(bodyOut.namespace, bodyOut.name);
	}

	@Override
	protected void parseBody(XmlPullParser xp) throws IOException, XmlPullParserException {
		StringBuilder text = new StringBuilder();
		int depth = xp.getDepth(), type;
		while (!((type = xp.next()) == XmlPullParser.END_TAG && xp.getDepth() == depth) && type != XmlPullParser.END_DOCUMENT) {
			if (type == XmlPullParser.START_TAG) {
				response = readText(xp);
				return;
			}
			if (type == XmlPullParser.TEXT) {
				text.append(xp.getText());
			}
		}
		response = text.toString();
	}
}

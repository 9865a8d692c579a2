// Stand-in for ksoap2's SoapFault: the Fault a SOAP service answered, as an IOException whose
// message is the fault string.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

	public SoapFault(String faultstring) {
		super(faultstring);
	}
}

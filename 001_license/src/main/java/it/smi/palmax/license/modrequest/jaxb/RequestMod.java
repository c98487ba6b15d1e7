/*
 * Holds one module code, which JAXB writes as a CodMod element inside the enclosing request,
 * binding the field directly.
 */
package it.smi.palmax.license.modrequest.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class RequestMod {

	@XmlElement(name="CodMod")
	private String code;

	public RequestMod(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

}

/*
 * One environment entry inside a Request. It holds the name, piva and client code under the Lib,
 * PIVA and CodCli element names, plus the modules requested for that environment under Moduli.
 */
package it.smi.palmax.license.modrequest.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class RequestEnv {
	
	@XmlElement(name="Lib")
	private String name;
	
	@XmlElement(name="PIVA")
	private String piva;
	
	@XmlElement(name="CodCli")
	private String clientCode;
	
	@XmlElement(name="Moduli")
	private final List<RequestMod> modules = new ArrayList<RequestMod>();

	public RequestEnv(String name, String piva, String clientCode) {
		this.name = name;
		this.piva = piva;
		this.clientCode = clientCode;
	}

	public String getName() {
		return name;
	}

	public String getPiva() {
		return piva;
	}

	public String getClientCode() {
		return clientCode;
	}

	public List<RequestMod> getModules() {
		return modules;
	}

}

/*
 * JAXB root element Request carrying a serial number, one entry per environment, a product and a
 * version. The @XmlElement names rename each field in the XML (Seriale, AmbDat, Prodotto, Vers),
 * so callers fill a plain bean through setters and get those element names on output.
 */
package it.smi.palmax.license.modrequest.jaxb;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="Request")
@XmlAccessorType(XmlAccessType.FIELD)
public class Request {

	@XmlElement(name = "Seriale")
	private String serialNumber;

	/**
	 * Each list item becomes a separate AmbDat element, and a null list produces no AmbDat element
	 * at all.
	 */
	@XmlElement(name = "AmbDat")
	private List<RequestEnv> environments;

	@XmlElement(name = "Prodotto")
	private String product;

	@XmlElement(name = "Vers")
	private String version;

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public List<RequestEnv> getEnvironments() {
		return environments;
	}

	public void setEnvironments(List<RequestEnv> environments) {
		this.environments = environments;
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}

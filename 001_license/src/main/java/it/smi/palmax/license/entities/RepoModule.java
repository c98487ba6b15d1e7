/*
 * Value object describing one module. Field access lets JAXB read the private fields directly, so
 * only code, description and the withdrawn flag appear in the XML. commercialCode and area are
 * marked transient and exist only in memory.
 */
package it.smi.palmax.license.entities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

@XmlAccessorType(XmlAccessType.FIELD)
public class RepoModule {
	
	private String code;

	@XmlTransient
	private String commercialCode;

	private String description;

	@XmlTransient
	private String area;

	private boolean withdrawn;

	/**
	 * JAXB needs this no-argument constructor to create instances when unmarshalling.
	 */
	public RepoModule() {
	}
	
	public RepoModule(String code, String commercialCode, String description, String area, boolean withdrawn) {
		
		this.code = code;
		this.commercialCode = commercialCode;
		this.description = description;
		this.area = area;
		this.withdrawn = withdrawn;
	}

	public String getCode() {
		return code;
	}

	public String getCommercialCode() {
		return commercialCode;
	}

	public String getArea() {
		return area;
	}

	public String getDescription() {
		return description;
	}

	public boolean isWithdrawn() {
		return withdrawn;
	}

}

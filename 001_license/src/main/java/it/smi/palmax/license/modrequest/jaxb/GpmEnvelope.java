/*
 * Mutable bean holding the fields of a process-start envelope: identity and token data, operation
 * codes, free-form caller data, a process definition id and an inputs payload. JAXB field access
 * maps each private field to an element of the same name. No root element is declared, so
 * marshalling it on its own needs an explicit element name, for example through a JAXBElement
 * wrapper.
 */
package it.smi.palmax.license.modrequest.jaxb;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class GpmEnvelope {

	/**
	 * Primitive ints default to 0 when never set, so an unset value here or in defProcId cannot be
	 * told apart from an explicit 0.
	 */
	private int startEnvironment;
	
	private String userName;
	
	private String authToken;
	
	private String startCodOpe;
	
	private String startDesOpe;
	
	// <String, Object>
	private Map<String, Object> callerData;
	
	private int defProcId;
	
	/**
	 * Declared as Object, so its XML form depends on the runtime class that is set, and that class
	 * must be known to the JAXB context for marshalling to work.
	 */
	private Object inputs;

	public int getStartEnvironment() {
		return startEnvironment;
	}

	public void setStartEnvironment(int startEnvironment) {
		this.startEnvironment = startEnvironment;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public String getStartCodOpe() {
		return startCodOpe;
	}

	public void setStartCodOpe(String startCodOpe) {
		this.startCodOpe = startCodOpe;
	}

	public String getStartDesOpe() {
		return startDesOpe;
	}

	public void setStartDesOpe(String startDesOpe) {
		this.startDesOpe = startDesOpe;
	}

	public Map<String, Object> getCallerData() {
		return callerData;
	}

	public void setCallerData(Map<String, Object> callerData) {
		this.callerData = callerData;
	}

	public int getDefProcId() {
		return defProcId;
	}

	public void setDefProcId(int defProcId) {
		this.defProcId = defProcId;
	}

	public Object getInputs() {
		return inputs;
	}

	public void setInputs(Object inputs) {
		this.inputs = inputs;
	}

}

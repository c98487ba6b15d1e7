/*
 * JAXB root element named ModuleList that wraps a list of repository modules so the whole list can
 * be written or read as one XML document.
 */
package it.smi.palmax.license.entities;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="ModuleList")
public class ModuleList {

	protected List<RepoModule> list;
	
	public ModuleList() {
		
	}

	public ModuleList(List<RepoModule> list) {
		this.list = list;
	}

	@XmlElement
	public List<RepoModule> getList() {
		return list;
	}
	
}

/*
 * Marshals a request for one environment with one module, then checks the element names and their
 * order in the resulting XML.
 */
package it.smi.palmax.license.modrequest.jaxb;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;

class GpmEnvelopeTest {

	@Test
	void marshalsWithTheAnnotatedNames() throws Exception {
		RequestEnv env = new RequestEnv("AMB1", "01234567890", "CLI1");
		env.getModules().add(new RequestMod("FY"));
		Request request = new Request();
		request.setSerialNumber("SER1");
		request.setProduct("F");
		request.setVersion("1.0");
		request.setEnvironments(List.of(env));
		GpmEnvelope envelope = new GpmEnvelope();
		envelope.setInputs(request);

		StringWriter xml = new StringWriter();
		// Wrapping the envelope in a JAXBElement gives the root element its name; Request is
		// registered in the context as well.
		JAXBContext.newInstance(GpmEnvelope.class, Request.class).createMarshaller().marshal(
				new JAXBElement<>(new QName("GpmEnvelope"), GpmEnvelope.class, envelope), xml);

		// The expected order (serial, environment, product, version) comes from the classes, not
		// from the order of the setter calls above.
		assertTrue(xml.toString().contains("<Seriale>SER1</Seriale><AmbDat><Lib>AMB1</Lib><PIVA>01234567890</PIVA>"
				+ "<CodCli>CLI1</CodCli><Moduli><CodMod>FY</CodMod></Moduli></AmbDat><Prodotto>F</Prodotto><Vers>1.0</Vers>"),
				xml.toString());
	}
}

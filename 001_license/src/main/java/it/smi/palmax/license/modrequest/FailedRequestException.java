/*
 * Checked exception whose message joins a status code and its reason phrase; for example 404 and
 * "Not Found" give "404: Not Found".
 */
package it.smi.palmax.license.modrequest;

public class FailedRequestException extends Exception{

	private static final long serialVersionUID = 7581291352845493652L;

	public FailedRequestException(int statusCode, String reasonPhrase) {
		super(String.format("%d: %s", statusCode, reasonPhrase));
	}
}

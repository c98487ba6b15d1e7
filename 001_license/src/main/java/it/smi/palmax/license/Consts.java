/*
 * Holds the plugin id and a VAT query template whose leftover %s later takes an environment's
 * library name.
 */
package it.smi.palmax.license;

public final class Consts {
	public static final String PLUGIN_ID = "it.smi.palmax.license";

	static public final String ENVIRONMENT_VAT_TABLE = "smtab00f";

	static public final String ENVIRONMENT_VAT_QUERY = String.format(
			"select trim(substring(xdattb,9,22)) from %%s.%s where xtiptb = '01DV' and xcodtb='D'",
			Consts.ENVIRONMENT_VAT_TABLE);
}

/*
 * Holds the license plugin's Italian user-facing texts as static strings: errors, progress
 * messages, prompts and button captions.
 */
package it.smi.palmax.license;

/**
 * MsgFyModuleMissing, MsgFyModuleExpired, PROXY_SETTINGS_LINK_MSG and CLOSE_BUTTON_LABEL are
 * final; every other field here is a plain static that any code can reassign.
 */
public class Labels {
	public static String Error = "Errore";

	public static String InstallingDownloadedLicense = "Installo la licenza scaricata.";

	public static String LicenseUpdateCheck = "Controllo aggiornamenti per le licenze.";

	public static String MsgErrorContactingServer = "Errore nel contattare il server.";

	public static String MsgErrorInstallingLicense = "Errore nell'installare la licenza per uno o più ambienti.";

	public static String MsgNoUpdateFound = "Nessuna nuova licenza trovata.";

	public static String SearchingRepositoryForLicenses = "Interrogo il repository delle licenze";

	public static String MsgExpiredLicenseOnlyViewMode = "Licenza scaduta. Alcune funzionalità non saranno disponibili.";

	public static String MsgMissingLicense = "Licenza mancante.";

	public static final String MsgFyModuleMissing = "Manca la licenza del modulo FY.";

	public static final String MsgFyModuleExpired = "La licenza del modulo FY è scaduta. Alcune funzionalità non saranno disponibili.";

	public static final String PROXY_SETTINGS_LINK_MSG = "<a>Modifica impostazioni Proxy</a>";

	public static final String CLOSE_BUTTON_LABEL = "Chiudi";

	/**
	 * Format template taking three %s arguments in order (system, environment, VAT number); %n
	 * only becomes a line separator once passed through String.format or an equivalent.
	 */
	public static String MsgWantToContactDeployService = "Licenza non trovata per :%n   sistema: %s ambiente: %s partita IVA: %s.%nSi desidera contattare il servizio di rilascio licenze per l’eventuale installazione automatica delle stesse ?%nAttenzione: verrano (re)installate le licenze per tutti gli ambienti.";

	public static String Attention = "Attenzione";

	public static String MsgForcedUpdateRequired = "Si richiede un aggiornamento forzato della licenza: procedere?";

	public static String MsgSuccessfulInstallation = "Licenze installate con successo";

	public static String MsgUserEndedInstallation = "Installazione della licenza interrotta da utente";
}

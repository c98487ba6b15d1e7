/*
 * Creates its workbench on first call, with a single proxy preference page, whereas Eclipse's
 * getWorkbench throws IllegalStateException when no workbench is running.
 */
package org.eclipse.ui;

import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Stand-in del workbench Eclipse, il programma ospite che carica il plug-in: solo ciò che chiama
 * WantContactServiceDialog, un PreferenceManager con la pagina del proxy.
 */
public final class PlatformUI {

	public static final class Workbench {

		private final PreferenceManager preferenceManager = new PreferenceManager();

		private Workbench() {
			preferenceManager.addToRoot(new PreferenceNode("org.eclipse.ui.net.NetPreferences", new PreferencePage("Proxy") {

				@Override
				protected Control createContents(Composite parent) {
					Label label = new Label(parent, SWT.NONE);
					label.setText("Impostazioni del proxy di rete");
					return label;
				}
			}));
		}

		public PreferenceManager getPreferenceManager() {
			return preferenceManager;
		}
	}

	private static Workbench workbench;

	private PlatformUI() {
	}

	public static synchronized Workbench getWorkbench() {
		if (workbench == null) {
			workbench = new Workbench();
		}
		return workbench;
	}
}

/*
 * Yes/No question dialog that also offers a link to the workbench network proxy preferences, so
 * the user can adjust connection settings before answering. The constructor fixes the buttons and
 * shell style, and create sets the window title once the shell exists. createCustomArea adds the
 * link, whose selection opens a PreferenceDialog preselected on the proxy page.
 */
package it.smi.palmax.license.ui;

import it.smi.palmax.license.Labels;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class WantContactServiceDialog extends MessageDialog {

	/**
	 * Id of the platform network preference page that openProxyPreferenceDialog selects.
	 */
	private static String PROXY_PAGE_ID = "org.eclipse.ui.net.NetPreferences";
	private String title;

	public WantContactServiceDialog(Shell parentShell, String title, String message) {
		// Default button index 0 makes "Si" the default, and open() returns the pressed button's
		// index: 0 for "Si" and 1 for "No".
		super(parentShell, title, null /* no image */, message, MessageDialog.QUESTION, new String[] { "Si", "No" }, 0);

		// Replaces the shell style inherited from MessageDialog with close and resize only.
		setShellStyle(SWT.CLOSE | SWT.RESIZE);
		this.title = title;
	}

	@Override
	public void create() {
		super.create();
		// The title is set again here because the shell only exists after super.create() has built
		// it.
		getShell().setText(title);
	}

	@Override
	protected Control createCustomArea(Composite parent) {
		Composite proxy = new Composite(parent, SWT.NONE);
		// The composite uses horizontal spacing only and sits right-aligned at the bottom of the
		// custom area.
		GridLayoutFactory.fillDefaults().spacing(LayoutConstants.getSpacing().x, 0).applyTo(proxy);
		proxy.setLayoutData(new GridData(SWT.RIGHT, SWT.END, true, false));

		Link link = new Link(proxy, SWT.NONE);
		link.setText(Labels.PROXY_SETTINGS_LINK_MSG);
		link.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				openProxyPreferenceDialog();
			}

		});

		// The link composite is added straight to parent, and the base class's custom-area result
		// is returned unchanged.
		return super.createCustomArea(parent);
	}

	public int openProxyPreferenceDialog() {

		// Uses the current thread's display when there is one, otherwise the default display, to
		// find an active shell to parent the preference dialog.
		Display d = Display.getCurrent();
		if (d == null) {
			d = Display.getDefault();
		}

		PreferenceManager mng = PlatformUI.getWorkbench().getPreferenceManager();
		PreferenceDialog dlg = new PreferenceDialog(d.getActiveShell(), mng);
		dlg.setSelectedNode(PROXY_PAGE_ID);

		// Blocks until the preference dialog closes and returns its return code, such as Window.OK
		// or Window.CANCEL.
		return dlg.open();
	}

}

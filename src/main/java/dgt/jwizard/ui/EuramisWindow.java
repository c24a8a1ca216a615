package dgt.jwizard.ui;

import dgt.lib.SoapCall;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

public class EuramisWindow extends JFrame {

	protected JList<File> finalizeListBox;
	private JWizard mainWindow;

	/**
	 * Creates a window to send translated files to Euramis and Tradesk
	 */
	@SuppressWarnings("serial")
	public EuramisWindow(final JWizard mainWindow) {
		super("Send to TRAdesk - Euramis");
		this.mainWindow = mainWindow;
		setBounds(0, 0, 600, 400);
		getContentPane().setLayout(null);
		// ESCAPE - close
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), "ESCAPE");
		getRootPane().getActionMap().put("ESCAPE", new AbstractAction() {
			public void actionPerformed(final ActionEvent e) {
				// Sending WINDOW_CLOSING makes Escape follow the same close handling as the title
				// bar button.
				dispatchEvent(new WindowEvent(EuramisWindow.this, WindowEvent.WINDOW_CLOSING));
			}
		});
		// center window on screen
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		// Centered, then moved 50 pixels right and down.
		setLocation(dim.width / 2 - this.getSize().width / 2 + 50, dim.height / 2 - this.getSize().height / 2 + 50);

		// List of Finalized files in the center of the window
		// - is initialized with files in Target Folder of current project
		finalizeListBox = new JList<File>(new DefaultListModel<File>());
		finalizeListBox.setBounds(165, 20, 400, 320);
		getContentPane().add(finalizeListBox);
		// try to put current project files already here
		// Sends an alert if the project has not already been created
		File path = new File(mainWindow.GLOBAL_CONFIG.getProperty("paths.OmegaTprojetsPath") + File.separator + mainWindow.fdProject.getText().trim());
		// Returning here skips creating all buttons, so the window shows only the empty list.
		if ( !path.exists() ) {
			JOptionPane.showMessageDialog(null, "Project '" + mainWindow.fdProject.getText() + "' does not exist yet !!!", "alert", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// populate the list with files from project folder
		try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(Paths.get(path.toString() + File.separator + "target"), "*.*")) {
			for (Path p : dirStream) {
				((DefaultListModel<File>) finalizeListBox.getModel()).addElement(p.toFile());
			}
		} catch ( Exception ex ) {
			// the list stays as filled so far if the target folder cannot be read
		}

		////////////////////////////////////////////////////////////////////////////////////////////////
		// Panel to manage the list of Finalized files
		JPanel pFilesList = new JPanel();
		pFilesList.setBorder(new TitledBorder("Files List"));
		pFilesList.setLayout(null);
		pFilesList.setBounds(10, 15, 140, 130);
		getContentPane().add(pFilesList);

		// Add button to get more files from target folder
		SwingUtils.createButton(pFilesList, "&Add", "Add document to list", new Rectangle(25, 25, 85, 25), null, this::Add);

		// Remove button to remove selected files
		SwingUtils.createButton(pFilesList, "&Remove", "Remove selected document from list", new Rectangle(25, 55, 85, 25), null,
				ev -> SwingUtils.RemoveFromJList(EuramisWindow.this, finalizeListBox));

		// Clear button to clear list of translated files
		SwingUtils.createButton(pFilesList, "&Clear", "Clear list of documents", new Rectangle(25, 85, 85, 25), null,
				ev -> ((DefaultListModel<?>) finalizeListBox.getModel()).removeAllElements());

		// To Euramis button to send memories to Euramis
		SwingUtils.createButton(getContentPane(), "To &Euramis", "Send Memories to Euramis", new Rectangle(20, 250, 130, 25), null, this::SendToEuramis);

		// To Tradesk button to send documents to Tradesk
		SwingUtils.createButton(getContentPane(), "To &TRAdesk", "Send documents to TRAdesk", new Rectangle(20, 280, 130, 25), null, this::SendToTradesk);
	}
	
	
	/**
	 * Adds files to the finalizeListBox from the Target Folder
	 */
	private void Add(ActionEvent ev) {
		// create filechooser on the project target folder and wait for user input
		String path = mainWindow.GLOBAL_CONFIG.getProperty("paths.OmegaTprojetsPath") + File.separator + mainWindow.fdProject.getText() + File.separator + "target";
		JFileChooser fChooser = new JFileChooser(new File(path));
		fChooser.setMultiSelectionEnabled(true);
		fChooser.setFileFilter(new FileNameExtensionFilter("Dossiers (*.docx;*.xls?;*.pptx;*.xml;*.htm?;*.sdlxliff;*.xliff)", "docx", "xlsx", "pptx", "xml", "htm", "html",
				"xliff", "xlf", "sdlxliff"));

		// The chooser reopens after every approved selection, so the user can add from several
		// folders until cancelling.
		while (fChooser.showOpenDialog(EuramisWindow.this) == JFileChooser.APPROVE_OPTION) {
			File[] selected = fChooser.getSelectedFiles();
			if ( selected == null || selected.length == 0 ) {
				break;
			}

			DefaultListModel<File> model = ((DefaultListModel<File>) finalizeListBox.getModel());
			for (File f : selected) {
				// Duplicates are detected by File equality, i.e. by the same path.
				if ( !model.contains(f) )
					model.addElement(f);
			}
		}
	}
	
	/*
	/ TMX file patterns:
	/    requester-year-number-part-part-language
	/  if wizard.EuramisProject = true then files are aligned within the project subfolder; else
	/  files are directly deposited in the alignment path
	*/
	private Pattern TMX_PTN_1 = Pattern.compile("(\\w+)-(\\d+)-(\\d+)-(\\d\\d)-(\\d\\d)-(\\w\\w-\\w\\w\\w-\\d\\d)");
	/**
	 * Groups are nested, so for "shpo-2012-00445-01-00-EN-FRA-00" group 1 is the whole name, group
	 * 3 is "shpo-2012-00445" and group 4 is "shpo"; the dossier paths below rely on this
	 * numbering.
	 */
	private Pattern TMX_PTN_2 = Pattern.compile("((((\\w+)-\\d+-\\d+)-\\d\\d-\\d\\d)-\\w\\w-\\w\\w\\w-\\d\\d)");
	
	/**
	 * Copies all tmx from the project Euramis folder to the Euramis alignment path and to the
	 * pret and final folders under Path.Dossiers, then moves them into the project "sent" folder.
	 *
	 * - align nomenclature:   SAVE_USERNAME_requester-year-numberpartpart-src-tra-EXP.tmx
	 * - store tmx nomenclature:
	 * Path.Dossiers
	 * /requester
	 * /requester-year-number
	 * /pret
	 * /tmx name-src-tra.tmx
	 * /final
	 * /tmx name-src-tra.tmx
	 */
	private void SendToEuramis(ActionEvent ev) {
		String alignDir = mainWindow.GLOBAL_CONFIG.getProperty("Path.Euramis4Alignment");
		// Only the exact lowercase "true" adds the project subfolder.
		if ( "true".equals(mainWindow.GLOBAL_CONFIG.getProperty("wizard.EuramisProject")) ) {
			alignDir += File.separator + mainWindow.fdProject.getText();
		}
		String path = mainWindow.GLOBAL_CONFIG.getProperty("paths.OmegaTprojetsPath") + File.separator + mainWindow.fdProject.getText() + File.separator + "Euramis";
		// Only names ending in ".tmx" are listed, so the "sent" subfolder is not picked up again.
		try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(Paths.get(path), "*.tmx")) {
			int count = 0;
			for (Path curFile : dirStream) {
				Matcher matcher1 = TMX_PTN_1.matcher(curFile.toString());
				Matcher matcher2 = TMX_PTN_2.matcher(curFile.toString());
				// every file has an alignment output
				String euramisFile = alignDir + File.separator + "SAVE_" + System.getProperty("user.name").toUpperCase() + "_";
				// the file goes into the final folder under Path.Dossiers
				String finalFile = mainWindow.GLOBAL_CONFIG.getProperty("Path.Dossiers") + File.separator;
				// the file goes into the pret folder under Path.Dossiers
				String pretFile = mainWindow.GLOBAL_CONFIG.getProperty("Path.Dossiers") + File.separator;
				// find() scans the full path string, not just the file name, so a matching
				// directory name also counts. Both patterns describe the same shape, so they
				// succeed or fail together.
				if ( matcher1.find() && matcher2.find() ) {
					// Parts 3, 4 and 5 are joined without dashes, e.g. shpo, 2012, 00445, 01, 00
					// with EN and FR selected gives "SAVE_USER_shpo-2012-004450100-EN-FR-EXP.tmx".
					euramisFile += matcher1.group(1) + "-" + matcher1.group(2) + "-" + matcher1.group(3) + matcher1.group(4) + matcher1.group(5) + "-" + mainWindow.srcBox.getSelectedItem()
							+ "-" + mainWindow.traBox.getSelectedItem() + "-EXP.tmx";
					finalFile += matcher2.group(4) + File.separator + matcher2.group(3) + File.separator + "final" + File.separator + matcher2.group(1) + "-"
							+ mainWindow.srcBox.getSelectedItem() + "-" + mainWindow.traBox.getSelectedItem() + ".tmx";
					pretFile += matcher2.group(4) + File.separator + matcher2.group(3) + File.separator + "pret" + File.separator + matcher2.group(1) + "-"
							+ mainWindow.srcBox.getSelectedItem() + "-" + mainWindow.traBox.getSelectedItem() + ".tmx";
				} else {
					// Names outside the pattern keep their own name and go straight into final and
					// pret under Path.Dossiers, with no requester folders.
					euramisFile += curFile.getFileName();
					finalFile += "final" + File.separator + curFile.getFileName();
					pretFile += "pret" + File.separator + curFile.getFileName();
				}
				// copies in Euramis Alignment
				Files.copy(curFile, Paths.get(euramisFile), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
				// copies to /pret/ output
				Files.copy(curFile, Paths.get(pretFile), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
				// copies to /final/ output
				Files.copy(curFile, Paths.get(finalFile), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
				// moves the file into the local "sent" folder
				new File(path + File.separator + "sent").mkdirs();
				Files.move(curFile, Paths.get(path + File.separator + "sent" + File.separator + curFile.getFileName()), StandardCopyOption.REPLACE_EXISTING);
				// Each message overwrites the previous one, and the count below replaces the last.
				mainWindow.msgArea.setText("" + curFile + " sent to Euramis");
				count++;
			}
			mainWindow.msgArea.setText("" + count + " file(s) sent to Euramis");
		} catch ( Exception e ) {
			JOptionPane.showMessageDialog(null, e.getMessage(), "alert", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Sends the translated files to Tradesk, based on the "Tradesk.method" configuration parameter.
	 */
	private void SendToTradesk(ActionEvent ev) {
		String method = mainWindow.GLOBAL_CONFIG.getProperty("Tradesk.method");
		// Both values are checked separately. Any other value of Tradesk.method, or none, sends
		// nothing.
		if ( "server".equalsIgnoreCase(method) ) {
			try {
				SendToTradeskServer();
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this, e.getMessage(), "alert", JOptionPane.ERROR_MESSAGE);
			}
		}
		if ( "file".equalsIgnoreCase(method) ) {
			SendToTradeskPath();
		}
	}

	/**
	 * The greedy ".+" takes up to the last "-yyyy-nnnnn-", e.g.
	 * "shpo-2012-00445-10-00-RO-RE-00.xlsx" gives "shpo-2012-00445".
	 */
	private Pattern DOSSIER_PTN_1 = Pattern.compile("^(.+-\\d{4}-\\d{5})-");
	/**
	 * Groups: requester, year, number, version, part, language, document type, subpart, extension.
	 * "shbm-2008-03001-00-00-FR-CU-00.docx" matches. A subpart with a letter, as in "00B.pptx",
	 * does not, because two digits must be followed by the dot.
	 */
	private Pattern DOSSIER_PTN_2 = Pattern.compile(
			"^(\\w+)-(\\d{4})-(\\d{5})-(\\d\\d)-(\\d\\d)-(\\w\\w)-(\\w+)-(\\d\\d)\\.(\\w+)");

	/**
	 * Copies all files from finalizeListBox to the proper folder in Tradesk indicated by
	 * "Paths.Tradesk" configuration parameter.
	 * The resulting folder is "paths.Tradesk"\"requester"-"year"-"number"\"full fileName"
	 *
	 * File name pattern with optional subpart letters:
	 *
	 *  shbm-2008-03001-00-00-FR-CU-00.docx
	 *  shpo-2012-00445-00-00-BG-RE-02.docx
	 *  shpo-2012-00445-10-00-RO-RE-00.xlsx
	 *  shpo-2012-00445-08-00-FR-RE-00.ppt
	 *  shmu-2012-xxxxx-00-00-XX-XX-00B.pptx
	 *
	 * Where filename is:
	 * req-year-number-part1-part2-lan-doctype-subpart.extension
	 */
	private void SendToTradeskPath() {
		ListModel<File> model = finalizeListBox.getModel();
		File tradeskPath = new File(mainWindow.GLOBAL_CONFIG.getProperty("Paths.Tradesk"));
		for (int i = 0; i < model.getSize(); i++) {
			File f = model.getElementAt(i);
			// extract project dir
			Matcher matcher1 = DOSSIER_PTN_1.matcher(f.getName());
			// Without a match the folder is named after the file itself.
			String projDir = matcher1.find() ? matcher1.group(1) : f.getName();
			File tradeskProjFile = new File(tradeskPath, projDir + File.separator + f.getName());
			if ( tradeskProjFile.exists() ) {
				if (
						JOptionPane.showConfirmDialog(this, f.getName() + "\n is already present in TRADESK!\n Would you replace it?", 
								"Ext: Send to TRADESK", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION
						)
				{
					mainWindow.msgArea.setText(f.getName() + " has not been replaced into TRADESK");
				} else {
					try {
						// REPLACE_EXISTING is required here because the target is known to exist.
						Files.copy(f.toPath(), tradeskProjFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
						mainWindow.msgArea.setText(f.getName() + " has been replaced into TRADESK");
					} catch ( Exception e ) {
						mainWindow.msgArea.setText(e.getMessage());
					}
				}
			} else {
				try {
					// Creates the requester-year-number folder on the first file of a dossier.
					tradeskProjFile.getParentFile().mkdirs();
					Files.copy(f.toPath(), tradeskProjFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
					mainWindow.msgArea.setText(f.getName() + " has been added into TRADESK");
				} catch ( Exception e ) {
					mainWindow.msgArea.setText(e.getMessage());
				}
			}
		}
	}

	private SoapCall caller = null;

	/**
	 * Uses the SoapCall class to send the doc to Tradesk, replacing them if they already exist.
	 */
	private void SendToTradeskServer() throws Exception {
		// The SoapCall is built once per window from the configuration read at that moment, and
		// reused on later clicks.
		if ( caller == null ) {
			// Create SoapCall class instance
			if ( "true".equalsIgnoreCase(mainWindow.GLOBAL_CONFIG.getProperty("http.secure")) ) {
				caller = new SoapCall(mainWindow.GLOBAL_CONFIG.getProperty("http.Namespace.eu"),
						mainWindow.GLOBAL_CONFIG.getProperty("http.CATproxy.url"), mainWindow.GLOBAL_CONFIG.getProperty("http.CATproxy.user"),
						mainWindow.GLOBAL_CONFIG.getProperty("http.CATproxy.pass"));
			} else {
				caller = new SoapCall(mainWindow.GLOBAL_CONFIG.getProperty("http.Namespace.eu"), mainWindow.GLOBAL_CONFIG.getProperty("http.CATproxy.url"));
			}
		}

		ListModel<File> model = finalizeListBox.getModel();
		// An exception for one file propagates to SendToTradesk and stops all remaining files.
		for (int i = 0; i < model.getSize(); i++) {
			File f = model.getElementAt(i);
			// do a call to searchDocuments to get the UID (if exists)
			String docUid = GetDocUid(f);
			// A null or blank UID is treated as "not yet in Tradesk".
			if ( docUid == null || docUid.trim().length() == 0 ) {
				// Upload document to Tradesk
				TradeskAdd(f);
			} else {
				// Replace the existing document in Tradesk
				TradeskReplace(f, docUid);
			}
		}
	}

	/**
	 * Builds the Tradesk request parameters from the dossier file name
	 */
	private Map<String, Object> FileToTradeskParams(File f, boolean withName) throws Exception {
		Matcher matcher1 = DOSSIER_PTN_2.matcher(f.getName());
		if ( !matcher1.find() ) {
			throw new Exception("Not a valid Tradesk dossier name: " + f.getName());
		}
		Map<String, String> reqRef = new HashMap<>();
		reqRef.put("requester", matcher1.group(1));
		reqRef.put("year", matcher1.group(2));
		reqRef.put("number", matcher1.group(3));

		Map<String, Object> cmdRef = new HashMap<>();
		cmdRef.put("requestReference", reqRef);
		cmdRef.put("version", matcher1.group(4));
		// "part" goes into the nested requestReference map, not the command map. The map was
		// already added by reference, so adding to it now still reaches the request.
		reqRef.put("part", matcher1.group(5));
		cmdRef.put("subpart", matcher1.group(8));
		cmdRef.put("language", matcher1.group(6));
		cmdRef.put("documentType", matcher1.group(7));
		if ( withName ) {
			cmdRef.put("filename", f.getName());
			cmdRef.put("format", matcher1.group(9));
		}

		return cmdRef;
	}

	/**
	 * Executes a Tradesk query based on the file data to find out a Tradesk docUid
	 *
	 * @param f
	 *           file to search
	 * @return Tradesk docUid if it exists, null otherwise
	 */
	private String GetDocUid(File f) throws Exception {
		return SoapCall.findElementContent(caller.call("searchDocuments", FileToTradeskParams(f, false), null), "docUID|documentUID");
	}

	/**
	 * Adds the file to Tradesk
	 */
	private void TradeskAdd(File f) throws Exception {
		mainWindow.msgArea.setText("Adding " + f.getName() + " to TRADESK");

		Map<String, Object> cmdRef = FileToTradeskParams(f, true);
		cmdRef.put("username", System.getProperty("user.name"));
		cmdRef.put("file", encodeFile(f));
		caller.call("addDocument", cmdRef, null);
	}

	/**
	 * Replaces the file to Tradesk
	 *
	 * @param docUid
	 *           the Tradesk UUID of the document to replace
	 */
	private void TradeskReplace(File f, String docUid) throws Exception {
		// Declining leaves the document untouched with no message.
		if (
				JOptionPane.showConfirmDialog(this, f.getName() + "\n is already present in TRADESK!\n Would you replace it?", 
						"Ext: Send to TRADESK", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION
				)
		{
			return;
		}
		mainWindow.msgArea.setText("Replacing " + f.getName() + " into TRADESK");

		Map<String, Object> cmdRef = new HashMap<>();
		cmdRef.put("username", System.getProperty("user.name"));
		cmdRef.put("file", encodeFile(f));
		cmdRef.put("filename", f.getName());
		cmdRef.put("documentUID", docUid);
		caller.call("replaceDocument", cmdRef, null);
	}

	private String encodeFile(File theFile) throws IOException {
		try (InputStream input = new FileInputStream(theFile)) {
			byte[] fileContent = new byte[(int) theFile.length()];
			// readFully fails on a short read; the error stops the upload and reaches the alert
			new DataInputStream(input).readFully(fileContent);
			// The whole file is held in memory and grows by 4/3 when encoded, e.g. 3 MB becomes a
			// 4 MB string.
			return Base64.getEncoder().encodeToString(fileContent);
		}
	}
}

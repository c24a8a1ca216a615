/*
 * Builds a window with three columns of shared memories: those the server lists for the selected
 * source and target languages, those linked to the current project as
 * <name>-<src>-<tra>.properties files in its tm folder, and those this user owns, read from a
 * pipe-separated personal setting. Each server action joins the configured server address to a
 * command template, replaces $src$, $tra$ and $projname$, and reads the reply line by line.
 * Connecting writes the reply as the link file, and creates the memory first if the plain connect
 * throws. Disconnecting deletes that file, and deleting drops the memory on the server and then
 * disconnects it locally. All three lists are filled once, in the constructor, from the main
 * window's language boxes, project field and configuration.
 */
package dgt.jwizard.ui;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.openide.awt.Mnemonics;

public class TeambaseWindow extends JFrame {

	/**
	 * Source of every setting used here: both configurations, the source and target language
	 * boxes, the project name field and the message area.
	 */
	private JWizard mainWindow = null;
	
	/**
	 * Filled from the server's list reply, so it holds only memories for the language pair
	 * selected when the window opened.
	 */
	private JList<String> sharedList = null;
	private JList<String> projMemList = null;
	private JList<String> ownMemList = null;

	/**
	 * Editable, so a memory name not in the list can be typed in and passed to Connect as
	 * $projname$.
	 */
	private JTextField sharedChoice = null;
	private JTextField projMemChoice = null;
	private JTextField ownMemChoice = null;
	
	/**
	 * Only its label carries state: "Read/Write" or "Read" decides the update flag sent by
	 * ConnectToSelected.
	 */
	private JButton modeBtn = null;
	/**
	 * Shows and toggles the update flag stored in the selected project link file.
	 */
	private JButton projModeBtn = null;
	
	
	
	public TeambaseWindow(JWizard mainWindow){
		super("TeamBase Memories");
		this.mainWindow = mainWindow;
		
		
		setBounds(0, 0, 1080, 480);
		// A null layout means nothing is placed automatically, so every component below gets
		// explicit pixel bounds inside the 1080x480 frame.
		getContentPane().setLayout(null);	

		
		/*
		 * Memories available online
		 */
		JLabel lAv = new JLabel("Available shared memories");
		getContentPane().add(lAv);
		lAv.setBounds(5, 5, 345, 15);
		
		sharedList = new JList<String>(new DefaultListModel<String>());
		getContentPane().add(sharedList);
		sharedList.setBounds(3, 20, 345, 360);

		sharedChoice = new JTextField();
		getContentPane().add(sharedChoice);
		sharedChoice.setBounds(5, 382, 200, 25);

		sharedList.addListSelectionListener(ev-> sharedChoice.setText(sharedList.getModel().getElementAt(sharedList.getSelectedIndex())));
		
		
		modeBtn = SwingUtils.createButton(getContentPane(), "Re&ad/Write", "", new Rectangle(209, 382, 138, 25), null,
				ev->{
					// Mnemonics.setLocalizedText drops the '&' from the label, so getText()
					// returns "Read/Write" without it and this comparison works.
					if (modeBtn.getText().equals("Read/Write"))
						Mnemonics.setLocalizedText(modeBtn, "R&ead");
					else
						Mnemonics.setLocalizedText(modeBtn, "Re&ad/Write");
		});
		
		SwingUtils.createButton(getContentPane(), "Connect &To Shared", "", new Rectangle(5, 412, 343, 25), null,this::Connect);
		
		
		try{

			// The lazy group stops at the first closing quote, and find() is called once per line,
			// so only the first name on each reply line is listed.
			final Pattern PTN_NAME = Pattern.compile("name='(.+?)'");
			
			DefaultListModel<String> model = (DefaultListModel<String>)sharedList.getModel();
			
			String url = mainWindow.GLOBAL_CONFIG.getProperty("teambase.memrest.server") +
					mainWindow.GLOBAL_CONFIG.getProperty("teambase.memrest.command.list");
			
			url = url.replace("$src$", mainWindow.srcBox.getSelectedItem().toString()).replace("$tra$", mainWindow.traBox.getSelectedItem().toString());
			
			// A failure here, or an unset config key, skips the remaining lines; names already
			// added stay in the list and the dialog below reports the error.
			try(BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream()));){

				String line;
				while ((line = reader.readLine()) != null) {
					Matcher m = PTN_NAME.matcher(line);
				    if (m.find()){
				    	model.addElement(m.group(1));					    	
				    }
				}
				
			}
			
		}catch(Exception ex){
			JOptionPane.showMessageDialog(null, ex.getMessage(), "alert", JOptionPane.ERROR_MESSAGE);
		}
		
		/*
		 * Memories already linked to project
		 */
		JLabel lProjMem = new JLabel("Shared memories linked to my project");
		getContentPane().add(lProjMem);
		lProjMem.setBounds(355, 5, 345, 15);
		
		projMemList = new JList<String>(new DefaultListModel<String>());
		getContentPane().add(projMemList);
		projMemList.setBounds(353, 20, 345, 360);

		projMemChoice = new JTextField();
		getContentPane().add(projMemChoice);
		projMemChoice.setBounds(355, 382, 200, 25);
		projMemChoice.setEditable(false);

		projMemList.addListSelectionListener(ev-> {
				projMemChoice.setText(projMemList.getModel().getElementAt(projMemList.getSelectedIndex()));
				// With projects path P, project "demo" and languages en and fr, selecting "legal"
				// reads P/demo/tm/legal-en-fr.properties.
				String memFile = mainWindow.GLOBAL_CONFIG.getProperty("paths.OmegaTprojetsPath") + File.separator + 
						mainWindow.fdProject.getText().trim() + File.separator + "tm" + File.separator +
						projMemList.getModel().getElementAt(projMemList.getSelectedIndex())+"-" +
						mainWindow.srcBox.getSelectedItem().toString() + "-" + 
						mainWindow.traBox.getSelectedItem().toString() + ".properties";

				try(FileInputStream fis  = new FileInputStream(memFile);){
					Properties prop =  new Properties();
					prop.load(fis);
					// An absent "update" key, or any value other than exactly "false", is shown as
					// Read/Write.
					if (!"false".equals(prop.getProperty("update")))
						Mnemonics.setLocalizedText(projModeBtn, "Re&ad/Write");
					else
						Mnemonics.setLocalizedText(projModeBtn, "R&ead");
				}catch(Exception ex){}
				
			});

		projModeBtn = SwingUtils.createButton(getContentPane(), "Re&ad/Write", "", new Rectangle(559, 382, 138, 25), null,
				ev->{
					if (projMemList.getSelectedIndex() < 0) return;
					// The label is toggled before the file is written, so the value saved below is
					// the new mode.
					if (projModeBtn.getText().equals("Read/Write"))
						Mnemonics.setLocalizedText(projModeBtn, "R&ead");
					else
						Mnemonics.setLocalizedText(projModeBtn, "Re&ad/Write");
						String memFile = mainWindow.GLOBAL_CONFIG.getProperty("paths.OmegaTprojetsPath") + File.separator + 
								mainWindow.fdProject.getText().trim() + File.separator + "tm" + File.separator +
								projMemList.getModel().getElementAt(projMemList.getSelectedIndex())+"-" +
								mainWindow.srcBox.getSelectedItem().toString() + "-" + 
								mainWindow.traBox.getSelectedItem().toString() + ".properties";
						try{
							Properties prop =  new Properties();
							// The existing properties are loaded first so that rewriting the file
							// keeps every key except "update".
							try(FileInputStream fis  = new FileInputStream(memFile);){
								prop.load(fis);
							}
							prop.setProperty("update", Boolean.toString("Read/Write".equals(projModeBtn.getText())));
							try(FileOutputStream fos  = new FileOutputStream(memFile);){
								prop.store(fos, "");
							}

						}catch(Exception ex){
							// not saved: the button shows the mode it had
							Mnemonics.setLocalizedText(projModeBtn, projModeBtn.getText().equals("Read/Write") ? "R&ead" : "Re&ad/Write");
							JOptionPane.showMessageDialog(null, ex.getMessage(), "alert", JOptionPane.ERROR_MESSAGE);
						}

		});

		SwingUtils.createButton(getContentPane(), "Disconnect &From Shared", "", new Rectangle(355, 412, 343, 25), null,this::Disconnect);

		try{
		
			String projPath = mainWindow.GLOBAL_CONFIG.getProperty("paths.OmegaTprojetsPath") + File.separator + 
								mainWindow.fdProject.getText().trim() + File.separator + "tm";
			// A glob such as "*-en-fr.properties" matches only link files for the current language
			// pair.
			String pattern = "*-" + mainWindow.srcBox.getSelectedItem().toString() + "-" + mainWindow.traBox.getSelectedItem().toString() + ".properties";
			DefaultListModel<String> model = (DefaultListModel<String>)projMemList.getModel();
			
			try(DirectoryStream<Path> dirStream = Files.newDirectoryStream(Paths.get(projPath),pattern);){
				for (Path p : dirStream) {
				    // pattern.substring(1) drops the leading "*", leaving
				    // "-<src>-<tra>.properties"; the file name before it is kept, so with en and fr
				    // the file "legal-en-fr.properties" is listed as "legal".
				    String name = p.getFileName().toString();
				    model.addElement(name.substring(0,name.lastIndexOf(pattern.substring(1))));
				}
			}
			
		}catch(Exception ex){
			JOptionPane.showMessageDialog(null, ex.getMessage(), "alert", JOptionPane.ERROR_MESSAGE);
		}

		/*
		 * Shared memories for which this user is administrator
		 */
		JLabel lOwnMem = new JLabel("Shared memories I own");
		getContentPane().add(lOwnMem);
		lOwnMem.setBounds(705, 5, 345, 15);
		
		DefaultListModel<String> ownModel = new DefaultListModel<String>();
		ownMemList = new JList<String>(ownModel);
		getContentPane().add(ownMemList);
		ownMemList.setBounds(703, 20, 345, 360);

		ownMemChoice = new JTextField();
		getContentPane().add(ownMemChoice);
		ownMemChoice.setBounds(705, 382, 345, 25);
		ownMemChoice.setEditable(false);
		

		ownMemList.addListSelectionListener(ev-> ownMemChoice.setText(ownMemList.getModel().getElementAt(ownMemList.getSelectedIndex())));

		SwingUtils.createButton(getContentPane(), "&Delete shared memory", "", new Rectangle(705, 412, 343, 25), null,this::Delete);


		// The setting holds names joined by '|'; split takes a regex, so the bar is escaped.
		if (mainWindow.PERSO_CONFIG.getProperty("ownedMemories") != null)
			for (String mem : mainWindow.PERSO_CONFIG.getProperty("ownedMemories").split("\\|")){
				ownModel.addElement(mem);
			}

	}
	
	private void Connect(ActionEvent ev){
		
		try{
			// Any exception from the plain connect, whether the server reports the memory missing
			// or something else fails, falls through to creating the memory.
			ConnectToSelected(false);
			
		}catch(Exception ex){
			
			try{
				
				String url = mainWindow.GLOBAL_CONFIG.getProperty("teambase.memrest.server") +
						mainWindow.GLOBAL_CONFIG.getProperty("teambase.memrest.command.createdb");
				
				url = url.replace("$src$", mainWindow.srcBox.getSelectedItem().toString()).replace("$tra$", mainWindow.traBox.getSelectedItem().toString());
				url = url.replace("$projname$", sharedChoice.getText());

				try(BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream()))){
					
					String line;
					while ((line = reader.readLine()) != null) {
						if (line.contains("failed")){
							// (\W) captures the quote-like character after "cause =" and \1
							// requires the same one to close, so `failed cause='disk full'` throws
							// "disk full". A "failed" line without this shape is ignored.
							Matcher m = Pattern.compile("cause\\s*=\\s*(\\W)(.+)\\1").matcher(line);
							if (m.find()){
								throw new Exception(m.group(2));
							}
						}
					}
				}
				// With true, the memory connected after a successful creation is also recorded as
				// owned.
				ConnectToSelected(true);
			}catch(Exception ex2){
				JOptionPane.showMessageDialog(null, ex2.getMessage(), "alert", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * The server reply is written line by line as the memory's properties file; a "project not
	 * found" line throws so that Connect falls back to creating the memory. Only a memory that
	 * this user has just created becomes one of the memories it owns.
	 */
	private void ConnectToSelected(boolean created) throws Exception{
		
		String url = mainWindow.GLOBAL_CONFIG.getProperty("teambase.memrest.server") +
				mainWindow.GLOBAL_CONFIG.getProperty("teambase.memrest.command.OmegaT-tm");
		
		url = url.replace("$src$", mainWindow.srcBox.getSelectedItem().toString()).replace("$tra$", mainWindow.traBox.getSelectedItem().toString());
		url = url.replace("$projname$", sharedChoice.getText());
		// This only takes effect when the command template contains the literal text
		// "update=true"; the Read label turns it into update=false.
		url = url.replace("update=true", "update="+Boolean.toString(modeBtn.getText().equals("Read/Write")));

		try(BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream()))){
			
			String projPath = mainWindow.GLOBAL_CONFIG.getProperty("paths.OmegaTprojetsPath") + File.separator + 
					mainWindow.fdProject.getText().trim() + File.separator + "tm" + File.separator +
					sharedChoice.getText()+"-" +
					mainWindow.srcBox.getSelectedItem().toString() + "-" + 
					mainWindow.traBox.getSelectedItem().toString() + ".properties";

			// The file is opened, and truncated, before any line is read. A not-found reply
			// therefore leaves the file holding the lines before it, and a later retry overwrites
			// it.
			try(PrintWriter out  = new PrintWriter(new FileOutputStream(projPath));){
			
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.contains("project not found"))
						throw new Exception("Memory does not exist");
					out.println(line);
				}
			}
		}
		
		/*
		 * Add shared memory to the memories owned by this user
		 */
		if (!created) return;
		String owned = mainWindow.PERSO_CONFIG.getProperty("ownedMemories");
		
		// A missing or blank setting starts a fresh list; otherwise the name is appended, so "a"
		// becomes "a|b".
		if (owned == null)
			owned = sharedChoice.getText();
		else if (owned.trim().length()==0)
			owned = sharedChoice.getText();
		else
			owned += "|"+sharedChoice.getText();
		
		mainWindow.PERSO_CONFIG.setProperty("ownedMemories", owned);
		// A relative path, so the file is written in the working directory. A failed save is
		// ignored, while the in-memory setting keeps the new name.
		try (FileOutputStream out = new FileOutputStream("user-config.properties")) {
			mainWindow.PERSO_CONFIG.store(out, "");
		}catch(Exception ex){}

	}

	
	private void Disconnect(ActionEvent ev){
		
		try{
			
			String projPath = mainWindow.GLOBAL_CONFIG.getProperty("paths.OmegaTprojetsPath") + File.separator + 
					mainWindow.fdProject.getText().trim() + File.separator + "tm";

			String fileName = projMemChoice.getText()+"-" + 
					mainWindow.srcBox.getSelectedItem().toString() + "-" + 
					mainWindow.traBox.getSelectedItem().toString() + ".properties";

			File f = new File(projPath + File.separator + fileName);
			// exists() is checked before delete() so that the message appears only when a link
			// file was really removed.
			boolean exist = f.exists();
			f.delete();
			if (exist)
				mainWindow.msgArea.setText("Disconnected from TeamBase memory "+projMemChoice.getText());
		}catch(Exception ex){
			JOptionPane.showMessageDialog(null, ex.getMessage(), "alert", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void Delete(ActionEvent ev){
		// A blank choice means nothing was selected in the owned list, so no request is sent.
		if (ownMemChoice.getText() == null) return;
		if (ownMemChoice.getText().trim().length() == 0) return;

		String url = mainWindow.GLOBAL_CONFIG.getProperty("teambase.memrest.server") +
				mainWindow.GLOBAL_CONFIG.getProperty("teambase.memrest.command.dropdb");
		
		url = url.replace("$src$", mainWindow.srcBox.getSelectedItem().toString()).replace("$tra$", mainWindow.traBox.getSelectedItem().toString());
		url = url.replace("$projname$", ownMemChoice.getText());

		try(BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream()))){
			
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.contains("failed")){
					Matcher m = Pattern.compile("cause\\s*=\\s*(\\W)(.+)\\1").matcher(line);
					if (m.find()){
						throw new Exception(m.group(2));
					}
				}
			}
			
		}catch(Exception ex){
			JOptionPane.showMessageDialog(null, ex.getMessage(), "alert", JOptionPane.ERROR_MESSAGE);
		}
		
		// Reached both after a successful drop and after the error dialog. The owned name is
		// copied into the linked-memory field so Disconnect deletes that memory's link file for
		// the current pair.
		projMemChoice.setText(ownMemChoice.getText());
		Disconnect(ev);
	}

}

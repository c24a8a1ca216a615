/*
 * Builds a revision panel with two button groups, one for the translator and one for the reviser,
 * that move OmegaT project folders between the local projects folder and shared folders named in
 * the main window's GLOBAL_CONFIG. Every action takes the project name from the main window's
 * project field and reports progress in its message area. When the main window's SECEM option is
 * selected, a fixed suffix is appended to the shared paths before browsing or choosing. Sending to
 * a reviser first exports project_save.tmx under a target file's name. A dialog then picks the
 * destination and the TMX files, mirrors the project with an external copy program, and seeds the
 * copy's tm/auto/draft folder.
 */
package dgt.jwizard.ui;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.border.TitledBorder;

/**
 * <p> Revision panel of the JWizard main window </p>
 *
 * <p> Sends projects to revision and gets revised projects back </p>
 *
 */
public class PanelRevision extends JPanel{

    /* Main window */
    private JWizard mainWindow;
    /* Panels for receive and send to revision */
    protected SubPanel panRevTranslator;
    protected SubPanel panRevRevisor;

    /**
    * <p>
    * Constructor of the Revision panel
    * </p>
    */
    public PanelRevision(JWizard mainWindow) {

        /* * * * * * * * * * * * * * * * * * 
        * Create the panels for Revision * 
        * * * * * * * * * * * * * * * * */
    	
	this.mainWindow = mainWindow;
				
    setBorder(new TitledBorder("REVISION"));
    // With no layout manager the sub-panels keep the absolute bounds set below: the translator
    // group at y 18 and the reviser group right under it at 18 + 150 = 168.
    setLayout(null);
    setBackground(JWizard.DEFAULT_BACKGROUND);
    
	// mainWindow must already be assigned here, because the SubPanel constructor calls
	// toggleSecem, which reads secemOption from it.
	panRevTranslator = new SubPanel("Translator");
	add(panRevTranslator);
	panRevTranslator.setBounds(8, 18, 125, 150);
	panRevTranslator.createButton("Send", "Send project to reviser", ev -> SendToRevisor());
	// Translator Get and reviser Browse both work on the Revised folder, while translator Browse
	// and reviser Get work on ToRevise; the lambdas only pass the config key suffix.
	panRevTranslator.createButton("Get", "Select a revised project", ev -> DoGet("Choose a Revised Project", "Revised"));
	panRevTranslator.createButton("Browse", "Browse projects to be revised", ev -> BrowsePath("ToRevise"));
	
	panRevRevisor = new SubPanel("Reviser");
	add(panRevRevisor);
	panRevRevisor.setBounds(8, 168, 125, 150);
	panRevRevisor.createButton("Get", "Select a project to revise", ev -> DoGet("Choose a Project to revise", "ToRevise"));
	panRevRevisor.createButton("Send", "Send a revised project", ev -> SendRevised());
	panRevRevisor.createButton("Browse", "Browse revised projects", ev -> BrowsePath("Revised"));
	
}

    private static final Color BTN_COLOR = null;

    /**
    * Inner class for create panels for Translator and Reviser
    */
    protected class SubPanel extends JPanel {
	
        /** Vertical position of the next button */
        private int y = -12;
	
        /**
         * Red label inside each group, visible only while the main window's SECEM option is
         * selected.
         */
        private JLabel flagSecem = new JLabel("SECEM");
	
        /** Constructor 
        * @param title Panel title
        */
        private SubPanel(String title) {
	
            setBorder(new TitledBorder(title));
            setLayout(null);
            setBackground(JWizard.DEFAULT_BACKGROUND);
			
            flagSecem.setBounds(40, 112, 95, 25);
            add(flagSecem);
            // Sets the initial visibility from the option's current state; it can be called again
            // later to bring the label back in step with the option.
            toggleSecem();
            flagSecem.setFont(new Font(flagSecem.getFont().getName(), Font.PLAIN, 15));
            flagSecem.setForeground(Color.red);
		
        }
	
        /**
        * Create a button and add it to the panel.
        *
        * @param label Button Label
        * @param tooltip
        * @param listener
        * @return btn Created button
        */
        private JButton createButton(String label, String tooltip, ActionListener listener) {
		
            // Buttons stack in call order: from -12 the first gets y 18, then 48, then 78, and
            // with height 25 the third ends at 103, above the SECEM label at 112.
            y += 30;
	
            return SwingUtils.createButton(SubPanel.this, label.trim(), tooltip, new Rectangle(10, y, 95, 25), PanelRevision.BTN_COLOR, listener);
		
        }
	
        /**
        * Show or hide Secem flag
        */
        public final void toggleSecem() {
            // Reads the option only at the moment of the call, so the label does not follow later
            // changes by itself.
            flagSecem.setVisible(PanelRevision.this.mainWindow.secemOption.isSelected());
        }
	
    }


    private void BrowsePath(String pathName){
    // The key is "paths." plus the argument, for example "paths.Revised" for the reviser's Browse
    // button.
    String path = mainWindow.GLOBAL_CONFIG.getProperty("paths."+pathName);
        if (mainWindow.secemOption.isSelected()) path += "::{20D04FE0-3AEA-1069-A2D8-08002B30309D}";
        try {
            Desktop.getDesktop().open(new File(path));
        }
        catch (Exception e){
            // Any failure to open the folder, such as a path that does not exist, ends in this
            // alert and is not rethrown.
            JOptionPane.showMessageDialog(null, "Cannot access to "+path, "alert", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void DoGet(String dialogTitle, String baseDir){
    String secemSuffix = "";
    if (mainWindow.secemOption.isSelected()) secemSuffix = "::{20D04FE0-3AEA-1069-A2D8-08002B30309D}";
    // The chooser starts in the configured shared folder, with the SECEM suffix when the option is
    // on, and accepts only directories.
    JFileChooser dirChooser = new JFileChooser(new File(mainWindow.GLOBAL_CONFIG.getProperty("paths."+baseDir)+secemSuffix));
    dirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    dirChooser.setDialogTitle(dialogTitle);
    if (dirChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION){
        File selected = dirChooser.getSelectedFile();
        // A folder counts as a project only if it holds an omegat.project file; otherwise nothing
        // is copied.
        if (!(new File(selected, "omegat.project")).exists()) {
            JOptionPane.showMessageDialog(null, dirChooser.getSelectedFile()+" is not a valid OmegaT Project !", "alert", JOptionPane.ERROR_MESSAGE);
            return;
        }
        mainWindow.msgArea.setText("Getting " + selected + " ... ");
        try {
        	// The copy lands in the local projects folder under the name typed in the project
        	// field, not under the chosen folder's name, so that field must hold the intended name
        	// first.
        	File dest = new File(mainWindow.GLOBAL_CONFIG.getProperty("paths.OmegaTprojetsPath")+File.separator + mainWindow.fdProject.getText().trim());
            SwingUtils.copyDirectory(selected, dest);
            mainWindow.msgArea.setText("Now you can open the Project " + dest.getName());
        }
        catch (Exception e) {
            mainWindow.msgArea.setText(e.getMessage());
        }
    }
}

    private void SendRevised(){
	
	// Swaps the send marker and the seven word characters after it for the reviser's marker, so
	// "Doc_For-Revision-abcdefg" becomes "Doc_Revised-" plus the current user name.
	String dir = mainWindow.fdProject.getText().replaceAll("_For-Revision-\\w{7}", "_Revised-" + System.getProperty("user.name"));
	dir = JOptionPane.showInputDialog(this, "Project Name", dir);
	// A cancelled name dialog returns null and ends the send with nothing copied.
	if (dir == null) return;
	
	String secemSuffix = "";
	if (mainWindow.secemOption.isSelected()) secemSuffix = "::{20D04FE0-3AEA-1069-A2D8-08002B30309D}";
	
	JFileChooser dirChooser = new JFileChooser(new File(mainWindow.GLOBAL_CONFIG.getProperty("paths.Revised")+secemSuffix));

	dirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	dirChooser.setDialogTitle("Choose a dir where put the Project");
	if (dirChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
		File selected = dirChooser.getSelectedFile();
		mainWindow.msgArea.setText("Sending Project " + dir + " for Revision ... ");
		try {
			// The source is the local project of the project field. It is copied under the
			// possibly edited name into the chosen folder.
			File src =  new File(mainWindow.GLOBAL_CONFIG.getProperty("paths.OmegaTprojetsPath")+File.separator + mainWindow.fdProject.getText().trim());
			SwingUtils.copyDirectory(src, new File(selected, dir));
			mainWindow.msgArea.setText("Project " + dir + " for Revision sent ...");
		} catch (Exception e) {
			mainWindow.msgArea.setText(e.getMessage());
		}
	}
}

    private void SendToRevisor(){

	// The local project comes from the project field; the configured ToRevise folder is only the
	// default destination, and the dialog's folder button can change it.
	File projDir = new File(mainWindow.GLOBAL_CONFIG.getProperty("paths.OmegaTprojetsPath")+File.separator + mainWindow.fdProject.getText().trim());
	File destDir = new File(mainWindow.GLOBAL_CONFIG.getProperty("paths.ToRevise"));
	
    File projFile = new File(projDir, "omegat.project");
    if (mainWindow.secemOption.isSelected() && !projFile.exists()) {
        JOptionPane.showMessageDialog(null, "SECEM project do not exist!", "alert", JOptionPane.ERROR_MESSAGE);
        return;
    }
    // File.length gives 0 for a missing file as well as an empty one, so both stop the send here.
    if (projFile.length() < 1) {
        JOptionPane.showMessageDialog(null, "Cannot send for Revision the opened " + mainWindow.fdProject.getText() + " project!", "alert", JOptionPane.ERROR_MESSAGE);
        return;
    }
    
    File omegaTexport = new File(projDir, "export-omegat");
    // Created here so that the copy below has a target folder and the "*.tmx" listing below finds
    // an existing directory.
    omegaTexport.mkdirs();
    
    File projectSave = new File(projDir, "omegat");
    // The project's omegat folder must exist, because the TMX files listed and copied later are
    // taken from it.
    if (!projectSave.exists()) {
        JOptionPane.showMessageDialog(null, "Omegat_save not found!", "alert", JOptionPane.ERROR_MESSAGE);
        return;
    }
    
    DefaultListModel<Path> aOmegaTexport = new DefaultListModel<>();
    DefaultListModel<Path> aProjectSave = new DefaultListModel<>();
    
    try {
	    File targetFolder = new File(projDir, "target");
		// A missing target folder makes newDirectoryStream throw, which ends in the alert below.
		try(DirectoryStream<Path> dirStream = Files.newDirectoryStream(targetFolder.toPath(), "*.*")) {
			boolean hasTargetFiles=false;
			for (Path p : dirStream) {
				hasTargetFiles=true;
		        File projTMX = new File(projectSave, "project_save.tmx");
		        if (!projTMX.exists()){
		            JOptionPane.showMessageDialog(null, "project_save.tmx do not exist, you have never saved your project","alert", JOptionPane.ERROR_MESSAGE);
		            return;
		        }
		        // The "*.*" glob lists only names with a dot, so indexOf never returns -1 here.
		        // For "report.final.docx" the copy is named "report.tmx". The .tmx of an earlier
		        // send is replaced by the current project_save.tmx.
		        Files.copy(projTMX.toPath(), new File(omegaTexport, p.toFile().getName().substring(0, p.toFile().getName().indexOf('.'))+".tmx").toPath(), StandardCopyOption.REPLACE_EXISTING);
		        // only the first target file names the exported TMX
		        break;
		    }
			// Reached after the loop; the flag stays false only when the target folder listed no
			// name containing a dot.
			if (!hasTargetFiles){
				JOptionPane.showMessageDialog(null, "No Target Files", "alert", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
	    // Both listings hold names relative to their folder, so each entry is a bare file name
	    // used again when copying into the draft folder.
	    try(DirectoryStream<Path> dirStream = Files.newDirectoryStream(omegaTexport.toPath(), "*.tmx")) {
		    for (Path p : dirStream){
		        aOmegaTexport.addElement(omegaTexport.toPath().relativize(p));
		    }
		}	
		try(DirectoryStream<Path> dirStream = Files.newDirectoryStream(projectSave.toPath(), "*.tmx")) {
		    for (Path p : dirStream){
		        aProjectSave.addElement(projectSave.toPath().relativize(p));
		    }
	    }
    }
    catch (Exception e) {
        JOptionPane.showMessageDialog(null, e.getMessage(),"alert", JOptionPane.ERROR_MESSAGE);
        return;
    }
    
    // Counts the TMX files now in export-omegat, including the one written above and any left from
    // earlier sends.
    mainWindow.msgArea.setText(""+aOmegaTexport.size()+" file(s) will be sent.");

    // Non-modal dialog, so the main window stays usable while it is open; it is placed from this
    // panel's own position.
    final JDialog sendDlg = new JDialog(mainWindow, false);
    sendDlg.setBounds(getX()+getWidth()/2, getY()+getHeight()/2, 740, 390);
    sendDlg.getContentPane().setLayout(null);
    sendDlg.setBackground(JWizard.DEFAULT_BACKGROUND);
        
    final JTextField iDir = new JTextField();
    sendDlg.getContentPane().add(iDir);
    iDir.setBounds(20, 20, 700, 25);
    iDir.setToolTipText("Revision Project Name");
    // The default name is the project name with "_For-Revision-" and the user name, which is the
    // form SendRevised later rewrites.
    iDir.setText(mainWindow.fdProject.getText() + "_For-Revision-" + System.getProperty("user.name"));
 
    final JButton bDir = new JButton(destDir.toString());
    sendDlg.getContentPane().add(bDir);
    bDir.setBounds(20, 50, 700, 25);
    bDir.setToolTipText("Click to change Destination Folder");
    // The chooser always starts at the configured folder; the button's text is the destination the
    // Send button reads.
    bDir.addActionListener(ev -> {
		JFileChooser dirChooser = new JFileChooser(destDir);
		dirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		dirChooser.setDialogTitle("Select Destination Folder");
		if (dirChooser.showOpenDialog(PanelRevision.this) == JFileChooser.APPROVE_OPTION) {
			bDir.setText(dirChooser.getSelectedFile().toString());
		}
	});
 
    // Starts empty; the SwitchButton constructor puts one of the two TMX lists in its place.
    final JList<Path> fileList = new JList<>(new DefaultListModel<Path>());
    sendDlg.getContentPane().add(fileList);
    fileList.setBounds(20, 110, 700, 175);
    
    
    final JLabel lblSize = new JLabel("" + aOmegaTexport.size() + " file(s) will be sent.");
    sendDlg.getContentPane().add(lblSize);
    lblSize.setBounds(80, 290, 300, 25);
    // Each selection change updates the count in the dialog and in the main window.
    fileList.addListSelectionListener(ev -> {
	    String msg = "" + fileList.getSelectedIndices().length + " file(s) will be sent.";
	    lblSize.setText(msg);
	    mainWindow.msgArea.setText(msg);
	});
    
    // Local class, so it can use the effectively final locals above; it switches the list between
    // the export and the save TMX files.
    class SwitchButton extends JButton implements ActionListener {
    	/**
    	 * To reach here the copy into export-omegat must have succeeded, so this starts false and
    	 * the export list is shown first. Field initializers run before the constructor body, so
    	 * shownList is set before setModel uses it.
    	 */
    	boolean showSave = !omegaTexport.exists() || omegaTexport.listFiles().length <= 0;
		File tmxDir = showSave?projectSave:omegaTexport;
		DefaultListModel<Path> shownList = showSave?aProjectSave:aOmegaTexport;
		public SwitchButton(){
			addActionListener(this);
			setLabel(tmxDir.toString());
			fileList.setModel(shownList);
			setToolTipText(showSave?"Click to switch Project Save":"Click to switch OmegaT Export Folder");
		}
	    @Override
		public void actionPerformed(ActionEvent ev) {			
			// Each click flips showSave and the matching folder and list, so two clicks bring back
			// the first view.
			if (showSave) {
				showSave = false;
				tmxDir = omegaTexport;
				shownList = aOmegaTexport;
				// For an empty list only the message is shown; setModel and the tooltip update
				// below are reached only for a non-empty one.
				if (aOmegaTexport.isEmpty()) {
					String msg = "No files found in Omegat_Export!";
					lblSize.setText(msg);
					mainWindow.msgArea.setText(msg);
					return;
				}
			} else {
				showSave = true;
				tmxDir = projectSave;
				shownList = aProjectSave;
				if (aProjectSave.isEmpty()) {
					String msg = "Project_save.tmx not found in OmegaT!";
					lblSize.setText(msg);
					mainWindow.msgArea.setText(msg);
					return;
				}
			}
			fileList.setModel(shownList);
			String msg = "" + shownList.getSize() + " file(s) to be sent";
			lblSize.setText(msg);
			mainWindow.msgArea.setText(msg);
		    setToolTipText(showSave?"Click to switch Project Save":"Click to switch OmegaT Export Folder");
		}
	}
 
	final SwitchButton bExport = new SwitchButton();
    sendDlg.getContentPane().add(bExport);
    bExport.setBounds(20, 80, 700, 25);

    final JButton btnSend = new JButton("Send");
	final JButton btnCancel = new JButton("Cancel");
	sendDlg.getContentPane().add(btnCancel);
	btnCancel.setBounds(620, 320, 100, 25);
	btnCancel.addActionListener(ev -> {
	    mainWindow.msgArea.setText("");
	    sendDlg.setVisible(false);
	});
	
    sendDlg.getContentPane().add(btnSend);
    btnSend.setBounds(20, 320, 100, 25);
    // Runs on the event thread, so the dialog stays unresponsive until the external copy and the
    // file steps below finish.
    btnSend.addActionListener(ev -> {
	    String sendDir = iDir.getText();
	    String msg = "Sending Project "+sendDir+" for Revision ...";
	    lblSize.setText(msg);
	    mainWindow.msgArea.setText(msg);
	    // The project copy goes into a subfolder named from the text field, under the folder shown
	    // on the destination button.
	    File destProjDir = new File(bDir.getText(), sendDir);
	    
	    try {
    		// With "/mir" the destination is mirrored, so files there that are not in projDir are
    		// removed. "/r:10" and "/w:0" retry ten times with no wait.
    		// The send waits for the copy to end; its output goes to the wizard's own, so it cannot block.
    		new ProcessBuilder(mainWindow.GLOBAL_CONFIG.getProperty("exe.roboCopy"), projDir.toString(), destProjDir.toString(), "*.*", "/np", "/r:10", "/w:0", "/e", "/mir").inheritIO().start().waitFor();
    	} catch (Exception e) {
    		JOptionPane.showMessageDialog(sendDlg, e.getMessage(), "alert", JOptionPane.ERROR_MESSAGE);
    		return;
    	}
    	
	    // With nothing selected, every entry of the list now shown is sent.
	    List<Path> selection = fileList.getSelectedValuesList();
	    if (selection.isEmpty()) {
	    	ListModel<Path> model = fileList.getModel();
	    	selection = new ArrayList<>(model.getSize());
	    	for(int i=0; i<model.getSize(); i++) selection.add(model.getElementAt(i));
	    }
	    
    	// mkdirs also creates tm and tm/auto when they are missing, so the copies below have a
    	// folder to land in.
    	File draftPath = new File(destProjDir, "tm/auto/draft");
    	draftPath.mkdirs();

    	for(Path p: selection){
    		
    		try {
    			// Files.copy without REPLACE_EXISTING throws when the target exists, and the empty
    			// catch skips that file, so a name already in the draft folder keeps its first
    			// copy.
    			Files.copy(new File(projDir, "omegat" + File.separator + p.toFile().getName()).toPath(), new File(draftPath, p.toFile().getName()).toPath());
    		}
    		catch(Exception e){}

    		// Taken from the mirrored copy, not from the local project, so it is the file robocopy
    		// just wrote.
    		File export = new File(destProjDir + File.separator + "export-omegat" + File.separator + p.toFile().getName());
    		try {
    			Files.copy(export.toPath(), new File(draftPath, export.getName()).toPath());
    		}
    		catch(Exception e){}

    		new File(destProjDir + File.separator + "export-omegat" + File.separator + "processed").mkdirs();
    		// After copying into the draft folder, the export file is moved into a processed
    		// subfolder; the boolean from renameTo is not checked.
    		export.renameTo(new File(destProjDir + File.separator + "export-omegat" + File.separator + "processed" + File.separator + export.getName()));
    	} 
    	{
    		// listFiles gives null when the destination has no omegat folder, and the null check
    		// then skips the cleanup.
    		File[] saveFiles = new File(destProjDir, "omegat" ).listFiles();
    		if (saveFiles != null) {
    			for(File f: saveFiles) {
    				// Deletes files such as last_entry.* and any name with ".tmx." inside, such as
    				// "project_save.tmx.bak", from the copied save folder.
    				if(f.getName().startsWith("last_entry.")){
    					f.delete();
    				}
    				else if (f.getName().contains(".tmx.")) {
    					f.delete();
    				}
    			}
    		}
    	}
    	mainWindow.msgArea.setText("Project " + sendDir + " for Revision sent ...");
    	
    	sendDlg.setVisible(false);
	
	});
		// The dialog opens after all parts and listeners are in place; the send itself happens
		// only when the Send button is pressed.
		sendDlg.setVisible(true);
    }
}

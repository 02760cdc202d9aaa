/*
 * Builds a fixed-size Swing window that walks one or more directory trees, lists executable files
 * that report a product name, company and version through the native Version lookups, and lets the
 * user act on a listed row. The string from getPath is split on commas by tokenizePaths, and
 * recurse walks each part on a background thread that starts when the window first opens; rows
 * reach the shared table model through the event queue. The popup's Install item and a
 * double-click on the Version column run the Location cell of the selected row, Browse opens that
 * file's folder in explorer, and clicking the banner opens a browser.
 */
package com.galvania.installer;

import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.html.HTML;

public class Kinstaller extends JFrame {

	private static final long serialVersionUID = 1L;
	private JPanel jContentPane = null;
    /**
     * Column order fixes the indices used below: 0 Product, 1 Company, 2 Location (the full path
     * that Install and Browse act on), 3 Version (the double-click target).
     */
    private String[] columnNames = {"Product",
    							    "Company",
					      		    "Location",
					      		    "Version"};
    /**
     * Created once by getMyPopupMenu and reused for every right or middle click on the table.
     */
    JPopupMenu popup = null;							    
    private JScrollPane jScrollPane = null;
    private JTable jTable = null;
    private DefaultTableModel jModel = null;
    private JButton jButton1 = null;
    /**
     * Comma-separated list of scan roots, read only when the scan thread runs, so setPath must be
     * called before the window is first shown to have any effect.
     */
    private String path = "\\.";
    private JLabel jLabel = null;
    /**
     * This method initializes 
     * 
     */
    public Kinstaller() {
        super();
        initialize();
    }

    /**
     * This method initializes this
     * 
     */
    private void initialize() {
    	// Building the content pane builds the scroll pane, the table inside it, the button and
    	// the banner, all placed by absolute bounds.
    	setContentPane(getJContentPane());
        // The window size is fixed because every child is positioned with hard-coded bounds under
        // a null layout.
        this.setSize(716, 480);
        this.setTitle("K-Software Installer");
        this.setResizable(false);
        this.setFont(new Font("Terminal", Font.PLAIN, 12));
        this.setIconImage(Toolkit.getDefaultToolkit().getImage(Kinstaller.class.getResource("images/icon.gif")));

        // The scan runs off the event thread, so the window can appear while rows are still being
        // added. It starts when the window is first opened, after Main has applied -filePath.
        final Thread action = new Thread (new Runnable() {
        	public void run() {
        		try {
        			String[] paths = tokenizePaths(getPath());
        			// Each root gets File.separator appended, so "D:\Tools" is walked as
        			// "D:\Tools\"; every root adds rows to the same model.
        			for (int i=0;i<paths.length;i++)
        				recurse(new StringBuffer(paths[i]).append(File.separator).toString(), (DefaultTableModel)getJTable().getModel());
				} catch (IOException e) {
					JOptionPane.showMessageDialog(Kinstaller.this, "I have traversed the directory structure, and was\n" +
							"unable to find the file.","Action Required: An Internal Error has Occurred!",JOptionPane.ERROR_MESSAGE);
				} catch (ArrayIndexOutOfBoundsException e1) {
					JOptionPane.showMessageDialog(Kinstaller.this, "I am having a bit of a problem working out which row\n" +
							"you have selected in order to browse to this\nfile location, please select one,\nand then press 'Browse' button.",
							"Action Required: Please Select a Single Row",JOptionPane.ERROR_MESSAGE);
				}
        	}
        
        });
        
        addWindowListener(new java.awt.event.WindowAdapter() {
        	public void windowOpened(java.awt.event.WindowEvent e) {
        		// windowOpened fires only the first time the window is shown, so the thread is
        		// started only once; a second start on the same Thread would throw
        		// IllegalThreadStateException.
        		action.start();
        	}
        });

    }

    /**
     * This method initializes jContentPane
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getJContentPane() {
        if (jContentPane == null) {
            jContentPane = new JPanel();
            jContentPane.setLayout(null);
            // Components added earlier sit higher in the z-order, so where the Browse button
            // overlaps the banner label the button is drawn on top and receives the clicks.
            jContentPane.add(getJScrollPane(), null);
            jContentPane.add(getJButton1(), null);
            jContentPane.add(getJLabel(), null);
            // The separator gets no bounds, so under the null layout it stays at zero size.
            JSeparator jSeparator = new JSeparator();
            jContentPane.add(jSeparator, null);
            jContentPane.setFont(new Font("Terminal", Font.PLAIN, 12));
            jContentPane.setBackground(new Color(224,232,248));
            jContentPane.setForeground(new Color(224,232,248));

        }
        return jContentPane;
    }

	final JPopupMenu getMyPopupMenu () {
		if (popup == null) {
			popup = new JPopupMenu();
			popup.setName("popupMenu");
			
			JMenuItem installMenuItem = new JMenuItem();
			installMenuItem.setText("Install...");
			installMenuItem.setMnemonic('I');
			installMenuItem.setIcon(new ImageIcon(Kinstaller.class.getResource("images/run_exc.gif")));
			installMenuItem.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {    
           			Runtime rt = Runtime.getRuntime();
					try {
						// The single-element array runs the path as the program itself, without
						// splitting on spaces. With no row selected, getSelectedRow is -1 and
						// getValueAt throws the ArrayIndexOutOfBoundsException handled below; with
						// several rows selected it returns the first one.
						rt.exec(new String[]{(String)getJTable().getValueAt(getJTable().getSelectedRow(),2)});
					} catch (IOException e1) {
						JOptionPane.showMessageDialog(Kinstaller.this, "I have traversed the directory structure, and was\n" +
								"unable to find the file.","Action Required: Too many Directories!",JOptionPane.ERROR_MESSAGE);
					} catch (ArrayIndexOutOfBoundsException e1) {
						JOptionPane.showMessageDialog(Kinstaller.this, "I am having a bit of a problem working out which row\n" +
						"you have selected to install this file,\nplease select one,\nand then try to press 'Install...' again.",
						"Action Required: Please Select a Single Row",JOptionPane.ERROR_MESSAGE);
					}
        		}
        	});
			popup.add(installMenuItem);
		}
		return popup;
	}
	
	/**
	 * This method initializes jTable
	 * 
	 * @return javax.swing.JTable
	 */
	public JTable getJTable() {
		if (jTable == null) {
			Object[][] data = new Object[][]{};
			// The model starts with no rows; recurse adds them later from the scan thread by way
			// of the event queue.
			jModel = new DefaultTableModel(data, columnNames) {
				private static final long serialVersionUID = -3870897654069590839L;

				// Column 3 reports HTML.class, which has no renderer registered here, so JTable
				// falls back along its superclass chain to the Object renderer; column 0 is forced
				// to String.
				public Class<?> getColumnClass(int column) {
                    Class<?> dataType = super.getColumnClass(column);
                        if (column == 3)
                            return HTML.class;
                        else if (column == 0)
                        	return String.class;
		            else
		            	return dataType;
		        }
		    };
			jTable = new JTable(jModel);

	        // Display table with appropriate renders and editors
			jTable.setAutoCreateColumnsFromModel(true);
			
			jTable.setFont(new Font("Terminal", Font.PLAIN, 10));
			jTable.setBackground(new Color(224,232,248));
			jTable.setGridColor(Color.white);
			jTable.setShowGrid(false);
			jTable.setShowHorizontalLines(true);
			jTable.setRowSelectionAllowed(true);
			jTable.setColumnSelectionAllowed(false);
			jTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
			jTable.setAutoscrolls(true);
			jTable.setCursor(new Cursor(Cursor.HAND_CURSOR));
			jTable.setDoubleBuffered(true);
			// Single-interval selection allows a contiguous block of rows, but every action reads
			// only getSelectedRow, which is the first row of that block.
			jTable.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
			
			// This does not recurse, because getJScrollPane assigns its field before it asks for
			// the table, so this call returns the scroll pane that is still being built.
			jTable.scrollRectToVisible(getJScrollPane().getViewport().getViewRect().getBounds());
			jTable.addMouseListener(new java.awt.event.MouseAdapter(){ 
				public void mouseClicked(java.awt.event.MouseEvent e){ 
					// A double-click counts only on the Version column, and it launches the
					// Location value of the selected row, the same as Install.
					if (e.getClickCount() == 2 && getJTable().getSelectedColumn() == 3) {
	           			Runtime rt = Runtime.getRuntime();
						try {
							rt.exec(new String[]{(String)getJTable().getValueAt(getJTable().getSelectedRow(),2)});
						} catch (IOException e1) {
							JOptionPane.showMessageDialog(Kinstaller.this, "I have traversed the directory structure, and was\n" +
									"unable to find the file.","Action Required: Too many Directories!",JOptionPane.ERROR_MESSAGE);
						}
					}
						
    		      
					int modifiers = e.getModifiers();
					// This check runs after the double-click check, so the right or middle button
					// opens the popup at the click point whatever the click count.
					if ((modifiers & InputEvent.BUTTON3_MASK) != 0 ||
						(modifiers & InputEvent.BUTTON2_MASK) != 0) {
						JTable table = (JTable) e.getSource();
						popup = getMyPopupMenu();
						popup.show(table, e.getX(), e.getY());
					}
    		    } 
    		}); 

		}
		return jTable;
	}

	/**
	 * This method initializes jScrollPane	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getJScrollPane() {
		if (jScrollPane == null) {
			jScrollPane = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

			TitledBorder ivjTitledBorder = 
				BorderFactory.createTitledBorder(
					null,"Installable Applications",
					TitledBorder.DEFAULT_JUSTIFICATION, 
					TitledBorder.DEFAULT_POSITION,
					new Font("Terminal", Font.BOLD, 12),
					null);

			ivjTitledBorder.setTitleColor(Color.white);
			jScrollPane.setAutoscrolls(true);
			// The table is created here on first use, and that is where getJTable sees the
			// already-assigned scroll pane.
			jScrollPane.setViewportView(getJTable());
			jScrollPane.setBorder(ivjTitledBorder);
			jScrollPane.scrollRectToVisible(getJTable().getVisibleRect().getBounds());
			// The pane sits just below the 54-pixel banner strip.
			jScrollPane.setBounds(18, 53, 677, 372);
			jScrollPane.setBackground(new Color(224,232,248));
			jScrollPane.getViewport().scrollRectToVisible(getJTable().getBounds());
			// The single int block increment picks JComponent.repaint(long), so it is used as a
			// repaint delay in milliseconds rather than as a region.
			jScrollPane.repaint(getJTable().getScrollableBlockIncrement(getJTable().getBounds(),SwingConstants.HORIZONTAL,1));
		}
		return jScrollPane;
	}

	/**
	 * Walks the directory tree depth-first from directoryName and queues one table row for each
	 * accepted executable.
	 */
	public void recurse(String directoryName, final DefaultTableModel model) throws IOException {

		jModel = model;
	    int i = 0;
		String name = null;

		try {

		    // First set up the following variable for
		    // convenience

		    String temp = directoryName;
		    File dir = new File(temp);

		    // Store the content of the directory into an
			// array
		    File[] fileNames = dir.listFiles();
		    // listFiles returns null for a path that is not a directory or cannot be read, and
		    // such paths are skipped.
		    if (fileNames != null && fileNames.length > 0) {

			    // For each entry in the directory
			    for(i = 0; i < fileNames.length; i++) {
			        name = fileNames[i].getName();

			        // Check if the immediate children of the
					// directory are files or directories
			        if (fileNames[i].isDirectory() && !fileNames[i].isHidden()) {
		
			            File newDirToCheck = new
						File(temp,fileNames[i].getName());
			            // The canonical path of the child is passed down, so nested calls get
			            // normalized absolute names rather than the caller's string with a
			            // separator added.
			            recurse(newDirToCheck.getCanonicalPath(),model);
			        }
			        else if (name.endsWith("exe")) {
			        	name = fileNames[i].getCanonicalPath();
						// Each native lookup is called again when the row is built. A row
						// therefore holds trimmed values from a second read of the file, and is
						// added on the event thread, which paints the table.
						if (!"".equals(Version.getProductName(name).trim()) &&
						    !"".equals(Version.getCompanyName(name).trim()) &&
						    !"".equals(Version.getVersion(name).trim())) {
						    	// Values follow the column order: product, company, full canonical
						    	// path, version.
						    	final Object[] row = new Object[]{Version.getProductName(name).trim(),
						    	                          Version.getCompanyName(name).trim(),
						    	                          name.trim(),
						    	                          Version.getVersion(name).trim()};
						    	EventQueue.invokeLater(new Runnable() {
						    		public void run() {
						    			model.addRow(row);
						    		}
						    	});
						    System.out.println(new StringBuffer("Added -> ").append(name).toString());
						    // Returning here ends the walk of this directory after its first
						    // accepted file, so any later entries in listFiles order,
						    // subdirectories included, are not visited. Files rejected by the
						    // blank check do not stop the loop.
						    return;
						}
			        }
			    }
			}

		} catch (IOException e) {
		    JOptionPane.showMessageDialog(this, "I have traversed the directory structure, and was\n" +
											    "unable to find the file.","Action Required: Too many Directories!",JOptionPane.ERROR_MESSAGE);
		} catch (ArrayIndexOutOfBoundsException e) {
			JOptionPane.showMessageDialog(this, "I am having a bit of a problem working out which row\n" +
											    "you have selected in order to browse to this\nfile location, please select one,\nand then press 'Browse' button.",
											    "Action Required: Please Select a Single Row",JOptionPane.ERROR_MESSAGE);
		}
	}


	/**
	 * Both Dimension arguments are replaced, so the values passed in are ignored. The size is
	 * clamped to the screen, then centred: 716x480 on a 1920x1080 screen gives x=602, y=300.
	 */
	public void centerWindow(Component obj,Dimension screenDim, Dimension objSize) {

		screenDim = Toolkit.getDefaultToolkit().getScreenSize();
		objSize = obj.getSize();
	    if (objSize.height > screenDim.height) { objSize.height = screenDim.height; }
	    if (objSize.width > screenDim.width) { objSize.width = screenDim.width; }

	    obj.setBounds((screenDim.width - objSize.width)/2,(screenDim.height - objSize.height)/2 , objSize.width,objSize.height);
	    // Showing the frame here is what triggers windowOpened and the scan on the first call.
	    obj.setVisible(true);

		return;
	}

	/**
	 * This method initializes jButton1	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJButton1() {
		if (jButton1 == null) {
			jButton1 = new JButton();
			// The button sits at the top right, inside the banner strip.
			jButton1.setBounds(598, 10, 96, 29);
			jButton1.setText("Browse");
			jButton1.setMnemonic(KeyEvent.VK_B);
			jButton1.setIcon(new ImageIcon(Kinstaller.class.getResource("images/browse.gif")));
			jButton1.setFont(new Font("Terminal", Font.PLAIN, 12));
			jButton1.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {    
           			Runtime rt = Runtime.getRuntime();
					try {
						// The folder is the Location value up to its last separator, so
						// "C:\Apps\tool.exe" opens "C:\Apps". An empty selection gives row -1 and
						// the ArrayIndexOutOfBoundsException handled below.
						rt.exec(new String[]{"explorer", 
											 "/e",
											 ",",
											 ((String)getJTable().getValueAt(getJTable().getSelectedRow(),2)).substring(0,((String)getJTable().getValueAt(getJTable().getSelectedRow(),2)).lastIndexOf(File.separator))});
					} catch (IOException e1) {
						JOptionPane.showMessageDialog(Kinstaller.this, "I have traversed the directory structure, and was\n" +
								"unable to find the file.","Action Required: Too many Directories!",JOptionPane.ERROR_MESSAGE);
					} catch (ArrayIndexOutOfBoundsException e1) {
						JOptionPane.showMessageDialog(Kinstaller.this, "I am having a bit of a problem working out which row\n" +
								"you have selected in order to browse to this\nfile location, please select one,\nand then press 'Browse' button.",
								"Action Required: Please Select a Single Row",JOptionPane.ERROR_MESSAGE);
					}
				}
        	});
		 }
		return jButton1;
	}
	
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	/**
	 * This method initializes jLabel
	 * 
	 * @return javax.swing.JLabel
	 */
	private JLabel getJLabel() {
		if (jLabel == null) {
			jLabel = new JLabel();
			// The banner spans the full width of the window above the table.
			jLabel.setBounds(1, -1, 710, 54);
			jLabel.setText("");
			jLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
			jLabel.setIcon(new ImageIcon(Kinstaller.class.getResource("images/kswi.jpg")));
			jLabel.setToolTipText("Acme Software Website");
			jLabel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
			jLabel.addMouseListener(new java.awt.event.MouseAdapter() { 
				public void mouseClicked(java.awt.event.MouseEvent e) {    
					// Only a click count of 1 opens the browser, so the second click of a
					// double-click does not open a second one.
					if (e.getClickCount() == 1) {
						Runtime rt = Runtime.getRuntime();
						try {
							rt.exec(new String[]{"C:\\Program Files\\Internet Explorer\\iexplore.exe", "http://installer-site.example/"});
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
			});
		}
		return jLabel;
	}
	
    public String[] tokenizePaths (String paths) {

        ArrayList paths_list = new ArrayList();

        // StringTokenizer skips empty tokens and keeps spaces: "a,,b" gives ["a","b"], "a, b"
        // gives ["a"," b"], and an empty string gives an empty array, so nothing is scanned.
        StringTokenizer tok_paths = new StringTokenizer(paths, ",");

        while (tok_paths.hasMoreElements())
            paths_list.add(tok_paths.nextElement());

        // return old style string array
        return (String[]) paths_list.toArray(new String[paths_list.size()]);
    }

	/**
	 * Returns a new Kinstaller instance
	 *
	 * @return the Kinstaller instance
	 */	
	public static Kinstaller getInstance() {
		// A new frame is built on each call; Main keeps the one it shows.
		return new Kinstaller();
	}
}

package com.galvania.installer;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;

/**
 * Main class for the K-Software Installer
 */
public class Main {
	
	static {
		// The native libraries load when the class is first used, before main runs.
		System.loadLibrary("JVersion");
		System.loadLibrary("jdic");
		System.loadLibrary("tray");
	}

	private static String fileArg;
	/**
	 * Built during class initialisation; the frame's scan thread starts when the window is first
	 * opened, after the arguments below are read.
	 */
	final static Kinstaller instance = Kinstaller.getInstance();

	/**
	 * Main entry point
	 *
	 * @param args Command line arguments.
	 */
	public static void main(String[] args) {
		
		try {
			int count = 0;
			
			// Only "-filePath PATH" pairs are accepted, matched without regard to case. A repeated
			// -filePath keeps the last value. Any other argument, or a -filePath with no value after
			// it, prints usage and exits with status 0.
			while (count < args.length) {
			    // get the next argument
			    String arg = args[count++];
	
			    // check for the scan path
			    if (arg.equalsIgnoreCase("-filePath") && count < args.length) {
			    	fileArg = args[count++];
			    	Main.instance.setPath(fileArg);
			    	Main.instance.setTitle(new StringBuffer("K-Software Installer - ").append(System.getProperty("user.name")).append(" - Scanning -> ").append(fileArg).toString());
			    } else {
					System.out.println(new StringBuffer("Unknown argument: ").append(arg).append(", please provide -filePath [PATH]").toString());
					System.exit(0);
			    }
			}
			
			//show frame
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					Main.instance.centerWindow(Main.instance,Toolkit.getDefaultToolkit().getScreenSize(),Main.instance.getSize());
					Main.instance.setVisible(true);
					
					//create window listener
			    	Main.instance.addWindowListener(new WindowAdapter() {
						// Closing the window ends the whole JVM.
						public void windowClosing(WindowEvent e) {
							System.exit(0);
						}
					});
				}
			});
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

	}
}

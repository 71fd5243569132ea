/*
 * Entry point of the MIDlet. The first startApp initializes storage and builds the MainController,
 * and later calls do nothing. destroyApp passes control to the controller's pauseAndStart.
 */
package com.tencent.kqq2006.ui;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.MainController;

public class MainMIDlet extends MIDlet {

	public boolean firstStart = true;
	public MainController mainController;

	public void startApp() throws MIDletStateChangeException {
		if(firstStart){
			unnamed.Storage.init("2006_ui", 200);
			mainController = new MainController(this);
			firstStart=false;
		}
		
	}
	
	public void pauseApp() {

	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		mainController.pauseAndStart();
	}
}

package com.pritevik.classic;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/*
 Local web server listening on 127.0.0.1,
 each accepted connection is handled by a CpWebRunner on its own thread
*/
public class CpWebServer implements Runnable {
	
	ServerSocket listener;
	/*  ***********************************
	 *
	 * Main Server Function
	 *
	 *  ************************************/
	@Override
	public void run() {
		try {
			listener = new ServerSocket();
			listener.setReuseAddress(true);
			Socket connection;

			CpNvApp.hostname = "127.0.0.1:19999";
			listener.bind(new InetSocketAddress("127.0.0.1", 19999));
			CpNvApp.running = true;
			while ((CpNvApp.running)) { //wait for connections until running =false, is set by all classes
				connection=listener.accept();
				CpWebRunner cpr = new CpWebRunner(connection); // each thread uses its own object and socket and handles them
				new Thread(cpr).start();
			}
			listener.close();
		} catch (IOException e) {
			System.out.println("IOException on socket listen: " + e);
			try { listener.close(); } catch (Exception e2) { }
		}
	}
	public void stop() { //stop the server and wait until all runners have ended
		CpNvApp.running=false;
		try {
			CpNvApp.running=false;
			listener.close();
			while (CpWebRunner.running.get()>0) {
				try {
					Thread.sleep(500);
				} catch (Exception  e) {			  }
			}
		} catch (IOException e) {
			System.out.println("IOException on socket listen: " + e);
		}
	}

}

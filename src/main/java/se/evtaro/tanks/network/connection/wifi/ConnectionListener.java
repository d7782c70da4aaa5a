/*
 * Accepts incoming TCP connections on port 4747 on a thread started by the constructor, and passes
 * each accepted socket's streams and peer address to WiFi.connectionEstablished. stopListening
 * clears the volatile flag and closes the shared ServerSocket, which makes a blocked accept fail
 * so the loop ends.
 */
package se.evtaro.tanks.network.connection.wifi;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import se.evtaro.tanks.util.Log;

/** Listens to incoming connections*/
public class ConnectionListener {

	private static final boolean DEBUG = true;
	private Thread mListen = null;
	private ServerSocket mListenSocket = null;
	/**
	 * Cleared by stopListening on the caller's thread and read by the listen thread, hence
	 * volatile.
	 */
	private volatile boolean continiueListen = true;
	private WiFi mWiFi = null;

	/** Listens to incoming connections from other devices
	 * @param w - The class that will handle an established connection*/
	protected ConnectionListener(WiFi w){
		mWiFi = w;
		mListen = new Thread(new ListenThread(4747));
		mListen.start();
	}
	
	/**Stops listening for devices trying to connect*/
	protected void stopListening(){
		log("Stoping listening for connections");
		continiueListen = false;
		if(mListenSocket != null){
			try {
				mListenSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mListen = null;	
	}
	
	private class ListenThread implements Runnable{
		public ListenThread(int port){

			try {
				// Created in the constructor before the thread starts; if creation fails, run sees
				// null and stops on its first pass.
				mListenSocket = new ServerSocket(port);
				mListenSocket.setSoTimeout(5000);
				mListenSocket.setReuseAddress(true);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(mListenSocket == null){
				log("Error: Unable to create ServerSocket...");
			}
		}

		@Override
		public void run() {
			Socket socket = null;
			log("Start listening for connections");

			while(continiueListen){
				try{
					if(mListenSocket != null){				
						// Blocks up to 5 seconds; the timeout throws an IOException, caught below,
						// so the loop rechecks continiueListen.
						socket = mListenSocket.accept();
					}else{
						continiueListen = false;
						log("mListenSocket is null, what happend?");
					}

					// A null socket occurs only when mListenSocket was null, and ends the loop.
					if(socket != null && socket.isConnected()){
						log("Got socket connection from client!");
						mWiFi.connectionEstablished(socket.getInputStream(), socket.getOutputStream(), null, "", socket.getInetAddress().getHostAddress());
					}else{
						continiueListen = false;
					}
				}catch(IOException e){
					//No connection from client
				}
			}
			log("Stopped listening for connections due to continiueListen == false");
			if(mListenSocket != null){
				try {
					log("Closing listening socket");
					mListenSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	private static void log(String msg){
		if( DEBUG ){
			Log.v("Wifi listener: " + msg);
		}
	}
}

package se.evtaro.tanks.network.connection.wifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import se.evtaro.tanks.MPLevelActivity;
import se.evtaro.tanks.R;
import se.evtaro.tanks.config.LocalConfig;
import se.evtaro.tanks.network.connection.Connection;
import se.evtaro.tanks.network.connection.ConnectionManager;
import se.evtaro.tanks.network.connection.Device;
import se.evtaro.tanks.network.connection.DeviceList;
import se.evtaro.tanks.util.FontLoader;

/**
 * 
 * A basic WiFi discover and client for Protanks.
 * 
 * Activity that handles the probe and advertisement of a WiFi game.
 * 
 * It is possible to both host and client a game through this.
 *
 */
public class WiFiActivity extends Activity {
	private static final int SHOW_TOO_LOW_GAME_VERSION = 3434;
	private static final int SHOW_OPPONENT_TOO_LOW_GAME_VERSION = 5434;
	private static final int START_WIFI_QUESTION = 454545;
	private Dialog mDialog = null;
	private ListView mListView = null;
	private View mProgressLayout;
	private Connection mCon = null;
	private DeviceList mDeviceList = null;
	private DeviceListAdapter resultAdapter = null;
	private Handler mHandler = null;
	private Typeface thf;
	private Typeface charis;
	private boolean mStartingGame = false;
	private boolean mIsEmulator = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.wifi);
		
		// Load the fonts to use
		thf = FontLoader.getTitleFont(this);
		charis = FontLoader.getInfoTextFont(this);
		
		TextView wifiHeader = (TextView) findViewById(R.id.wifi_header);
		wifiHeader.setTypeface(charis);
		
		
		log("Starting Wifi Activity");
		log("mIsEmulator is " + mIsEmulator);
		
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				log("Wifi activity: Handle message "+msg.what);

				// Codes not listed here are ignored.
				switch (msg.what) {
				case Connection.CONNECTION_TIMED_OUT:
					if(mDialog!=null)
						mDialog.dismiss();
					
					Toast.makeText(getApplicationContext(), "Connection timed out..", Toast.LENGTH_SHORT).show();
					break;
				case Connection.DEVICE_LIST_UPDATED:
					deviceListChanged();
					break;
				case Connection.CONNECTION_FAILED:
					if(mDialog!=null)
						mDialog.dismiss();
					
					Toast.makeText(getApplicationContext(), "Connection failed!", Toast.LENGTH_SHORT).show();
					break;
				case Connection.CONNECTION_LOST:
					// TODO : Go back to main menu
					Toast.makeText(getApplicationContext(), "Connection lost", Toast.LENGTH_SHORT).show();
				
					break;
				case Connection.CONNECTION_CLOSED:
					Toast.makeText(getApplicationContext(), "Connection closed", Toast.LENGTH_SHORT).show();
				
					break;
				case Connection.NETWORK_ERROR:
					if(mDialog!=null)
						mDialog.dismiss();
					
					Toast.makeText(getApplicationContext(), "Network error", Toast.LENGTH_SHORT).show();
					break;
				case Connection.START_SEARCHING: // show progress
					if(mProgressLayout != null) mProgressLayout.setVisibility(View.VISIBLE);
					break;
				case Connection.STOPPED_SEARCHING: // hide progress
					if(mProgressLayout != null) mProgressLayout.setVisibility(View.INVISIBLE);
					break;
				case Connection.DEVICE_CONNECTED:
					// accept hosting with device
					if(mDialog!=null)
						mDialog.dismiss();
					
					// An accepted hosting request is answered by telling the peer to start.
					// The local start then comes back as START_GAME.
					mCon.sendStartGame();
					break;
				case Connection.GOT_CONNECTION: // deny hosting with device
					if(mDialog!=null)
						mDialog.dismiss();
					
					break;
				case Connection.START_GAME:
					startGame();
					break;
				}
			}
		};
		
		// The returned instance is not kept. The call comes before the static device list and
		// connection accessors below.
		ConnectionManager.getInstance(getApplicationContext());
		mDeviceList = ConnectionManager.getDeviceList();
		
		mCon = ConnectionManager.createConnection(getApplicationContext(),
				Connection.WIFI, mHandler);
		
		// The connection exists even when WiFi is off, so onPause and onDestroy can always call
		// it.
		if(ensureWifiOn()){
			mCon.startBroadcasting();
			mCon.startListen();
		}
		
		
		mListView = (ListView)findViewById(R.id.WifiSearchResult);
		resultAdapter = new DeviceListAdapter(getApplicationContext());
		mListView.setAdapter(resultAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				log("On click: Connect to device");

				connectToDevice(position);
			}
		});
		
		mProgressLayout = findViewById(R.id.progress_layout);
		TextView progressText = (TextView) findViewById(R.id.wifi_progress_text);
		progressText.setTypeface(charis);
	}
	
	
	/**
	 * Check if Wifi is on, if not show dialog
	 * The dialog can both go to the Wifi settings and go back to previous screen
	 * @return 			Boolean to represent if Wifi is on
	 */
	private boolean ensureWifiOn(){
		boolean result = true;
		// When mIsEmulator is true, the check is skipped and WiFi is treated as on.
		if(!mIsEmulator){
			ConnectivityManager manager =
			(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo network = manager.getActiveNetworkInfo();
			// Check for connectivity
			if(network != null &&
					network.getType() == ConnectivityManager.TYPE_WIFI && 
					network.getState() == NetworkInfo.State.CONNECTED){
				log("Wifi is on and connected to: "+network.toString());
			}
			else{
				showDialog(START_WIFI_QUESTION);
				
				// While this is false, neither broadcasting nor listening starts. onResume checks
				// again, for example on return from the settings screen.
				result = false;
			}
		}
		
		return result;
	}
	
	
	/**
	 * Called when back button is pressed, overridden to set custom transition
	 */
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		
		// Set after super.onBackPressed(), which finishes the activity, so the left-slide exit
		// animation replaces the default. The dialog's Back button and cancel path also leave
		// through here.
		overridePendingTransition(R.anim.transinleft, R.anim.transoutleft);
	}
	
	
	
	
	/*
	 * 
	 * connectToDevice
	 * 
	 * Called when a list item (device) is clicked
	 * @param pos	Position of the device in the device list
	 * 
	 * Shows a dialog if the game versions differ, otherwise tries to
	 * create a connection to the device if not already connected
	 * 
	 */
	private void connectToDevice(int pos){
		// pos comes straight from the list click, and the adapter maps list positions one-to-one
		// onto mDeviceList, so no translation is needed.
		Device d = mDeviceList.getDevice(pos);
		// An equal version is required to connect. A lower remote version blames the opponent, and
		// a higher one asks the local user to update. An equal version on an already connected
		// device does nothing.
		if(d.getGameVersion() < LocalConfig.GAME_VERSION){
			showDialog(SHOW_OPPONENT_TOO_LOW_GAME_VERSION);
		}
		else if(d.getGameVersion() > LocalConfig.GAME_VERSION){
			showDialog(SHOW_TOO_LOW_GAME_VERSION);
		}
		else if(!d.isConnected()){
			mCon.setupConnection(d);
		}
	}
	
	
	
	
	/**
	 * startGame
	 * Start a new activity that contains the multiplayer game
	 */
	private synchronized void startGame(){
		//Avoid starting game multiple times
		if(!mStartingGame){
			// Analytics runs only in non-debug builds, as one short session per started game.
			if (!LocalConfig.debug) {

				GoogleAnalyticsTracker mTracker;
				mTracker = GoogleAnalyticsTracker.getInstance();
				// Start custom tracker
				mTracker.startNewSession(LocalConfig.ANALYTICS_UA,this);
				// Track a page view
				mTracker.trackPageView("Wifi game");
				// Dispatch all tracker data
	        	mTracker.dispatch();
				// Stop the tracker
				mTracker.stopSession();
			}
			log("Sending start game intent");
			// Set before startActivity and finish(), so onDestroy, which runs after finish(),
			// already sees the game as started.
			mStartingGame = true;
			Intent intent = new Intent(this, MPLevelActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.transinright, R.anim.transoutright);
		}
	} 
	
	
	/**
	 * Called when activity paused
	 * Stops broadcasting on the network
	 */
	@Override
	public void onPause(){
		super.onPause();
		
		// Broadcasting stops on every pause. onResume starts it again if WiFi still passes the
		// check.
		mCon.stopBroadcasting();
		
		if(mDialog!=null)
			mDialog.dismiss();
	}
	
	
	/**
	 * Called when activity destroyed. 
	 * If game is not started, close the connection
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Closing happens only when no game was started. When a game is starting, the connection
		// is handed on and only broadcasting stops, so mCon stays non-null.
		if(!mStartingGame){
			
			mCon.closeConnection();
			mCon = null;
			log("onDestroy()");
		}
		else{
			mCon.stopBroadcasting();
		}
	}
	
	
	/**
	 * Called when activity resumed, starts broadcasts for probe from devices
	 */
	@Override
	public void onResume(){
		super.onResume();
		
		if(ensureWifiOn()){
			mCon.startBroadcasting();
			mCon.startListen();
		}
	}
	
	
	
	/**
	 * 
	 * Called upon when device list changed
	 */
	public void deviceListChanged(){
		resultAdapter.notifyDataSetChanged();
	}
	
	
	
	
	/**
	 * 
	 * Inner class to retrieve the correct name and status of the read devices
	 *
	 */
	private class DeviceListAdapter extends BaseAdapter{

		/**
		 * The application context is used, so the inflater does not hold on to this activity's
		 * theme.
		 */
		LayoutInflater inflater = (LayoutInflater)
			WiFiActivity.this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		
		/**
		 * Constructor
		 */
		public DeviceListAdapter(Context context){
			super();
		}
		
		
		
		/**
		 * Retrieve how many devices currently in device list
		 */
		@Override
		public int getCount() {
			// The count is read live from the shared device list, so deviceListChanged only has to
			// notify the adapter.
			int count = mDeviceList.getNbrOfDevices();
			return count;
		}

		
		/**
		 * Retrieve item at position, the item is the position itself
		 */
		@Override
		public Object getItem(int position) {
			// The position itself serves as item and id. Callers look up the Device through
			// mDeviceList by position.
			return position;
		}
		
		
		/**
		 * Device at position item id
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		
		
		/**
		 * Return the view at the position
		 * Inflates a list item that shows a devices name and its status
		 * e.g. what state it has
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Recycled rows are reused. Only a new row is inflated.
			if (v == null) {
				v = inflater.inflate(R.layout.listitem, null);
			}
			
			TextView device = (TextView) v.findViewById(R.id.device_name);
			device.setTypeface(thf);
			
			Device d = mDeviceList.getDevice(position);
			device.setText(" - "+d.getName());
			
			// Set that devices that do not have the same game version are marked different
			if(d.getGameVersion() != LocalConfig.GAME_VERSION){
				// The colour is ARGB: alpha 0x50 (80 of 255, about 31% opaque) over pure red,
				// which tints mismatched devices.
				v.setBackgroundColor(Color.parseColor("#50ff0000"));
			} else {
				// A recycled row may still carry the tint of the device it showed before
				v.setBackgroundResource(0);
			}
			
			
			if (d.getState() == Device.CONNECTED) {
				device.append(" (Connected)");
			} else if (d.getState() == Device.CONNECTING) {
				device.append(" (Connecting...)");
			}
			
			
			return v;
		}
	}

	
	/**
	 * Create a custom alert dialog, containing text and buttons
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// The ids are arbitrary but must stay distinct. Android caches each created dialog per id
		// until removeDialog is called. An unknown id returns null.
		Dialog d = null;
		switch(id){
		// Dialog shown when Wifi is off
		// It shows a link where you can go to the Wifi settings
		case START_WIFI_QUESTION:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		       builder.setMessage("The device is not connected to a wifi network.\n" +
		       		               "Please make sure that the device is connected.")
		              .setPositiveButton("Take me to settings", 
		            		  new DialogInterface.OnClickListener() {
		            	  @Override
		                  public void onClick(DialogInterface dialog, int id) {
		            		  // User clicked Yes button
		            		  log("Wifi is off or not connected");
		            		  startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
		                  }
		              })
		              .setNegativeButton("Back", 
		            		  new DialogInterface.OnClickListener() {
		                  @Override
		                  public void onClick(DialogInterface dialog, int id) {
		            	      // User clicked Back button
		                      dialog.cancel();
		                      onBackPressed();
		                  }
		              })
		              .setOnCancelListener(new DialogInterface.OnCancelListener() {
		                  @Override
		                  public void onCancel(DialogInterface dialog) {
		                      // Dialog was cancelled
		                      if (dialog != null)
		                    	  removeDialog(START_WIFI_QUESTION);
		                      // Finish wifi activity
		                      onBackPressed();
		                  }
		              });

		       d = builder.create();
			break;
			
		case SHOW_OPPONENT_TOO_LOW_GAME_VERSION:
			AlertDialog.Builder versionBuilder = new AlertDialog.Builder(this);
		       versionBuilder.setMessage("Your opponent has a too old version.")
		              .setPositiveButton("OK", 
		            		  new DialogInterface.OnClickListener() {
		                  @Override
		                  public void onClick(DialogInterface dialog, int id) {
		            	      //Close dialog
		            		  removeDialog(SHOW_OPPONENT_TOO_LOW_GAME_VERSION);
		                  }
		              })
		              .setOnCancelListener(new DialogInterface.OnCancelListener() {
		                  @Override
		                  public void onCancel(DialogInterface dialog) {
		                      // Dialog was cancelled
		                      if (dialog != null)
		                    	  removeDialog(SHOW_OPPONENT_TOO_LOW_GAME_VERSION);
		                  }
		              });

		       d = versionBuilder.create();
		break;
			
		case SHOW_TOO_LOW_GAME_VERSION:
			AlertDialog.Builder oldVersionBuilder = new AlertDialog.Builder(this);
		       oldVersionBuilder.setMessage("You have an older version than your opponent. " +
		       		                        "\nPlease update Protanks.")
		              .setPositiveButton("Update",
		            		  new DialogInterface.OnClickListener() {
		                  @Override
		                  public void onClick(DialogInterface dialog, int id) {
		            	      Intent intent = new Intent( Intent.ACTION_VIEW );
		            		  intent.setData(Uri.parse(LocalConfig.MARKET_UPDATE_APP_LINK));
		            		  startActivity(intent);
		            		  // The activity closes once the update link is opened, so the user
		            		  // does not come back to an incompatible lobby.
		            		  finish();
		                  }
		              })
		              .setNegativeButton("Cancel",
		            		  new DialogInterface.OnClickListener() {
		                  @Override
		                  public void onClick(DialogInterface dialog, int id) {
		            	      removeDialog(SHOW_TOO_LOW_GAME_VERSION);
		                  }
		              })
		              .setOnCancelListener(new DialogInterface.OnCancelListener() {
		                  @Override
		                  public void onCancel(DialogInterface dialog) {
		                      // Dialog was cancelled
		                      if (dialog != null)
		                    	  removeDialog(SHOW_TOO_LOW_GAME_VERSION);
		                  }
		              });

		       d = oldVersionBuilder.create();
			break;
		}
		
		return d;
	}
	
	
	
	
	/**
	 * Debug logging hook, currently does nothing
	 * 
	 * @param message	A string of the message to log
	 */
	private static void log(String message){
	}
	
	
	
	
	
}

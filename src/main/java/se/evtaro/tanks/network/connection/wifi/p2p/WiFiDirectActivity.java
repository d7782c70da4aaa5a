/*
 * Screen that lists nearby devices from the shared DeviceList and lets the player pick an
 * opponent. onCreate sets up the layout and fonts, and builds a list adapter that reads the device
 * list live each time it draws, so deviceListChanged must be called after the list changes for the
 * rows to refresh. Tapping a row compares that device's game version with the local one and shows
 * one of the managed dialogs when they differ. startGame records an analytics page view unless
 * debug is on, then opens the level screen once and finishes this one.
 */
package se.evtaro.tanks.network.connection.wifi.p2p;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import se.evtaro.tanks.MPLevelActivity;
import se.evtaro.tanks.R;
import se.evtaro.tanks.config.LocalConfig;
import se.evtaro.tanks.network.connection.ConnectionManager;
import se.evtaro.tanks.network.connection.Device;
import se.evtaro.tanks.network.connection.DeviceList;
import se.evtaro.tanks.util.FontLoader;

public class WiFiDirectActivity extends Activity {
	
	/**
	 * Dialog ids passed to showDialog and matched again in onCreateDialog and removeDialog; only
	 * their being distinct matters.
	 */
	private static final int SHOW_TOO_LOW_GAME_VERSION = 3434;
	private static final int SHOW_OPPONENT_TOO_LOW_GAME_VERSION = 5434;
	private static final int START_WIFI_QUESTION = 454545;
	 private Dialog mDialog = null;
	 private ListView mListView = null;
	 private ProgressBar mProgress = null;
	 private DeviceList mDeviceList = null;
	 private View mProgressLayout;
	 private DeviceListAdapter resultAdapter = null;
	 /**
	  * Set once startGame has launched the level screen; it blocks a second launch and lets
	  * onDestroy tell a hand-off apart from a plain exit.
	  */
	 private boolean mStartingGame = false;
	 private boolean mIsEmulator = false;
	 /**
	  * Collects the four Wi-Fi P2P broadcast actions added in onCreate: state, peers, connection
	  * and this-device changes.
	  */
	 private final IntentFilter intentFilter = new IntentFilter();
	
	 private Typeface charis, thf;
	 private WifiP2pManager manager;
	 private WiFiDirect mWiFiDirect;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.wifi);
        
        thf = FontLoader.getTitleFont(this);
		charis = FontLoader.getInfoTextFont(this);
		
		TextView wifiHeader = (TextView) findViewById(R.id.wifi_header);
		wifiHeader.setTypeface(charis);
        
		// getInstance is called for its effect of setting up the shared connection manager with
		// the application context before the static getDeviceList is read.
		ConnectionManager.getInstance(getApplicationContext());
		mDeviceList = ConnectionManager.getDeviceList();
		
		mListView = (ListView) findViewById(R.id.WifiSearchResult);
        // The adapter reads mDeviceList, so it must be created after the device list is fetched
        // above.
        resultAdapter = new DeviceListAdapter(getApplicationContext());
        mListView.setAdapter(resultAdapter);
        // The tapped row position is used directly as the device index, which relies on the
        // adapter showing devices in DeviceList order.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            		log("On click: Connect to device");
                    connectToDevice(position);
            }
        });
        
	        
        mProgress = (ProgressBar) findViewById(R.id.wifi_progress_bar);
        mProgressLayout = findViewById(R.id.progress_layout);
        TextView progressText = (TextView) findViewById(R.id.wifi_progress_text);
        progressText.setTypeface(charis);
        
        manager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);

        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
    }
	
	@Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide-left animation mirrors the slide-right one used when startGame moves forward.
        overridePendingTransition(R.anim.transinleft, R.anim.transoutleft);
    }
	
	private boolean ensureWifiDirectOn() {
		return mIsEmulator;
    }
	
	/**
	 * Chooses a dialog by comparing versions: with a local version of 5, a device at 4 shows the
	 * opponent-too-old dialog, a device at 6 shows the update prompt, and only a device at 5
	 * reaches the last branch.
	 */
	private void connectToDevice(int pos) {
		Device d = mDeviceList.getDevice(pos);
		if ( d.getGameVersion() < LocalConfig.GAME_VERSION ){
			showDialog(SHOW_OPPONENT_TOO_LOW_GAME_VERSION);
		} else if (d.getGameVersion() > LocalConfig.GAME_VERSION ) {
			showDialog(SHOW_TOO_LOW_GAME_VERSION);
		} else {
			d.isConnected();
		}
	}
	
	/**
	 * synchronized together with the mStartingGame check means the level screen is launched at
	 * most once, even when several callers race.
	 */
	private synchronized void startGame() {
        if (!mStartingGame) {
        	// Outside debug mode, each game start opens an analytics session, records one page
        	// view, dispatches it and closes the session.
        	if (!LocalConfig.debug) {
	        	GoogleAnalyticsTracker mTracker;
				mTracker = GoogleAnalyticsTracker.getInstance();
				
		        mTracker.startNewSession(LocalConfig.ANALYTICS_UA, this);
		
		        mTracker.trackPageView("WifiDirect game");
		        mTracker.dispatch();
				mTracker.stopSession();
        	}
            log("Sending start game intent");
            // The flag is set before finish so that onDestroy, which runs afterwards, sees that a
            // game was started.
            mStartingGame = true;
            Intent intent = new Intent(this, MPLevelActivity.class);
            startActivity(intent);
            this.finish();
            // overridePendingTransition has to come right after startActivity and finish for the
            // slide animation to apply to this switch.
            overridePendingTransition(R.anim.transinright, R.anim.transoutright);
        }
	}
	
	
	public void onPause() {
        super.onPause();
        // The receiver is only unregistered when one has been created
        if (mWiFiDirect != null) {
        	unregisterReceiver(mWiFiDirect);
        }
	}
	
	public void onDestroy() {
        super.onDestroy();
        if (!mStartingGame) {
            log("onDestroy()");
        }
        
    }
	
	public void onResume() {
        super.onResume();
	}
	
	/**  Refreshes the device list view. */
	public void deviceListChanged() {
        // BaseAdapter then calls getCount and getView again, and that is what makes the rows show
        // the current DeviceList.
        resultAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
            // Stays null for any id not handled below.
            Dialog d = null;
            switch (id) {
                case SHOW_TOO_LOW_GAME_VERSION: {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder
                        .setMessage("You have an older version than your opponent. \nPlease update Protanks.")
                        .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                	Intent intent = new Intent(Intent.ACTION_VIEW);
                        			// Opens the update link with ACTION_VIEW, then finish closes
                        			// this screen because the versions cannot play together.
                        			intent.setData(Uri.parse(LocalConfig.MARKET_UPDATE_APP_LINK));
                        			startActivity(intent);
                        			finish();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            	// removeDialog, not dismiss, discards the managed instance so the
                            	// dialog is built again the next time it is shown.
                            	removeDialog(SHOW_TOO_LOW_GAME_VERSION);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            public void onCancel(DialogInterface dialog) {
                                if (dialog != null) {
                                    removeDialog(SHOW_TOO_LOW_GAME_VERSION);
                                }

                            }
                        });
                    d = builder.create();
                    break;
                }
                
                /**
                 * Dialog: Show an text dialog informing the user that
                 * the opponent has a too old version
                 */
                case SHOW_OPPONENT_TOO_LOW_GAME_VERSION: {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder
                        .setMessage("Your opponent has a too old version.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            	removeDialog(SHOW_OPPONENT_TOO_LOW_GAME_VERSION);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            public void onCancel(DialogInterface dialog) {
                                if (dialog != null) {
                                    removeDialog(SHOW_OPPONENT_TOO_LOW_GAME_VERSION);
                                }

                            }
                        });
                    d = builder.create();
                    break;
                }
                
                
                /**
                 * Dialog: Tell the user that the device is not connected to a wifi network
                 * and offer to open the wireless settings
                 */
                case START_WIFI_QUESTION: {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder
                        .setMessage("The device is not connected to a wifi network.\nPlease make sure that the device is connected." )
                        .setPositiveButton("Take me to settings", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            	log("Wifi is off or not connected");
                            	// Opens the system wireless settings; the dialog and this screen
                            	// stay in place for when the user returns.
                            	startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                            }
                        })
                        .setNegativeButton("Back", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            	// cancel also runs the cancel listener below, which removes the
                            	// dialog and leaves the screen.
                            	dialog.cancel();
                            	onBackPressed();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            public void onCancel(DialogInterface dialog) {
                                if (dialog != null) {
                                    removeDialog(START_WIFI_QUESTION);
                                }
                                // Cancelling this dialog always leaves the screen, because without
                                // Wi-Fi there is nothing to list.
                                onBackPressed();
                            }
                        });
                    d = builder.create();
                    break;
                }
                
            }
            return d;
	}
	
	private static void log(String s) {
    }
	
	
	/**
	 * List view of the shared DeviceList; it keeps no copy of its own, so every call reflects the
	 * list as it is now.
	 */
	private class DeviceListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        public DeviceListAdapter(Context context) {
                // Cache the LayoutInflater to avoid asking for a new one each time.
                inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            int count = 0;
            count = mDeviceList.getNbrOfDevices();
            return count;
        }

        public Object getItem(int i) {
                // Returns the boxed position, not the Device; callers look the device up in
                // mDeviceList by index.
                return i;
        }

        public long getItemId(int i) {
                return i;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
                View mainView = convertView;
                // Try to reuse view
                if (mainView == null) {
                        // Inflated without a parent, and reused through convertView when the list
                        // recycles a row.
                        mainView = inflater.inflate(R.layout.listitem, null);
                }

                TextView device = (TextView) mainView.findViewById(R.id.device_name);
                device.setTypeface(thf);
                Device d = mDeviceList.getDevice(position);
                device.setText(" - " + d.getName());
                // A version that is higher or lower gets a translucent red tint. The else branch
                // clears the tint, because a recycled row may still carry it from another device.
                if (d.getGameVersion() != LocalConfig.GAME_VERSION)
                	mainView.setBackgroundColor(Color.parseColor("#50ff0000"));
                else
                	mainView.setBackgroundResource(0);
                
                // The state suffix follows the name, for example " - Phone (Connecting...)"; any
                // other state shows only the name.
                if ( d.getState() == Device.CONNECTED ){
                	device.append(" (Connected)");
                }
                
                else if ( d.getState() == Device.CONNECTING ){
                	device.append(" (Connecting...)");
                }
                
                return mainView;
        }
    }
}

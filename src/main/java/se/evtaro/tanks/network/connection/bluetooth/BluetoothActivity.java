/*
 * Lets the player find a Bluetooth opponent and start a multiplayer level. onCreate builds a UI
 * Handler and gets a BLUETOOTH connection from ConnectionManager that reports to it. onStart,
 * after a short delay, makes sure Bluetooth is on and starts listening. The search dialog clears
 * the device list and asks for discoverability; tapping a list entry connects to that device. On
 * DEVICE_CONNECTED game versions are compared and equal versions send a start message; START_GAME
 * opens MPLevelActivity. onDestroy closes the connection unless a game is starting, in which case
 * it only stops broadcasting.
 */
package se.evtaro.tanks.network.connection.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import se.evtaro.tanks.util.Log;

public class BluetoothActivity extends Activity {
	private static final String LOG_TAG = "ProTanksWifi";

	/**
	 * Request codes for startActivityForResult, told apart in onActivityResult.
	 */
	private static final int INTENT_RES_START_DISCOVERY = 1;
	private static final int INTENT_RES_START_BT = 2;
	
	/**
	 * Dialog ids for showDialog and onCreateDialog; they only need to differ from one another and
	 * from the version dialog ids.
	 */
	private static final int SEARCH_DIALOG = 9783;

	private DeviceListAdapter resultAdapter;
	private DeviceList mDeviceList;
	private Dialog mDialog = null;
	private ListView mListView = null;
	private Button mSearchAgain = null;
	private View mProgressbar;
	private BluetoothAdapter mBtAdapter;
	private Connection mCon = null;

    private Typeface thf;
    
    /**
     * Set once a level is launched; onDestroy then keeps the connection open instead of closing
     * it.
     */
    private boolean mStartingGame;
    
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.bluetooth );

		// init fonts
		thf = FontLoader.getTitleFont( this );
		charis = FontLoader.getInfoTextFont( this );
		// The header uses the info font and the search button uses the title font.
		TextView wifiHeader = ( TextView ) findViewById( R.id.bt_header );
		wifiHeader.setTypeface( charis );
		Button searchAgain = ( Button ) findViewById( R.id.bt_search_again_btn );
		searchAgain.setTypeface( thf );
		
		log( "Starting BT Activity" );
		mDevice = null;
		mStartingGame = false;

		// UI handler
		mHandler = new Handler() {
			@Override
			public void handleMessage( Message msg ) {
			    super.handleMessage( msg );
			    
			    log( "Wifi activity: Handle message " + msg.what );
				switch ( msg.what ) {
					case Connection.CONNECTION_FAILED:
						// Each failure case dismisses the connecting dialog, if one was shown,
						// before telling the user.
						if ( mDialog != null )  {
							mDialog.dismiss();
						}
						Toast.makeText( getApplicationContext(), "Connection failed!", Toast.LENGTH_SHORT ).show();
						break;
					case Connection.CONNECTION_TIMED_OUT:
						if ( mDialog != null ) {
							mDialog.dismiss();
						} 
						Toast.makeText( getApplicationContext(), "Connection timed out..", Toast.LENGTH_SHORT ).show();
						break;
					case Connection.GOT_CONNECTION:
						if ( mDialog != null ) {
							mDialog.dismiss();
						}
						log( "Starting game: GOT_CONNECTION" );
						break;
					case Connection.DEVICE_CONNECTED:
						if ( mDialog != null ) {
							mDialog.dismiss();
						}
                        // Asks the manager for the device at the other end; a null result closes
                        // this screen.
                        mDevice = ConnectionManager.getRemoteConnection().getConnectedDevice();

                        // no connected device
                        if ( mDevice == null ) {
                            Toast.makeText( getApplicationContext(), "Network error", Toast.LENGTH_SHORT ).show();
                            finish();
                            break;
                        }
                        
						// Versions must match exactly. Example: local 5 and remote 4 show the
						// opponent-too-old dialog; remote 6 shows the dialog offering an update.
						// Either way the connection is closed and the list redrawn; only equal
						// versions send the start message.
						if ( mDevice.getGameVersion() < LocalConfig.GAME_VERSION ) {
							showDialog( SHOW_OPPONENT_TOO_LOW_GAME_VERSION );
							mCon.closeConnection();
							deviceListChanged();
						} else if ( mDevice.getGameVersion() > LocalConfig.GAME_VERSION ) {
							showDialog( SHOW_TOO_LOW_GAME_VERSION );
							mCon.closeConnection();
							deviceListChanged();
						} else {
							mCon.sendStartGame();
						}
						break;
					// START_GAME launches the level; startGame ignores repeats.
					case Connection.START_GAME:
						startGame();
						break;
					// The progress bar and the search button swap visibility for as long as a
					// discovery runs.
					case Connection.START_SEARCHING:
						mProgressbar.setVisibility( View.VISIBLE );
						mSearchAgain.setVisibility( View.INVISIBLE );
						break;
					case Connection.STOPPED_SEARCHING:
						mProgressbar.setVisibility( View.INVISIBLE );
						mSearchAgain.setVisibility( View.VISIBLE );
						break;
					case Connection.DEVICE_LIST_UPDATED:
						deviceListChanged();
						break;
					case Connection.CONNECTION_CLOSED:
						Toast.makeText( getApplicationContext(), "Connection closed", Toast.LENGTH_SHORT ).show();
						break;
					case Connection.CONNECTION_LOST:
						Toast.makeText( getApplicationContext(), "Connection lost", Toast.LENGTH_SHORT ).show();
						break;					
					case Connection.NETWORK_ERROR:
						if ( mDialog != null ) {
							mDialog.dismiss();
						}
						Toast.makeText( getApplicationContext(), "Network error", Toast.LENGTH_SHORT ).show();
						break;	
					// bluetooth discoverable
					case Connection.BT_NOT_DISCOVERABLE:
						// Sent when the adapter leaves discoverable mode; asking again keeps this
						// device findable by the opponent.
						ensureDiscoverable();
					default:
						break;
				}
			}
		};

		// Called before the static getters below are used.
		ConnectionManager.getInstance( getApplicationContext() );
		mDeviceList = ConnectionManager.getDeviceList();
		mCon = ConnectionManager.createConnection( getApplicationContext(), Connection.BLUETOOTH, mHandler );
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		mListView = ( ListView )  findViewById( R.id.BtSearchResult );
		resultAdapter = new DeviceListAdapter();
		mListView.setAdapter( resultAdapter );
		mListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
				log( "On click: Connect to device" );
				// The position indexes mDeviceList directly, the same list DeviceListAdapter
				// counts.
				connectToDevice( position );
			}
		} );

		mSearchAgain = ( Button ) findViewById( R.id.bt_search_again_btn );
		mSearchAgain.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				showDialog( SEARCH_DIALOG );
			}
		} );
		
		mProgressbar = findViewById( R.id.simple_progressbar );
	}
	
	/**
	 * If Bluetooth is enabled, listening starts at once; otherwise the system is asked to enable
	 * it, and onActivityResult starts listening after RESULT_OK.
	 */
	private void ensureBluetoothOn() {
		if ( mBtAdapter.isEnabled() ) {
			mCon.startListen();
		} else {
			Intent discoverableIntent = new Intent( BluetoothAdapter.ACTION_REQUEST_ENABLE );
	        startActivityForResult( discoverableIntent, INTENT_RES_START_BT );
		}
	}
	
	/**
	 * Broadcasting starts at once if already discoverable; otherwise the system is asked for 300
	 * seconds of discoverability and onActivityResult starts broadcasting if it is granted.
	 */
	private void ensureDiscoverable() {
		if ( mBtAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE ) {
			mCon.startBroadcasting();
		} else {
	        Intent discoverableIntent = new Intent( BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE );
	        discoverableIntent.putExtra( BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300 );
	        startActivityForResult( discoverableIntent, INTENT_RES_START_DISCOVERY );
		}
	}

	/**
	 * Tapping an already connected device does nothing. The progress dialog can be cancelled, but
	 * that only hides it; the connection attempt goes on.
	 */
	private void connectToDevice( int pos ) {
        // only connect if not already connected
		mDevice = mDeviceList.getDevice( pos );
		if ( !mDevice.isConnected() ) {
			// show connecting dialog
			mDialog = ProgressDialog.show( this, "Protanks", "Connecting. Please wait...", true );
			mDialog.setCancelable( true );
			mCon.setupConnection( mDevice );
		}
	}
	
	/**
	 * The synchronized check of mStartingGame means a repeated START_GAME cannot open the level twice.
	 */
	private synchronized void startGame() {
		// Analytics runs only outside debug builds. The flag is set before startActivity and
		// finish, so onDestroy keeps the connection for the level.
		if ( !mStartingGame ) {
			if ( !LocalConfig.debug ) {
				GoogleAnalyticsTracker mTracker = GoogleAnalyticsTracker.getInstance();
				mTracker.startNewSession( LocalConfig.ANALYTICS_UA, this );
				mTracker.trackPageView( "Bluetooth game" );
				mTracker.dispatch();
				mTracker.stopSession();
			}

    		mStartingGame = true;
    		Intent intent = new Intent( this, MPLevelActivity.class );
    		startActivity( intent );
			overridePendingTransition( R.anim.transinright, R.anim.transoutright );
    		finish();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// start delayed
		Thread t = new Thread( new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep( 500 );
				} catch ( InterruptedException e ) {
					e.printStackTrace();
				}
				
				// onDestroy clears the connection when the screen was left meanwhile.
				if ( mCon != null ) {
					ensureBluetoothOn();
				}
			}
		} );
		t.start();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Dismissed so a progress or alert dialog does not stay attached to the paused window.
		if ( mDialog != null ) {
			mDialog.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// With no game starting, the connection is closed and dropped; with one, it stays open for
		// MPLevelActivity and only broadcasting stops.
		if ( !mStartingGame ) {
			mCon.closeConnection();
			mCon = null;
		} else {
			mCon.stopBroadcasting();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition( R.anim.transinleft, R.anim.transoutleft );
	}
	
    private static final int SHOW_TOO_LOW_GAME_VERSION = 3434;
    private static final int SHOW_OPPONENT_TOO_LOW_GAME_VERSION = 5434;
    private Typeface charis;
    private Handler mHandler;
    private Device mDevice;

	@Override
    protected Dialog onCreateDialog( final int id ) {
        // This plain Dialog is returned for any id not handled below.
        Dialog d = new Dialog( this );
        AlertDialog.Builder builder;
        
        switch ( id ) {
	        case SEARCH_DIALOG:
	        	builder = new AlertDialog.Builder( this );
	            // OK keeps the created dialog, so showDialog reuses it next time; Cancel removes
	            // it so it is rebuilt.
	            builder.setMessage( "The device you are searching for must also be in search mode." )
	                   .setCancelable( true )
	                   .setPositiveButton( "OK", new DialogInterface.OnClickListener() {
		                    public void onClick( DialogInterface dialog, int id ) {
		                    	// Old results are cleared and the button hidden before asking for
		                    	// discoverability; START_SEARCHING and STOPPED_SEARCHING later
		                    	// control the button again.
		                    	mDeviceList.clearList();
		             			mSearchAgain.setVisibility( View.INVISIBLE );
		             			ensureDiscoverable();
		                    }
	                   } )
	                   .setNegativeButton( "Cancel", new DialogInterface.OnClickListener() {
		                    public void onClick( DialogInterface dialog, int id ) {
		                    	removeDialog( SEARCH_DIALOG );
		                    }
	                   } );
	        	d = builder.create();
	            break;
        
            case SHOW_TOO_LOW_GAME_VERSION:
        		// game version does not match
        		builder = new AlertDialog.Builder( this );
        		builder.setMessage( "You have an older version than your opponent." )
        				.setPositiveButton( "Update", new DialogInterface.OnClickListener() {
        					public void onClick( DialogInterface dialog, int id ) {
        						Intent intent = new Intent( Intent.ACTION_VIEW );
        						// Opens the update page from LocalConfig and leaves this screen.
        						intent.setData( Uri.parse( LocalConfig.MARKET_UPDATE_APP_LINK ) );
        						startActivity( intent );
        						finish();
        					}
        				} )
        				.setNegativeButton( "Cancel", new DialogInterface.OnClickListener() {
        					public void onClick( DialogInterface dialog, int id ) {
        						removeDialog( SHOW_TOO_LOW_GAME_VERSION );
        					}
        				} )
        				.setOnCancelListener( new DialogInterface.OnCancelListener() {
        					public void onCancel( DialogInterface dialog ) {
        						// Cancelling with the back key also removes the dialog, so the
        						// next showDialog builds a fresh one.
        						if ( dialog != null ) {
            						removeDialog( SHOW_TOO_LOW_GAME_VERSION );
            					}
        					}
        				} );
        		d = builder.create();
        		break;
            case SHOW_OPPONENT_TOO_LOW_GAME_VERSION:
        		builder = new AlertDialog.Builder( this );
        		builder.setMessage( "Your opponent has a too old version." )
        				.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
        					public void onClick( DialogInterface dialog, int id ) {
        						removeDialog( SHOW_OPPONENT_TOO_LOW_GAME_VERSION );
        					}
        				} )
        				.setOnCancelListener( new DialogInterface.OnCancelListener() {
        					public void onCancel( DialogInterface dialog ) {
        						if ( dialog != null ) {
            						removeDialog( SHOW_OPPONENT_TOO_LOW_GAME_VERSION );
            					}
        					}
        				} );
        		d = builder.create();
            	break;
        }
        return d;
    }
	
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		switch ( requestCode ) {
			case INTENT_RES_START_DISCOVERY:
				log( "Result from starting BT: " + resultCode );
				// For the discoverable request, the result code is the granted duration in seconds
				// (300 here), or 0 when refused, so any non-zero code means the device is
				// discoverable.
				if ( resultCode != 0 ) {
					mCon.startBroadcasting();
				}
				break;
			case INTENT_RES_START_BT:
				// Refusing to enable Bluetooth leaves the screen through onBackPressed, as does a
				// connection that was already cleared.
				if ( resultCode == Activity.RESULT_OK ) {
					if ( mCon != null ) {
						mCon.startListen();
						if ( resultAdapter != null ) {
							resultAdapter.notifyDataSetChanged();
						}
					} else {
						Log.e( "BT connection is null after requesting BT to start." );
						onBackPressed();
					}
				} else {
					onBackPressed();
				}
			default:
				break;
		}
	}

	/**
	 * Redraws the list from the current contents of mDeviceList.
	 */
	public void deviceListChanged() {
		resultAdapter.notifyDataSetChanged();
	}

	/**
	 * Reads mDeviceList on every call instead of copying it, so notifyDataSetChanged is enough
	 * after the list changes; getItem returns the position itself.
	 */
	private class DeviceListAdapter extends BaseAdapter {
		LayoutInflater inflater = ( LayoutInflater ) getApplicationContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );

		public DeviceListAdapter() {
		}

		public int getCount() {
			int count = mDeviceList.getNbrOfDevices();
			return count;
		}

		public Object getItem( int position ) {
			return position;
		}

		public long getItemId( int position ) {
			return position;
		}

		public View getView( int position, View convertView, ViewGroup parent ) {
			// Inflates a row only when no recycled view is passed in.
			if ( convertView == null ) {
				convertView = inflater.inflate( R.layout.listitem, null );
			}

			Device d = mDeviceList.getDevice( position );
			TextView name = ( TextView ) convertView.findViewById( R.id.device_name );
			name.setTypeface( thf );
			// An empty name shows only the Bluetooth name; otherwise both are shown, e.g. name
			// "p1" and Bluetooth name "Phone" give " - p1 (Phone)".
			if ( d.getName().equals( "" ) ) {
				name.setText( d.getBluetoothName() );
			} else {
				name.setText( " - " + d.getName() + " (" + d.getBluetoothName() + ")" );
			}

			return convertView;
		}
	}
	
	/**
	 * Logs on every call, with a "BTActivity " prefix.
	 */
	private static void log( String s ) {
		Log.v( "BTActivity " + s );
	}
}

package com.elrodex.gms;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elrodex.utils.MenuBar;
import com.elrodex.utils.Utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

// Merging Interviews via Bluetooth pairing

public class ShareBlueTooth extends Activity {
    private static final String NAME_SECURE = "BluetoothSecure";
    // Unique UUID of this app
    private static final UUID UUID_SECURE = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");

    private BluetoothAdapter bluetoothAdapter;
    private ArrayAdapter<String> devicesArrayAdapter;
    private BluetoothServerSocket serverSocket;
    private AcceptTask acceptTask;
    private Activity act = this;
    private G g;
    /**
     * Holds the adapter's original name while it is renamed; null means it has not been renamed.
     * onStart renames only once, and onStop restores the name.
     */
    private String deviceName = null;

   @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blue_share);
        g = (G) getApplicationContext();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

   @Override
   public void onStart() {
        super.onStart();

        // Request user turn on device Bluetooth, if it's currently disabled
        if (!bluetoothAdapter.isEnabled() ) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The result arrives as G.REQUEST_ENABLE_BT in onActivityResult.
            startActivityForResult(intent, G.REQUEST_ENABLE_BT);  // enable bluetooth request
        }
        if (deviceName == null) {
        	deviceName = bluetoothAdapter.getName();
        	bluetoothAdapter.setName("GMS User: " + g.userName);
        	System.out.println("Changing name from " + deviceName);
        }

        // Register broadcast listeners: for devices found and for discovery finished
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(receiver, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(receiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (deviceName !=  null) {
        	System.out.println("Restoring name to " + deviceName);
        	bluetoothAdapter.setName(deviceName);
        	deviceName = null;
        }
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }
        unregisterReceiver(receiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A receive still waiting for a sender ends with the screen: closing the server socket
        // ends accept, and cancelling interrupts the task
        if (acceptTask != null) {
            acceptTask.cancel(true);
            acceptTask.onCancelled();
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
		return MenuBar.onCreateOptionsMenu(act, menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) { // Called when menu item clicked
		return MenuBar.onOptionsItemSelected(act, item);
	}
	public void onActivityResult (int requestCode,  int resultCode,  Intent data) {
		System.out.println("onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
		switch (requestCode) {
		case G.REQUEST_ENABLE_BT:  // Bluetooth request
			if (resultCode != Activity.RESULT_OK) {  // Failed to enable bluetooth
				Toast.makeText(this, "Bluetooth not enabled", Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		case G.REQUEST_MAKE_DISCOVERABLE:  // Discoverable request
			// For a discoverable request the system returns the granted duration on success and 0
			// on refusal.
			if (resultCode == 0) {
				Toast.makeText(this, "Device not made discoverable", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				// Device is now discoverable; wait for the sender to connect
		    	setEnabledButtons(false);
		    	setAddressText();
				(acceptTask = new AcceptTask()).execute((Void)null);  // run
			}
			break;
		default: MenuBar.onActivityResult(act, requestCode, resultCode, data);
		}
	}

    public void onClick(View v) {
    	switch (v.getId()) {
    	case R.id.buttonReceive: buttonReceive(); break;
    	case R.id.buttonTransmit: buttonTransmit(); break;
    	}
    }

    private void setEnabledButtons(boolean en) {
    	Button buttonReceive = (Button) findViewById(R.id.buttonReceive);
    	buttonReceive.setEnabled(en);
    	Button button = (Button) findViewById(R.id.buttonTransmit);
    	button.setEnabled(en);
    }
    private void setAddressText() {
        String str = "  " + bluetoothAdapter.getName() + "\n" +
        		"  " + bluetoothAdapter.getAddress();
        TextView tv = (TextView) findViewById(R.id.textViewTarget);
        tv.setVisibility(View.VISIBLE);
        tv.setText("Waiting to receive data...\n" +
        		"On the sender, transmit data to:\n" +
        		str);
    }
    // Button "Receive" is pressed. Make this device discoverable
    private void buttonReceive() {
        if (bluetoothAdapter.getScanMode() !=
            BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            // The device stays discoverable for 60 seconds.
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 60);  // 60 sec
            startActivityForResult(discoverableIntent, G.REQUEST_MAKE_DISCOVERABLE);  // discoverable request
        } else {
        	setEnabledButtons(false);
            setAddressText();
            (acceptTask = new AcceptTask()).execute((Void)null);  // run
        }
    }
    
    private void buttonTransmit() {
    	setEnabledButtons(false);
        TextView tv = (TextView) findViewById(R.id.textViewTarget);
        tv.setVisibility(View.VISIBLE);
        
        // Initialize the array adapter
        devicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.blue_device_name);
        // Find and set up the ListView for paired devices
        ListView listViewDevices = (ListView) findViewById(R.id.blue_devices);
        listViewDevices.setAdapter(devicesArrayAdapter);
        listViewDevices.setOnItemClickListener(deviceClickListener);

        // Add the already paired devices
        Set<BluetoothDevice> devices =  bluetoothAdapter.getBondedDevices();
        // Paired devices are listed first; the receiver appends devices found during discovery.
        for (BluetoothDevice device: devices) {
           	devicesArrayAdapter.add(device.getName()+"\n"+device.getAddress());
        }

        // Start discovering devices
        if (bluetoothAdapter.isDiscovering()) {
            // Discovery is cancelled first so that it restarts from scratch.
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter.startDiscovery();
    }

	// The ListView of devices
	private AdapterView.OnItemClickListener deviceClickListener
	= new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			bluetoothAdapter.cancelDiscovery();
			TextView tv = (TextView) view;
			String str = tv.getText().toString();
			int i = str.length();
			if (i < 17) return;  // "No devices found" is no device
			// Each entry ends with "\n" plus the MAC address. A MAC address such as
			// "AA:BB:CC:DD:EE:FF" is 17 characters, so any "* " prefix or name is dropped.
			String address = str.substring(i-17);  // last 17
			(new ConnectTask()).execute(address);
		}
	};

    // Broadcast Receiver for Bluetooth found devices
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	// Until Transmit is pressed there is no list to fill (another app's scan also reports here)
        	if (devicesArrayAdapter == null) return;
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            	String str = device.getName() + "\n" + device.getAddress();
            	// "* " marks devices that are not yet paired.
            	if (device.getBondState() != BluetoothDevice.BOND_BONDED)
            		str = "* " + str;

            	// Add the name and address to the ArrayAdapter containing the devices
                devicesArrayAdapter.add(str);

            // When discovery is finished; Add the name and address to the ArrayAdapter containing "no devices"
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // The placeholder is added only when neither paired nor discovered devices were
                // listed.
                if (devicesArrayAdapter.getCount() == 0)
                    devicesArrayAdapter.add("No devices found");
            }
        }
    };

	/**
	 * Wire format is a 4-byte big-endian length, then the zip bytes, then 1024 zero bytes.
	 */
	class ConnectTask extends AsyncTask<String, Void, Boolean> {
		int size;
		BluetoothSocket socket = null;
		@Override
		protected Boolean doInBackground(String... params) {
	        // Get the BluetoothDevice object and create a BluetoothSocket
	        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(params[0]);
			try {
				socket = device.createRfcommSocketToServiceRecord(UUID_SECURE);
			} catch (IOException e) {e.printStackTrace(); return false;}

			// Always cancel discovery as it is resource intensive
			bluetoothAdapter.cancelDiscovery();

			// Connect the device through the socket. This call blocks until it succeeds or throws an exception
			try {
				socket.connect();
				System.out.println("ConnectTask: connected!!");
				File zipfile = Utilities.createZipFile();
		        OutputStream outStream = socket.getOutputStream();

		        // The header carries the length as a 32-bit int.
		        int length = (int) zipfile.length();
		        for (int i=0; i<4; i++) {
		        	// Most significant byte comes first. For example, 70000 = 0x00011170 is sent
		        	// as 00 01 11 70.
		        	outStream.write((length>>(8*(3-i))) & 0xff);
		        }

		        size = Utilities.copyFileToStream (zipfile, outStream);
				System.out.println("copyFileToStream: bytes=" + length);
				// This padding comes after the declared length; the receiver reads by the header
				// length.
				for (int i=0; i<1024; i++) {   // send more bytes
					outStream.write(0);
				}

		        outStream.flush();
		        outStream.close();
		        zipfile.delete();
			} catch (Exception e) {
				Log.e("GMS", "ConnectTask: error while transmitting", e);
				// close the socket never mind
				try {
					socket.close();
				} catch (IOException e2) {
					Log.e("GMS", "ConnectTask: unable to close() socket during connection failure", e2);
				}
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean b) {
			// update UI
			System.out.println("ConnectTask: onPostExecute " + b);
			String msg = "Data not sent";
			if (b) {
				// This reports the count returned by copyFileToStream, not the header length.
				msg = "Data sent: " + size;
			}
			Toast.makeText(act, msg, Toast.LENGTH_LONG).show();

			// close socket, if one was made
			try {          
				if (socket != null) socket.close();
			} catch (IOException e2) {}
			// The activity closes whether or not the send succeeded.
			finish();
		}

		@Override
		protected void onCancelled () {
			// update UI
			System.out.println("ConnectTask: onCancelled");
		}
	}


	/**
	 * Listens for one incoming connection, reads the length header and the file, then asks whether
	 * to merge.
	 */
	class AcceptTask extends AsyncTask<Void, Void, Boolean> {
		int size;
		BluetoothSocket socket = null;
		String filename = null;
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				System.out.println("doInBackground: calling listenUsingRfcommWithServiceRecord");
				// Kept in a field so that onCancelled can close it.
				serverSocket = bluetoothAdapter.listenUsingRfcommWithServiceRecord(NAME_SECURE, UUID_SECURE);
				System.out.println("doInBackground: serverSocket=" + serverSocket);
			} catch (IOException e) {
				Log.e("GMS", "listen() failed", e);
				return false;  // nothing to accept on
			}

			// Listen to the server socket if we're not connected
			while (true) {
				try {      
					// This is a blocking call and will only return on a successful connection or an exception
					socket = serverSocket.accept();
					System.out.println("doInBackground: Socket accepted=" + socket);
				} catch (IOException e) {
					Log.e("GMS", "accept() failed", e);
					return false;  // exit on error
				}
				if (socket != null) {
					try {
			            InputStream inStream = socket.getInputStream();
				        int size = 0;
				        for (int i=0; i<4; i++) {
				        	// Mirrors the sender's big-endian header. If the stream ends early,
				        	// read gives -1, which masks to 0xff. Four such bytes give -1, which
				        	// the size check rejects.
				        	size = (size<<8) | (inStream.read() & 0xff);
				        }
					    filename = g.userDirName + "/state.zip";
					    System.out.println("doInBackground: inStream=" + inStream + ", filename=" + filename + 
					    		", size=" + size);
					    long usable = new File(g.userDirName).getUsableSpace();
					    // Negative sizes are rejected. A usable-space value of 0 is treated as
					    // unknown, so the space check is skipped.
					    if (size < 0 || (usable > 0 && size > usable)) {
					    	Log.e("GMS", "AcceptTask: invalid data size " + size);
					    	inStream.close();
					    	return false;
					    }
						this.size = Utilities.copyStreamToFile(filename, inStream, size);
							inStream.close();
					} catch (IOException e) {
						e.printStackTrace();
						return false;  // a broken transfer is not offered for merge
					}
					// The loop ends after the first accepted connection.
					return true;
				}   // got socket connection
			}  // infinite loop
		}
		private DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == AlertDialog.BUTTON_POSITIVE) {  // Merge
					// A null message from the merge means success.
					String msg = GMSBeamViewer.processBeamedFile(filename, g, act);
					if (msg == null)
						msg = "Merge completed";
					Toast.makeText(act, msg, Toast.LENGTH_LONG).show();
				}   
				// if cancelled, nothing is saved
				(new File(filename)).delete();
				finish();
			}  
		};

		@Override
		protected void onPostExecute(Boolean b) {
			// update UI
			System.out.println("ShareBlueTooth: AcceptTask: onPostExecute " + b);
			if (b) {
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setTitle("Data received");
				builder.setMessage("Merge in data received? " + size);
				builder.setNegativeButton("Cancel", onClickListener);
				builder.setPositiveButton("Merge", onClickListener);
				builder.create();
				builder.show();
			}
			// Called directly to close the server socket so that no further connections are
			// accepted.
			onCancelled();
			setEnabledButtons(true);
		}
		@Override
		protected void onCancelled () {
			// update UI
			try {          
				if (serverSocket != null) serverSocket.close();
			} catch (IOException e) {
				Log.e("GMS", "close() of server failed", e);
			}
		}
	}
}

/*
 * Runs a loop on its own Client that keeps calling getUpdate with a server-side timeout and
 * applies each successful result. Failures back off: the sleep grows 10 seconds per consecutive
 * failure up to 50, then stays at 60, and the next call asks for a timeout of 0; success resets
 * the count.
 */
package com.elrodex.gms;

import android.app.IntentService;
import android.content.Intent;

import com.elrodex.utils.Client;
import com.elrodex.utils.Utilities;

public class NetUpdate extends IntentService {

	private G g;
	/**
	 * Volatile because onDestroy clears it on another thread to end the loop.
	 */
	private volatile boolean runService;

	public NetUpdate() {
		super("NetUpdate");
		runService = true;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		int retVal;
		// The first call asks the server to wait 10 seconds; after a success the event's
		// autoUpdateDelay is used instead.
		int responseDelay = 10;
		int failCount = 0;

		System.out.println("NetUpdate onHandleIntent");
		g = (G)getApplicationContext();
		Client client = new Client(g);
	
		// Waits for updates on its own thread, using its own Client
		// for calls to getUpdate.
		while (runService) {
			try {
				G.GetUpdatePDU getUpdatePDU;
				getUpdatePDU = g.new GetUpdatePDU();
				String param = "&timeout="+responseDelay;
				client.responseTimeout = g.eventInfo.autoUpdateDelay;
				System.out.println("NetUpdate: calling getUpdateLong param: " + param);
				retVal = client.getUpdate(getUpdatePDU, param);
				if (retVal != 0) {
					// success
					Utilities.processGetUpdate(getUpdatePDU, true);
					failCount = 0;
					responseDelay = g.eventInfo.autoUpdateDelay;
					g.notificationManager.cancel(G.errNetwork);
				} else {
					failCount++;	
				}
				Utilities.processRetVal(retVal, "getUpdate", "NetUpdate");	
			} catch (Exception e) {
				System.out.println("NetUpdate: getUpdateLong error: "+e);
				failCount++;
			}
			
			if (failCount > 0 && runService) { 
				// Sleep seconds by failure count: 1 gives 10, 5 gives 50, 6 or more give 60.
				int d = (failCount > 5) ? 60 : (failCount * 10);
				try {
					Thread.sleep(d * 1000);
				} catch (InterruptedException e) {
					// Sleep is best effort here.
				}
				responseDelay = 0; 
			}
		}	
		System.out.println("NetUpdate: exiting...");
	}

	@Override
	public void onDestroy() {
		stopSelf();
		runService = false;
		super.onDestroy();
		System.out.println("NetUpdate: onDestroy");
	}
}

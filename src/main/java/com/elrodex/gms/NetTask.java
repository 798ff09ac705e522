/*
 * Runs one background worker that sends queued network requests to the server through g.client,
 * one at a time, in order of their scheduled time. Callers build a NetRequest and insert it with a
 * delay. The static netRequestList, guarded by its own monitor, is shared by those callers and the
 * worker. The worker waits on the list until the head is due, pops it into currentReq, dispatches
 * on the function name and re-inserts failures with a growing backoff. Pending post requests,
 * including the one in flight, can be written to a text state file ending in a "---" line and read
 * back.
 */
package com.elrodex.gms;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.Toast;

import com.elrodex.utils.Utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;

public class NetTask extends IntentService {

	private static G g;
	private PowerManager.WakeLock wl; // wakelock

	private G.PitAdminMsgList seenPitAdminMsgs;
	private G.GetUpdatePDU getUpdatePDU;
	private boolean runService;
	/**
	 * Shared across all inserting threads and only changed under the netRequestList lock, so every
	 * request gets a distinct, increasing stamp.
	 */
	private static long		ssid = 0; // last allocated stamp id
	/**
	 * The request popped by the worker and being sent; isQueued and saveNetRequestList consult it
	 * so an in-flight request still counts as pending.
	 */
	private static NetRequest currentReq;

	/**
	 * Reschedules the periodic getUpdate by pulling it out and inserting it again with the new
	 * delay; does nothing until onHandleIntent has created getUpdateReq.
	 */
	public static void refreshUpdate(int delay) {
		if (getUpdateReq != null) {
			getUpdateReq.remove();
			getUpdateReq.insert(delay);
		}
	}
	
	public NetTask() {
		super("NetTask");
	}

	public static class NetRequest {
		/**
		 * Current backoff in milliseconds; non-zero marks a request waiting to be retransmitted.
		 */
		private long		retry; // 0: no retry. 
		private long		sid; // stamp id, assigned at first insertion, used to check whether the request 
		// is queued for transmission again. 
		private String	function;
		private G.Team	team;
		/**
		 * Absolute wall-clock time in milliseconds at which the worker may send this request.
		 */
		private long		time;
		private Object	data;
		
		public NetRequest(String function, G.Team team, Object data) {
			retry = 0;
			sid = 0;
			this.function = function;
			this.team = null;
			this.data = "";
			this.team = team;
			this.data = data;
		}
		
		public NetRequest(String function, G.Team team) {
			retry = 0;
			sid = 0;
			this.function = function;
			this.team = null;
			this.data = "";
			this.team = team;
		}
		
		public NetRequest(String function, Object data) {
			retry = 0;
			sid = 0;
			this.function = function;
			this.team = null;
			this.data = "";
			this.data = data;
		}
		
		public NetRequest(String function) {
			retry = 0;
			sid = 0;
			this.function = function;
			this.team = null;
			this.data = "";
		}

		/**
		 * Schedules this request to run delay milliseconds from now, keeping the list ordered by
		 * time behind any retried entries; re-inserting an already queued request moves it rather
		 * than duplicating it.
		 */
		public void insert(int delay) {
			int			i;
			NetRequest	req;

			// In offline login mode get requests are dropped, while post requests still queue so
			// they can be saved and sent later.
			if (g.loginMode == G.loginOffline && function.startsWith("get")) {
				return;
			}
			long millis = System.currentTimeMillis();
			synchronized (netRequestList) {	// ssid is shared by every thread that inserts
				// The stamp is set once, so a re-insert keeps its identity; two inserts in the
				// same millisecond 5000 get stamps 5000 and 5001.
				if (sid == 0) {
					// first insertion
					if (ssid >= millis) {
						// we have inserted more than 1 items per milli second 
						ssid++;
					} else {
						ssid = millis;
					}
					sid = ssid;
				}
			}
			// A normal insert clears any backoff, so the request no longer counts as a
			// retransmission.
			retry = 0;
			time = millis + delay;
			synchronized (netRequestList) {
				// find the first with time > time, and retry == 0
				// since an items could be added at 0, then inserted at 
				// correct location later from some other thread with a 
				// later time.
				netRequestList.remove(this);
				int reqCount = netRequestList.size();
				for (i = 0; i < reqCount; i++) {
					req = netRequestList.get(i);
					// Entries with retry set are skipped even when later, so new work queues
					// behind them.
					if (req.time > time && req.retry == 0) {
						break;
					}
				}
				// adding at reqCount is OK even if time is greatest request
				System.out.println("NetTask: inserting " + function + " in position "
					+ i + " with delay " + delay);
				netRequestList.add(i, this);
				// Wakes the worker if it is waiting, so it can recompute its delay against the new
				// head.
				netRequestList.notify();
			}
		}

		public void insertRetry() {
			int			i;
			NetRequest	req;

			// Backoff starts at 10000 ms and doubles on each retry, capped at 60000: 10 s, 20 s,
			// 40 s, 60 s, 60 s.
			retry = (retry == 0) ? 10000 : Math.min(retry * 2, 1 * 60 * 1000);
			time = System.currentTimeMillis() + retry;
			
			// if this request previously got a retry, its time has
			// already been increased. put it at front the list since it
			// will need delays needs to be added to all the requests in queue
			synchronized (netRequestList) {
				netRequestList.remove(this);
				int reqCount = netRequestList.size();
				// Every other queued request is pushed back by the same backoff, so the whole
				// queue pauses while the network fails.
				for (i = 0; i < reqCount; i++) {
					req = netRequestList.get(i);
					req.time += retry;
				}
				netRequestList.add(0, this);
				netRequestList.notify();
			}
		}

		public boolean remove() {
			synchronized (netRequestList) {
				return netRequestList.remove(this);
			}		
		}	
	};
	
	/**
	 * Reports whether any queued request is waiting to be retransmitted; the worker uses this to
	 * decide when to clear the network-error notification.
	 */
	public static boolean haveRetransmissions() {
		synchronized (netRequestList) {
			for(NetRequest req: netRequestList) {
				if (req.retry != 0) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * The single periodic getUpdate request, created by onHandleIntent and reused on every cycle.
	 */
	private static NetRequest getUpdateReq = null;
	/**
	 * Pending requests ordered by send time; its monitor guards the list, ssid and currentReq, and
	 * is what the worker waits on.
	 */
	private static final ArrayList<NetRequest> netRequestList = new ArrayList<NetRequest>();

	/**
	 * Matches on function name and the same team object, then compares data only for the listed
	 * functions; any other function never matches.
	 */
	private static boolean compareReq(NetRequest req, String function, G.Team team, Object data) {
		if (!req.function.equals(function) || req.team != team)
			return false;
		if (function.equals("postMessage"))
			return (((G.Message)req.data).equals(data));
		else if (function.equals("postJudgingCompleted"))
			return (((String)req.data).equals(data));
		else if (function.equals("postNomination"))
			return (((G.NominatePDU)req.data).equals(data));
		else if (function.equals("postInspectorResponses"))
			return (((String)req.data).equals(data));
		else if (function.equals("getFile"))
			return (((String)req.data).equals(data));
		else if (function.equals("postFile"))
			return (((String)req.data).equals(data));
		else if (function.equals("postTeamState"))
			return (((String)req.data).equals(data));
		else if (function.equals("postCurrentMatch"))
			return (((String)req.data).equals(data));
		return false;
	}
	
	public static boolean isQueued(String function, G.Team team, Object data) {
		synchronized (netRequestList) {
			// check the current req being processed.
			if (currentReq != null) {
				if (compareReq(currentReq, function, team, data)) 
					return true;
			}
			for(NetRequest req: netRequestList) {
				if (compareReq(req, function, team, data)) return true;
			}
			return false;
		}
	}

	/**
	 * Looks a request up by stamp; loadNetRequestList uses it to avoid queueing a saved request
	 * twice.
	 */
	public static boolean isQueued(long sid) {
		if (currentReq != null && currentReq.sid == sid) return true;
		synchronized (netRequestList) {
			if (netRequestList != null) {
				for(NetRequest req: netRequestList) {
					if (req.sid == sid) return true;
				}
			}
			return false;
		}
	}

	private static void saveNetRequest(NetRequest req, BufferedWriter out) throws IOException {
		String function = req.function;
		System.out.println("saveNetRequest: " + function);
		// Only post requests are persisted; get requests are skipped and are not restored.
		if (!function.startsWith("post")) {
			return;
		}
		String teamNum = (req.team == null) ? "" : req.team.teamNum;
		out.write(function + "\n");
		out.write(teamNum + "\n");
		// Each record is function, team number (empty for none) and stamp on their own lines,
		// followed by a payload whose format depends on the function.
		out.write(Long.toString(req.sid) + "\n");
		if (function.equals("postMessage"))
			((G.Message)req.data).write(out);
		else if (req.function.equals("postJudgingCompleted"))
			out.write(((String)req.data) + "\n");
		else if (function.equals("postNomination"))
			((G.NominatePDU)req.data).write(out);
		else if (req.function.equals("postInspectorResponses"))
			out.write((String)req.data);
		else if (req.function.equals("postTeamNotes"))
			((G.NoteList)req.data).write(out);
		else if (req.function.equals("postFile"))
			out.write(((String)req.data) + "\n");
		else if (req.function.equals("postMatchResult"))
			((G.Match)req.data).write(out);
		else if (req.function.equals("postTeamState"))
			out.write(((String)req.data) + "\n");
		else if (req.function.equals("postCurrentMatch"))
			out.write(((String)req.data) + "\n");
	}

	public static void saveNetRequestList(G g, BufferedWriter out) throws IOException {

		// The in-flight request is no longer in the list, so it is written first to keep it from
		// being lost.
		if (currentReq != null) {
			saveNetRequest(currentReq, out);
		}
		synchronized(netRequestList) {
			for(NetRequest req: netRequestList) {
				saveNetRequest(req, out);
			}
		}
		out.write("---\n"); // end marker
	}
			
	/**
	 * Reads the payload of one record in the format saveNetRequest wrote; unknown function names
	 * throw, which stops loading the rest of the file.
	 */
	private static Object loadNetRequest(G g, String function, 
			G.Team team, BufferedReader in) throws Exception {

		Object data = null;
		if (function.equals("postMessage")) {
			data = g.new Message().read(in);
		} else if (function.equals("postJudgingCompleted")) {
			data = in.readLine();
		} else if (function.equals("postNomination"))
			data = g.new NominatePDU().read(in);
		else if (function.equals("postInspectorResponses")) {
			String inspector = in.readLine().trim();
			String responses = inspector + "\r\n";
			// The first line holds a count of the response lines that follow; for "2", three lines
			// are read and each is stored with a CRLF ending.
			int lines = Integer.parseInt(inspector);
			for (int i=0; i<lines; i++) {
				inspector = in.readLine().trim();
				responses = responses + inspector + "\r\n";
			}
			data = responses;
		} else if (function.equals("postTeamNotes"))
			data = g.new NoteList().read(in);
		else if (function.equals("postFile"))
			data = in.readLine();
		else if (function.equals("postMatchResult"))
			data = g.new Match().read(in);
		else if (function.equals("postTeamState"))
			data = in.readLine();
		else if (function.equals("postCurrentMatch"))
			data = in.readLine();
		else {
			throw new Exception("unknown NetRequest function in state file");
		}
		return data;
	}			

	/**
	 * Restored requests are appended in file order with their saved stamps and no scheduled time
	 * set, so the worker treats them as already due.
	 */
	public static void loadNetRequestList(G g, BufferedReader in) throws Exception {
		synchronized(netRequestList) {
			for(;;) {
				String function = in.readLine();
				// The "---" marker written by saveNetRequestList ends the list.
				if (function.equals("---")) break; 
				String teamNum = in.readLine();
				G.Team team;
				if (teamNum.length() == 0) team = null; 
				else team = g.teamList.findTeam(teamNum);
				long sid = Long.parseLong(in.readLine());
				Object data = loadNetRequest(g, function, team, in);
				
				// shouldn't be queued. Just be safe since it could create issues.
				if (!isQueued(sid)) {
					NetRequest req = new NetRequest(function, team, data);
					req.sid = sid;
					netRequestList.add(req);
				}
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		System.out.println("NetTask starting ");
		// Stored in the static field because NetRequest.insert reads g.loginMode.
		g = (G)getApplicationContext();

		// acquire a partial wakelock to keep service running while screen is off.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GMSWorker");
		wl.acquire();
		
		seenPitAdminMsgs = g.new PitAdminMsgList();

		getUpdatePDU = g.new GetUpdatePDU();
		getUpdateReq = new NetRequest("getUpdate");
		getUpdateReq.data = "";
		
		// Only online login runs the worker loop; otherwise the method releases the wakelock and
		// returns right away.
		runService = (g.loginMode == G.loginOnline);

		// this is a worker thread. It waits on the object netRequestList 
		// for new requests to be added to the list, then processes it. 
		// The waiting is interrupted periodically if the queue contains network 
		// requests with retry.
		while (runService) {
			long delay = 0;
			synchronized(netRequestList) {
				currentReq = null;
				if (netRequestList.size() == 0) {
					// wait for 1 second
					delay = 1000; 
				} else {
					long curTime = System.currentTimeMillis(); 
					// A zero or negative delay means the head is due and is popped below;
					// otherwise the worker waits that long or until an insert notifies.
					delay = netRequestList.get(0).time - curTime;
				}
				if (delay > 0) {
					try {
						netRequestList.wait(delay);
					} catch (InterruptedException e) {
						System.out.println ("NetTask: lock wait interrupted " + e); 
					}
					// After any wait the loop starts over, because inserts may have changed the
					// head.
					continue;
				}
				// currentReq is set under the lock so isQueued and saveNetRequestList see the
				// request while it is being sent.
				currentReq = netRequestList.remove(0);
				System.out.println("NetTask: netRequestList. Popped " + currentReq.function + ". Reqs left="+netRequestList.size());
			}

			int retVal = 0;
			if (currentReq.function.equals("getUpdate")) {
				retVal = processGetUpdate(g.client.getUpdate(getUpdatePDU, (String)currentReq.data));
			} else if (currentReq.function.equals("getMsgFile")) {
				retVal = g.client.getMsgFile((String)currentReq.data);
			} else if (currentReq.function.equals("getFile")) {
				retVal = g.client.getFile((String)currentReq.data);
			} else if (currentReq.function.equals("getUserGroups")) {
				retVal = g.client.getUserGroups();
			} else if (currentReq.function.equals("getGameManual")) {
				retVal = g.client.getGameManual();
			} else if (currentReq.function.equals("getPitMapXY")) {
				retVal = g.client.getPitMapXY();
			} else if (currentReq.function.equals("getPitAdminMsgs")) {
				retVal = processGetPitAdminMsgList(g.client.getPitAdminMsgList());
			} else if (currentReq.function.equals("postMessage")) {
				retVal = g.client.postMessage((G.Message)currentReq.data);
			} else if (currentReq.function.equals("postJudgingCompleted")) {
				retVal = g.client.postJudgingCompleted(currentReq.team, (String)currentReq.data);
			} else if (currentReq.function.equals("postNomination")) {
				retVal = g.client.postNomination((G.NominatePDU)currentReq.data);
			} else if (currentReq.function.equals("postInspectorResponses")) {
				retVal = g.client.postInspectorResponses(currentReq.team, (String)currentReq.data);
			} else if (currentReq.function.equals("postTeamNotes")) {
				retVal = g.client.postTeamNotes((G.NoteList)currentReq.data);
			} else if (currentReq.function.equals("postFile")) {
				retVal = g.client.postFile((String)currentReq.data);
			} else if (currentReq.function.equals("postMatchResult")) {
				retVal = g.client.postMatchResult((G.Match)currentReq.data);
			} else if (currentReq.function.equals("postTeamState")) {
				retVal = g.client.postTeamState(currentReq.team, (String)currentReq.data);
			} else if (currentReq.function.equals("postCurrentMatch")) {
				retVal = g.client.postCurrentMatch((String)currentReq.data);
			} else if (currentReq.function.equals("getEventTeams")) {
				retVal = g.client.getEventTeams();
			} else {
				// unknown request!
				System.out.println("NetTask: Unknown Client call: " + currentReq.function);
				Utilities.toast("NetTask: Unknown Client call: " + currentReq.function);
				// An unknown function is dropped without retry or result processing.
				continue;
			}

			System.out.println("NetTask: req completed=" + currentReq.function+ ", retVal=" + retVal);
			Utilities.processRetVal(retVal, currentReq.function, currentReq.data);

			
			// clear the notification if last retransmission
			System.out.println("NetTask: retVal=" + retVal + ", haveRetransmissions=" + haveRetransmissions());
			// A non-zero retVal means success; a zero retVal is a failure judged by
			// g.responseCode.
			if (retVal != 0) {
				if (!haveRetransmissions() ) { g.notificationManager.cancel(G.errNetwork); }
			} else {
				System.out.println("NetTask: responseCode="+ g.responseCode);
				// Failures with codes 400 to 500 or a code of 0 are dropped; others are retried,
				// so 503 retries while 404 does not.
				if ((g.responseCode < 400 || g.responseCode > 500) && g.responseCode != 0) {
					currentReq.insertRetry();
				}
			}
			// Periodic sync: unless queued again (a retry or a refresh), getUpdate comes back
			// syncPeriod seconds later; Off (0) stops it. Utilities.refreshUpdate skips it when
			// NetUpdate long-polls.
			synchronized (netRequestList) {
				// Compares by identity with the shared periodic request and skips re-queuing if a
				// retry or refresh already queued it.
				if (currentReq == getUpdateReq && g.syncPeriod > 0 && !netRequestList.contains(getUpdateReq))
					Utilities.refreshUpdate(g.syncPeriod * 1000);
			}
		}
		if (wl.isHeld()) wl.release();
		System.out.println("NetTask: exiting");
	}
	
	/**
	 * Releases the wakelock, then clears runService and notifies under the list lock so a waiting
	 * worker wakes and leaves its loop.
	 */
	@Override
	public void onDestroy() {
		if (wl.isHeld()) wl.release();
		synchronized(netRequestList) {
			runService = false;
			netRequestList.notify();
		}
		stopSelf();
		super.onDestroy();
		System.out.println("NetTask: onDestroy");
	}

	/**
	 * Applies the fetched update only on success and only when a password is set, then starts a
	 * fresh PDU for the next getUpdate.
	 */
	private int processGetUpdate(int retVal) {

		if (retVal != 0 && g.password.length() > 0) {
			Utilities.processGetUpdate(getUpdatePDU, true);
		}
		getUpdatePDU = g.new GetUpdatePDU(); // update completed. Clear it.
		return retVal;
	}

	/**
	 * Alerts once if any message in the fetched list has not been seen, then takes the whole
	 * current list as the seen set.
	 */
	private int processGetPitAdminMsgList(int retVal) {
		for(G.PitAdminMsg msg: g.pitAdminMsgList) {
			if (!seenPitAdminMsgs.find(msg)) {
				Utilities.alert("New msg from Pit Admin", Toast.LENGTH_LONG);
				seenPitAdminMsgs = g.pitAdminMsgList;
				break;
			}
		}
		return retVal;
	}
}

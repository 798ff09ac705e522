/*
 * Imports a ZIP file opened through a VIEW intent and merges its contents into the shared
 * application state held in G. The activity picks up its intent in onResume, passes a file URI to
 * processBeamedFile, shows the result in a toast and then finishes. processBeamedFile requires
 * state.txt as the first entry and hands it to mergeBeamedFile, which reads its sections in a
 * fixed order and merges teams, pit admin messages, inspections, matches and notes; later entries
 * are copied into the user's notes directory. The static helpers all use the static g, which
 * onCreate or processBeamedFile must set before merging starts.
 */
package com.elrodex.gms;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.elrodex.gms.G.AwardList;
import com.elrodex.gms.G.EventInfo;
import com.elrodex.gms.G.Game;
import com.elrodex.gms.G.Inspection;
import com.elrodex.gms.G.InspectionList;
import com.elrodex.gms.G.InspectionMap;
import com.elrodex.gms.G.Match;
import com.elrodex.gms.G.MatchList;
import com.elrodex.gms.G.MessageList;
import com.elrodex.gms.G.MsgGroup;
import com.elrodex.gms.G.MsgGroupList;
import com.elrodex.gms.G.NoteList;
import com.elrodex.gms.G.NoteListMap;
import com.elrodex.gms.G.PitAdminMsg;
import com.elrodex.gms.G.PitAdminMsgList;
import com.elrodex.gms.G.PitMapXYList;
import com.elrodex.gms.G.Rubrics;
import com.elrodex.gms.G.Team;
import com.elrodex.gms.G.TeamList;
import com.elrodex.gms.G.User;
import com.elrodex.gms.G.UserList;
import com.elrodex.utils.Role;
import com.elrodex.utils.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class GMSBeamViewer extends Activity {
	/**
	 * Shared by every static helper below; set in onCreate and again by each call to
	 * processBeamedFile.
	 */
	private static G g;
	/**
	 * Counts the entries read from the current ZIP; the entry seen while it is still 0 must be
	 * state.txt.
	 */
	static int beamFiles;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("GMSBeamViewer: onCreate: " + getIntent());
		// The cast relies on the application context being an instance of G.
		g = (G)getApplicationContext();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		System.out.println("GMSBeamViewer: onNewIntent " + intent);
        super.onNewIntent(intent);
        // Replacing the stored intent lets onResume, which runs after this, process the new intent
        // instead of the one that launched the activity.
        setIntent(intent);
	}
	
	@Override
	protected void onResume() { 
		super.onResume(); 
		Intent intent = getIntent();
		System.out.println("GMSBeamViewer: onResume " + intent);
		if ( Intent.ACTION_VIEW.equals(intent.getAction())) {
			processIntent(intent);
		}
		// Runs for every intent, so the activity never stays on screen; the only feedback is the
		// toast.
		finish();
	}
	
	private void processIntent(Intent intent) {
        Uri uri = intent.getData();
        // URIs with any other scheme are ignored without a message.
        if ( "file".equals(uri.getScheme())) {		
    		String fname = uri.getPath();
    		System.out.println("processIntent: file:" + fname);
            String msg = processBeamedFile(fname,g,this);
            // A null result means every step succeeded.
            Toast.makeText(this, msg==null ? "Merge completed" : msg, Toast.LENGTH_LONG).show();
        }
	}

	public static String processBeamedFile(String fname, G g, Activity currentActivity) {
		GMSBeamViewer.g = g;
		// Receivers with these roles are refused before the file is opened, and the message names
		// the role.
		if ( g.role.test(Role.Judge|Role.LeadRobotInspector|Role.RobotInspector|Role.InspectionManager|Role.FTA) )
			return "Cannot import Beam for role: " + g.role.name;
		
		String errRet = null;
		ZipInputStream zipInputStream = null;
		try {
    		zipInputStream = new ZipInputStream(new FileInputStream(fname));
    		ZipEntry zipEntry;
    		beamFiles = 0;
    		while ((zipEntry = zipInputStream.getNextEntry()) != null) {
    			// A single directory entry rejects the whole file.
    			if ( zipEntry.isDirectory() )
    				return "ZIP file not beamed by GMS";
				String filename = zipEntry.getName();
    			System.out.println("processBeamedFile: file: " + filename);
    			// The post-increment means the first entry compares 0 and every later entry goes
    			// to the else branch.
    			if (beamFiles++ == 0) {
    				if ( filename.equals("state.txt") ) {
    					// An empty password is treated as not logged in, and nothing has been
    					// merged at this point.
    					if ( g.password.length() == 0 )
    						return "Please login to GMS and try again";
    					// The reader reads the ZIP stream directly, so it is not closed here;
    					// closing it would also close the ZIP stream that later entries need.
    					BufferedReader br = new BufferedReader(new InputStreamReader(zipInputStream));
    					errRet = mergeBeamedFile(br,currentActivity);
    					// On a merge error the remaining entries are not copied.
    					if ( errRet != null )
    						break;
    				} else
    					return "ZIP file not beamed by GMS";
    			} else {
    				File notesDir = new File(g.userDirName+"/notes");
    				// For an entry such as "../x" the canonical path falls outside notesDir and
    				// the file is rejected; appending the separator also stops a sibling directory
    				// like "notes2" from passing the prefix test.
    				if ( !new File(notesDir, filename).getCanonicalPath().startsWith(notesDir.getCanonicalPath() + File.separator) )
    					return "ZIP file not beamed by GMS";		// entry would land outside the notes directory
    				Utilities.copyStreamToFile(g.userDirName+"/notes/"+filename, zipInputStream, 10485760);
    			}
    			zipInputStream.closeEntry();
    		}
		} catch (Exception e) {
			e.printStackTrace();
			// Any I/O, ZIP or parse failure becomes this one message; the early returns above
			// still pass through finally, which closes the stream.
			errRet = "Invalid beam file format";
		} finally {
			if ( zipInputStream != null ) {
				try { zipInputStream.close(); } 
				catch (IOException e) { e.printStackTrace(); }
			}
		}
		
		return errRet;
	}
	
	/**
	 * Reads state.txt line by line in a fixed order; each section must be read, even when
	 * discarded, so the next read starts at the right line. Merging starts before parsing ends, so
	 * an exception partway through leaves the earlier merges in g.
	 */
	public static String mergeBeamedFile(BufferedReader br, Activity currentActivity) {
		boolean reLogin = false;
		try { 
			String version = br.readLine();
			br.readLine();	// ignored
			br.readLine();	// ignored
			String role = br.readLine();
			// Both the role check and the version check return before any state is changed.
			if ( !checkRoleCompat(role) )
				return "Beam sender role (" + role + ") is not compatible with receiver's role";
			
			if ( !g.getString(R.string.version).equals(version) )
				return "Beam sent from incompatible GMS version (" + version + ")";
			br.readLine();	// ignored
			
			EventInfo eventInfo = g.new EventInfo().read(br);
			// Compares against the current event before g.eventInfo is replaced further down; an
			// empty current event name also triggers the reset.
			if ( g.eventInfo.eventName.length() == 0 || !g.eventInfo.eventName.equals(eventInfo.eventName) )
				g.resetPitGame();		// clear pit game if switching events
			TeamList teamList = g.new TeamList().read(br);
			if ( !g.expertMode )
				mergeTeamList(teamList);	// Leave as is if expert
			// This section and the next line are read only to move the reader forward.
			TeamList originalTeamList = g.new TeamList().readFlat(br);
			String originalVersion = br.readLine();
			UserList userList = g.new UserList().read(br);
			MsgGroupList msgGroupList = g.new MsgGroupList().read(br);
			AwardList awards = g.new AwardList().read(br);
			PitAdminMsgList pitAdminList = g.new PitAdminMsgList().read(br);
			mergePitAdminList(pitAdminList);
			PitMapXYList pitMapXYlist = g.new PitMapXYList().read(br);
			// The pit map is taken only when the sender's version number is higher, and a new
			// login is then requested.
			if ( !g.expertMode && eventInfo.versions.pitMapXYList > g.eventInfo.versions.pitMapXYList ) {
				g.pitMapXYlist = pitMapXYlist;
				reLogin = true;
			}
			g.new Rankings().read(br);		// rankings (not merged)
			String currentState = br.readLine();
			if ( !g.expertMode )
				g.currentState = currentState;
			InspectionMap inspectionMapBeam = g.new InspectionMap().readLog(br);
			mergeInspectionMapBeam(inspectionMapBeam);
			InspectionList inspectionQueue = g.new InspectionList().readFlat(br);
			// Replaced even in expert mode, unlike the rubrics below.
			g.inspectionQueue = inspectionQueue;
			Rubrics inspectorRubrics = g.new Rubrics().read(br);
			// A non-numeric line throws NumberFormatException, which the catch below turns into
			// the format error.
			int matchRubricsRole = Integer.parseInt(br.readLine());		// matchRubricRole
			Rubrics matchRubrics = g.new Rubrics().read(br);
			if ( !g.expertMode ) {
				g.inspectorRubrics = inspectorRubrics;
				g.matchRubricsRole = matchRubricsRole;
				g.matchRubrics = matchRubrics;
			}
			Game game = g.new Game().read(br,true);
			if ( mergeGame(game) )
				reLogin = true;
			NoteListMap noteListMap = g.new NoteListMap().read(br);
			mergeNotes(noteListMap);
			MessageList msgList = g.new MessageList().readPit(br);
			MsgGroup genMsgGroup = g.new MsgGroup().readFlat(br);
			User user = g.new User().readFlat(br);
			// Read only so the whole file has been consumed.
			int saveLoginMode = Integer.parseInt(br.readLine());		// saveLoginMode (ignore)
			
			// We parsed all that goodies. Let's put it on the side.
			g.eventInfo = eventInfo;

			System.out.println("mergeBeamedFile: parsed input from role="+role+", event="+eventInfo.eventName);

			// Saves the merged state before any jump to Login.
			g.savePitGame();
			if (reLogin) {
				Intent intent = new Intent(currentActivity, Login.class );
				// CLEAR_TOP removes the activities above an existing Login in the stack.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				currentActivity.startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "Invalid beam file format";
		}
		return null;
	}
	
	/**
	 * A sender is compatible when its role value equals the receiver's, or when it holds an
	 * inspection role, whatever the receiver's role.
	 */
	private static boolean checkRoleCompat(String senderRole) {
		Role otherRole = new Role(senderRole);
		if ( otherRole.role == g.role.role )
			return true;
		if ( otherRole.test(Role.InspectionManager|Role.RobotInspector|Role.LeadRobotInspector) )
			return true;
		return false;
	}
	
	/**
	 * Adds only teams whose number is not found locally; local teams are never overwritten.
	 */
	private static void mergeTeamList(TeamList teamListBeam) {
		for ( Team team : teamListBeam ) {
			Team foundTeam = g.teamList.findTeam(team.teamNum, false);
			if ( foundTeam == null )
				g.teamList.add(team);
		}
	}
	
	private static void mergeInspectionMapBeam(Map<String,Inspection> inspectionMapBeam) {
		// Beamed inspections are ignored when the receiver holds an inspection role.
		if ( g.role.test(Role.RobotInspector|Role.LeadRobotInspector|Role.InspectionManager|Role.FTA) )
			return;			// Inspection is ours and ours alone
		
		for ( Inspection inspection : inspectionMapBeam.values() ) {
			Inspection savedInspection = g.inspectionMap.find(inspection.team);
			if ( savedInspection == null )
				g.inspectionMap.put(inspection.team.teamNum, inspection);
			else {
				// In offline mode the beamed status fields overwrite the local ones; online, only
				// the inspector responses are merged.
				if ( g.loginMode == G.loginOffline ) {
					savedInspection.sid = inspection.sid;
					savedInspection.inspectionState = inspection.inspectionState;
					savedInspection.inspectionCheck = inspection.inspectionCheck;
					savedInspection.currentRI = inspection.currentRI;
					savedInspection.robotWeights = inspection.robotWeights;
				}
				// On a duplicate key the beamed response replaces the local one.
				savedInspection.inspectorResponses.putAll(inspection.inspectorResponses);
			}
		}
	}
	
	private static void mergePitAdminList(PitAdminMsgList pitAdminList) {
		for (PitAdminMsg pitAdminMsg : pitAdminList ) {
			if ( !g.pitAdminMsgList.find(pitAdminMsg) )
				g.pitAdminMsgList.add(pitAdminMsg);
		}
	}
	
	/**
	 * Walks the local phase names and looks up the beamed matches for each. It returns true only
	 * when a new match is added, which expert mode suppresses.
	 */
	private static boolean mergeGame(Game gameBeam) {
		boolean reLogin=false;
		for (String phase : g.game.phases) {
			for ( Match match : gameBeam.results.get(phase) ) {
				MatchList savedMatchList = g.game.results.get(phase);
				Match savedMatch = savedMatchList.findByMatchId(match.matchId);
				if ( savedMatch == null ) {
					if ( !g.expertMode ) {
						savedMatchList.add(match);
						reLogin = true;
					}
				} else {									// Follow 'X' 
					// A first time containing "X" replaces only that slot; otherwise the whole
					// array is replaced when the beam has more than one time, and a single plain
					// time leaves the local times unchanged.
					if ( match.times[0].contains("X") )
						savedMatch.times[0] = match.times[0];
					else if ( match.times.length > 1 )
						savedMatch.times = match.times;
					// The loop runs over the local comment slots and reads the beamed array at the
					// same index.
					for ( int teamIdx=0 ; teamIdx < savedMatch.comments.length ; teamIdx++ ) {
						savedMatch.comments[teamIdx] = mergeComments(savedMatch.comments[teamIdx], match.comments[teamIdx]);
					}
					savedMatch.sid = match.sid;
				}
			}
		}
		// These play-state fields are taken from the beam even in expert mode.
		g.game.currentPeriod = gameBeam.currentPeriod;
		g.game.selectedPeriod = gameBeam.selectedPeriod;
		g.game.currentPhase = gameBeam.currentPhase;
		g.game.timeOffset = gameBeam.timeOffset;
	    g.game.currentMatch = gameBeam.currentMatch;
		return reLogin;
	}
	
	private static String[] mergeComments(String[] currentComments, String[] beamedComments) {
		Map<String,String> teamComments = new HashMap<String,String>();				// { team -> comment }
		Set<String> otherComments = new HashSet<String>();
		ArrayList<String> list = new ArrayList<String>(Arrays.asList(currentComments));
		list.addAll(new ArrayList<String>(Arrays.asList(beamedComments)));
		for(String comment : list) {
			// Trimming makes entries that differ only in surrounding spaces collapse, and drops
			// blank ones.
			comment = comment.trim();
			if ( comment.length() > 0 ) {
				char ch = comment.charAt(0);
				if ( ch == '$' || ch == '@')
					otherComments.add(comment);
				else {
					String[] s = comment.split(":", 2);
					teamComments.put(s[0], s[1]);		// if multiple comments for same team, take the last one
				}
			}
		}
		for ( Entry<String, String> comment : teamComments.entrySet() )
			otherComments.add(comment.getKey()+":"+comment.getValue());
		
		return otherComments.toArray(new String[otherComments.size()]);
	}
	
	/**
	 * A tag already present locally is merged through NoteList.merge; a new tag adopts the beamed
	 * list as it is.
	 */
	private static void mergeNotes(NoteListMap noteListMapBeam) {
		for ( String tagBeam : noteListMapBeam.keySet() ) {
			NoteList noteList = g.noteListMap.get(tagBeam);
			NoteList noteListBeam = noteListMapBeam.get(tagBeam);
			if ( noteList != null )
				noteList.merge(noteListBeam);
			else
				g.noteListMap.put(tagBeam, noteListBeam);
		}
	}
}

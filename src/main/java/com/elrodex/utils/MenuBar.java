/*
 * Static helpers that an activity hands its options menu to: building the menu, handling item
 * taps, and handling the settings screen's result. They share state through the application object
 * cast to G. They read its login mode, role, user name and saved search fields, and they write
 * back search choices and preferences. Most items start another activity with
 * FLAG_ACTIVITY_CLEAR_TOP or show a dialog. The settings item is started for a result, so an
 * activity using these helpers must forward onActivityResult here as well as the two menu
 * callbacks.
 */
package com.elrodex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elrodex.gms.G;
import com.elrodex.gms.Manual;
import com.elrodex.gms.MatchAnnouncer;
import com.elrodex.gms.MatchObserver;
import com.elrodex.gms.MessageChannels;
import com.elrodex.gms.Messages;
import com.elrodex.gms.NetTask;
import com.elrodex.gms.PitAdmin;
import com.elrodex.gms.PitMap;
import com.elrodex.gms.QueueManager;
import com.elrodex.gms.R;
import com.elrodex.gms.RestoreState;
import com.elrodex.gms.Search;
import com.elrodex.gms.SelectPeriod;
import com.elrodex.gms.SettingsMenu;
import com.elrodex.gms.ShareBlueTooth;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class MenuBar {
	
	/**
	 * Inflates the main menu, then prunes it to the current user and device. The talk item stays
	 * when at least one message group lets the user listen or post. With an empty group list it is
	 * removed.
	 */
	public static boolean onCreateOptionsMenu(final Activity activity, Menu menu) {
		
		    // Inflate the menu; this adds items to the action bar if it is present.
		    activity.getMenuInflater().inflate(R.menu.main, menu);
		    G context = (G) activity.getApplicationContext();
		    G.User user = context.userList.findByUserId(context.userName); 
		    boolean userCanPost = false;
		    for (G.MsgGroup msgGroup : context.msgGroupList) {
	    		// Listening alone is enough to keep the talk item, even though the flag is named
	    		// for posting.
	    		if (msgGroup.isListenableBy(user) || msgGroup.isPostableBy(user)) {
	    			userCanPost = true;
	    			break;
	    		}		    	
		    }
	    	if (!userCanPost) {
	    		menu.removeItem(R.id.action_talk);
	    	}
		
		// Remove blueshare menu item if device can't do bluetooth
		if (!(activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH))
			|| (BluetoothAdapter.getDefaultAdapter() == null)
				) {
	    	menu.removeItem(R.id.action_blueshare);
		}
		
		// Returning true lets the system display the menu.
		return true;
	}
	
	/**
	 * Dispatches on the item id and returns true for every id, including unknown ones, which only
	 * get a toast.
	 */
	public static boolean onOptionsItemSelected(final Activity activity, MenuItem item) {

		final G context = (G) activity.getApplicationContext();
		
		int item_id = item.getItemId();
		switch (item_id) {
			case android.R.id.home:
				// Up target is the first match in this order. Offline mode with any judging
				// bit goes to SelectPeriod, then observer, queue manager and announcer, otherwise
				// PitMap. A user with several role bits gets the earliest match.
				final Class<? extends Activity> backPointTo = 
					(context.loginMode == G.loginOffline) && context.role.test(Role.Judging) 
					? SelectPeriod.class
					: context.role.test(Role.MatchObserver)
					? MatchObserver.class
					: context.role.test(Role.QueueManager)
					? QueueManager.class
					: context.role.test(Role.MatchAnnouncer)
					? MatchAnnouncer.class	
					: PitMap.class;
		        Intent backIntent  = new Intent(activity, backPointTo);
		        // Activities above an existing instance of the target are finished, so navigating
		        // Up does not keep growing the back stack.
		        backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        activity.startActivity(backIntent);
			  break;
			// Both about items build the same dialog; only the login-screen variant gets the
			// long-press hook further down.
			case R.id.action_about: // fall through to next case 
			case R.id.action_aboutLogin:	  
			  AlertDialog.Builder about_db = new AlertDialog.Builder(activity);		       	
			  LayoutInflater aboutInflater = activity.getLayoutInflater();
				View aboutDialogView = aboutInflater.inflate(R.xml.dialog_about, null);
			  String aboutText = "GMS: Game Management System (c) 2013, Sam Example" + "\nVersion: " + activity.getString(R.string.version);
				// Any exception while appending the build, user or server details is swallowed,
				// and the dialog shows whatever text was built up to that point.
				try {
			  	// A fixed millisecond timestamp, formatted in the device's default locale.
			  	Date date = new Date(1551662908147L);
					String buildDate = new SimpleDateFormat("MMMM d, y", Locale.getDefault()).format(date);
			  	aboutText += ",  " + buildDate;			  	
			  	if (context.userName != null) {
			  		aboutText += "\nUser: " + context.userName + ",  " + context.role.name;		    		
			  	}
			  	// Offline mode shows Offline, web mode shows Shared server, and online mode shows the
			  	// server address and port. Any other mode adds nothing.
			  	if (context.loginMode == G.loginOffline) {
			  		aboutText += ", Offline";
			  	} else if (context.loginMode == G.loginUseWeb) {
			  		aboutText += ", Shared server";
			  	} else if (context.loginMode == G.loginOnline) {
			  		aboutText += ", " + context.serverAddress + ":" + context.peerPort;
			  	}
		  	} catch (Exception e) {
		  	} 
			  // Only in the login-screen about dialog does a long press on the icon open
			  // RestoreState.
			  if (item_id == R.id.action_aboutLogin) {
	        View aboutIcon = aboutDialogView.findViewById(R.id.aboutIcon);
	        aboutIcon.setOnLongClickListener(new View.OnLongClickListener() {	
	  					@Override
	  					public boolean onLongClick(View v) {
	  		    	  	Intent intent = new Intent(activity, RestoreState.class);
	  		    	  	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  		    	  	activity.startActivity(intent);
	  					  return true;
	  					}
	        });
	  	  }		  	
		  	TextView aboutTextFld = (TextView) aboutDialogView.findViewById(R.id.aboutText);
	  	  aboutTextFld.setText(aboutText);
			  
	  	  about_db.setView(aboutDialogView);
	      about_db.create();
	      about_db.show();
		  	
			  break;
		  case R.id.action_announce:
		    Intent intent_adm = new Intent(activity, PitAdmin.class);
  	  	  intent_adm.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		  	activity.startActivity(intent_adm);
			  break;
		  case R.id.action_blueshare:
		    Intent intent_bs = new Intent(activity, ShareBlueTooth.class);
		  	intent_bs.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		  	activity.startActivity(intent_bs);
			  break;			
		  // Picks the most specific help page present under assets/helpfiles. For example, PitMap
		  // with role "Robot Inspector" tries PitMap-RobotInspector.html, then
		  // PitMap-Inspectors.html, then PitMap.html, and finally GMS.html.
		  case R.id.action_help:
				try {
					
					String className = activity.getClass().getSimpleName();
					String roleName = context.role.name.replace(" ", "");
					// Listing the assets can throw IOException, which ends up in the "No help"
					// toast and shows no dialog.
					String[] htmlFiles = activity.getResources().getAssets().list("helpfiles");
					
					String helpFile = className + "-" + roleName + ".html";
					if (!Arrays.asList(htmlFiles).contains(helpFile)) {
						helpFile = className + "-" + context.role.groupName() + ".html";
						if (!Arrays.asList(htmlFiles).contains(helpFile)) {
							helpFile = className + ".html";
							if (!Arrays.asList(htmlFiles).contains(helpFile)) {
								helpFile = "GMS.html";
							}
						}
					}
					final String helpURL = "file:///android_asset/helpfiles/" + helpFile;
						
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);		       	
					LayoutInflater inflater = activity.getLayoutInflater();
		    	final View helpDialogView = inflater.inflate(R.xml.dialog_help, null);
		    	TextView textView = (TextView)helpDialogView.findViewById(R.id.textHelpTitle);
		    	textView.setText("GMS " + className);
		    	WebView webView = (WebView)helpDialogView.findViewById(R.id.webview);
		    	// Setting a plain WebViewClient keeps link clicks inside this WebView instead of
		    	// handing them to an external browser.
		    	webView.setWebViewClient(new WebViewClient());
		    	webView.getSettings().setBuiltInZoomControls(true);
		    	webView.loadUrl(helpURL);
					builder.setView(helpDialogView);		    	
		      builder.create();
		      builder.show();
		      
				} catch (IOException e) {
					Utilities.toast("No help");
				}
			  break;
		  case R.id.action_manual:
		    Intent intent = new Intent(activity, Manual.class);
		  	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		  	activity.startActivity(intent);
			  break;
			case R.id.action_refresh:
				NetTask.refreshUpdate(0);
			  break;					
			case R.id.action_search:
				
				// The dialog is prefilled from the search fields stored on the application object;
				// they are only written back when Search is pressed.
				AlertDialog.Builder searchBuilder = new AlertDialog.Builder(activity);
				LayoutInflater searchInflater = activity.getLayoutInflater();
	    	final View searchDialogView = searchInflater.inflate(R.xml.dialog_search, null);
		    EditText searchEditText = (EditText)searchDialogView.findViewById(R.id.searchText);
		    searchEditText.setText(context.searchText);
		    
		    CheckBox checkBoxTeamInfo = (CheckBox)searchDialogView.findViewById(R.id.checkBoxTeamInfo);
		    checkBoxTeamInfo.setChecked(context.searchTeam);
		    CheckBox checkBoxNotes = (CheckBox)searchDialogView.findViewById(R.id.checkBoxNotes);
		    checkBoxNotes.setChecked(context.searchNotes);
		    CheckBox checkBoxComments = (CheckBox)searchDialogView.findViewById(R.id.checkComments);
		    checkBoxComments.setChecked(context.searchComments);
		    CheckBox checkBoxRubrics = (CheckBox)searchDialogView.findViewById(R.id.checkRubrics);
		    checkBoxRubrics.setChecked(context.searchRubrics);
		    
		    // The rubric option shows only when offline and the role has the Judge bit itself; the
		    // advisor and assistant bits do not count here.
		    if ((context.loginMode != G.loginOffline) || !(context.role.test(Role.Judge))) {
		  	  ((CheckBox) searchDialogView.findViewById(R.id.checkRubrics)).setVisibility(View.GONE);		    	
		    }
        // While the game manual is displayed, notes and comments are hidden and the team-info box
        // is relabelled, but its checked state is still saved as searchTeam.
        if (context.gameManualDisplayed) {
      	  ((CheckBox) searchDialogView.findViewById(R.id.checkBoxNotes)).setVisibility(View.GONE);
      	  ((CheckBox) searchDialogView.findViewById(R.id.checkComments)).setVisibility(View.GONE);
      	  ((CheckBox) searchDialogView.findViewById(R.id.checkBoxTeamInfo)).setText("Search manual backwards");
        }
        searchBuilder.setView(searchDialogView);
        searchBuilder.setPositiveButton("Search", new DialogInterface.OnClickListener() {				
		  		@Override
		  		public void onClick(DialogInterface dialog, int which) {
        			// Hidden boxes are still read, so their earlier checked states carry through
        			// unchanged into the saved search options.
        			context.searchText = ((EditText)searchDialogView.findViewById(R.id.searchText)).getText().toString();
				    context.searchTeam = ((CheckBox)searchDialogView.findViewById(R.id.checkBoxTeamInfo)).isChecked();
				    context.searchNotes = ((CheckBox)searchDialogView.findViewById(R.id.checkBoxNotes)).isChecked();
				    context.searchComments = ((CheckBox)searchDialogView.findViewById(R.id.checkComments)).isChecked();
				    context.searchRubrics = ((CheckBox)searchDialogView.findViewById(R.id.checkRubrics)).isChecked();
				    Intent intent = new Intent(activity, Search.class);
			  	  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			  	  activity.startActivity(intent);
		  		}
        });	        
        // A null listener just dismisses the dialog, leaving the stored search fields as they
        // were.
        searchBuilder.setNegativeButton("Cancel", null);
        searchBuilder.create();
        searchBuilder.show();
			
			  break;
			case R.id.action_settings:
				// The request code must match the case in onActivityResult.
				activity.startActivityForResult(new Intent(activity, SettingsMenu.class), G.SETTINGS_REQUEST);
				break;
			case R.id.action_talk:
		    // Opens the message list when any messages exist, otherwise the channel list.
		    Intent talkIntent = context.messageList.size() > 0 ? new Intent(activity, Messages.class) : new Intent(activity, MessageChannels.class);
		    talkIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  	  activity.startActivity(talkIntent);
				break;
		  default:
		  	Toast.makeText(activity, "onOptionsItemSelected: unknown action", Toast.LENGTH_SHORT).show();
		}	
		
	  return true;
	}

	/**
	 * Only results from the settings screen (G.SETTINGS_REQUEST) are acted on.
	 */
	public static void onActivityResult(final Activity activity, int requestCode, int resultCode, Intent data) {
		
		// resultCode and data are ignored, so preferences are re-read and saved even when the
		// settings screen was left without changes.
		final G context = (G) activity.getApplicationContext();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
		
		switch (requestCode) {
		case G.SETTINGS_REQUEST:	// settings request
	  	context.readPreferences(sharedPref);
	  	context.savePreferences();		// make sure settings get saved
			// An immediate refresh runs only with a positive sync period, a mode other than
			// offline, and a non-empty password.
			if ((context.syncPeriod > 0) && (context.loginMode != G.loginOffline) && (context.password.length() > 0)) {
				NetTask.refreshUpdate(0);
			}
			break;
		default:
			// Other request codes are only logged.
			System.out.println("Unknown request code:" + requestCode);
			break;
		}
	}

}

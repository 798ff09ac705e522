/*
 * Shows the game manual in a WebView, loading g.gameManualURL plus a mark chosen by role: the
 * robot-rules mark for the Inspection role, otherwise the game-manual mark. The view and a
 * displayed flag are stored on the shared G object. onStop clears the flag, and onDestroy clears
 * the view reference only when it still points to this activity's WebView.
 */
package com.elrodex.gms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elrodex.utils.MenuBar;
import com.elrodex.utils.Role;

public class Manual extends Activity {
	private static G g;
	private Activity act;
	
	@Override
	protected void onCreate(Bundle icicle) {
		g = (G) getApplicationContext();
	    act = this;

		setContentView(R.layout.activity_manual);
		super.onCreate(icicle);

		WebView webView = (WebView) findViewById(R.id.webview);
		
	    // The WebViewClient keeps pages opened from links inside this WebView instead of handing
	    // them to another app.
	    webView.setWebViewClient(new WebViewClient());
	    WebSettings webSettings = webView.getSettings();
	    webSettings.setBuiltInZoomControls(true);
	    webSettings.setUseWideViewPort(true);

	    String mark = g.role.test(Role.Inspection) ? g.robotRulesMark : g.gameManualMark;
		webView.loadUrl(g.gameManualURL + mark);
		
		g.gameManualView = webView;
		g.gameManualDisplayed = true;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		g.gameManualDisplayed = false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The reference is cleared only if it still points to this activity's WebView, so a view
		// stored by a newer Manual instance is kept.
		if (g.gameManualView == findViewById(R.id.webview)) g.gameManualView = null;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return MenuBar.onCreateOptionsMenu(act, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return MenuBar.onOptionsItemSelected(act, item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MenuBar.onActivityResult(act, requestCode, resultCode, data);
	}
}

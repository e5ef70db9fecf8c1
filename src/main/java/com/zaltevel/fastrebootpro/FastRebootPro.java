/*
 * Main screen: a button starts a DoReboot run, and the menu opens MainPreferences or Help. On
 * creation it starts OnOffService when an on/off auto-reboot option is set and the service's
 * static serviceRunning flag is false. With the one-click option on, a fresh launch starts a
 * DoReboot run at once. Every run is started for a result, and when it returns RESULT_CANCELED
 * this screen finishes too. It also holds the default exclude list that DoReboot parses.
 */
package com.zaltevel.fastrebootpro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

public class FastRebootPro extends AppCompatActivity {

    /**
     * Default for the "excludelist" entry that DoReboot.getArrayList reads, kept in the bracketed,
     * comma-separated form that method strips and splits.
     */
    public static String strDefaultExcludeList = "[com.hourdb.volumelocker,com.sabrebutt.pongur,com.babicom.android.pongclock,com.seb.SLWP,gs.akira.digitalrain,com.android.wallpaper,com.kalicinscy.wallpaper.starfield,com.speedymarks.android.wallpaper.compass,com.lulu.mobile.ripple.wallpaper,com.kalicinscy.wallpaper.bubblewrap,de.leihwelt.android.lw.fancy,de.leihwelt.android.lw.fancystripes,com.appsoidapps.livecubes,com.speedymarks.android.wallpaper.swirl,com.bss.magicpaint,com.kalicinscy.wallpaper.plasmaglobe,com.discoverdroid.mystify,com.expertiseandroid.wallpaper.droids]";
	 
	final Context myApp = this;
	final String myAppString = "FastRebootPro";
	
	/**
	 * Matched in onActivityResult to recognise the end of a DoReboot run.
	 */
	private final int START_REBOOT_REQUESTCODE = 555;	
    
    /**
     * Item ids passed to menu.add and switched on in onOptionsItemSelected.
     */
    private final int MENU_SETTINGS 	= 0;
    private final int MENU_HELP 		= 1;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      	// Menus: Settings, Help
        
        String menuSettingsTitle = getResources().getString(R.string.btnShowSettings);
      	MenuItem settingsItem = menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, menuSettingsTitle).setIcon(R.drawable.ic_ab_settings);
      	// SHOW_AS_ACTION_IF_ROOM puts the item in the action bar when space allows, and in the
      	// overflow menu otherwise.
      	settingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        String menuHelpTitle = getResources().getString(R.string.btnShowHelp);
        MenuItem helpItem = menu.add(Menu.NONE, MENU_HELP, Menu.NONE, menuHelpTitle).setIcon(R.drawable.ic_ab_help);
  		helpItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
      	
      	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
    	
    	switch (item.getItemId()) {
    		case MENU_SETTINGS:				startActivity(new Intent(myApp, MainPreferences.class)); break;
    		case MENU_HELP: 				startActivity(new Intent(myApp, Help.class)); break;    
    		// Other ids go to the superclass so standard items keep their default handling, and
    		// its return value becomes the result.
    		default: 						result = super.onOptionsItemSelected(item);
    	}
    	
    	return result;
    }    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // --------------------------------------------------
        //  Hide logo and home icon in the Action Bar
        // --------------------------------------------------
        getSupportActionBar().setDisplayUseLogoEnabled(false); 
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        // --------------------------------------------------
        //  Load Preferences
        // --------------------------------------------------
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(myApp);
        
        // --------------------------------------------------
        //  Start Service for auto-reboot if necessary
        // --------------------------------------------------
        boolean autoReboot = prefs.getBoolean("autoreboot", false);
    	boolean autoReboot_off = prefs.getBoolean("autoreboot_off", false);
   	    // Either auto-reboot option needs OnOffService. The static serviceRunning check avoids a
   	    // second start, and a failure to start is only logged, so the screen still opens.
   	    if (autoReboot || autoReboot_off) {  
   	    	// Launch Service
    	    if (!OnOffService.serviceRunning) {
    	    	try {
            	    Intent svc = new Intent(myApp, OnOffService.class);
            	    startService(svc);
    	    	} catch (Exception e) {
                	Log.e(myAppString, "Service creation problem", e);
    	    	}
    	    }
    	}
   	    
   	    // Check if One-Click Reboot feature is activated
   	    boolean prefOneClickFeatureActivated = prefs.getBoolean("oneClickFeatureActivated", false);
        // With one-click enabled, opening the app starts a reboot run at once, without animation,
        // and this screen closes when the run returns. A screen recreated from saved state
        // already started its run.
        if (prefOneClickFeatureActivated && savedInstanceState == null) {
        	// Reboot is triggered
        	Log.i(myAppString, "One click feature is activated - Reboot NOW!");
        	Intent rebootIntent = new Intent(myApp, DoReboot.class);
		    rebootIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);		    
		    startActivityForResult(rebootIntent, START_REBOOT_REQUESTCODE);
        }
        
        // --------------------------------------------------
        //  Manual One-Click Reboot (button)
        // --------------------------------------------------  
        final Button btnRebootNow = findViewById(R.id.btnRebootNow);
        // The button starts a run whether or not one-click is on, with the default transition.
        // When the run ends, this screen also closes through onActivityResult.
        btnRebootNow.setOnClickListener(new Button.OnClickListener() {
        	public void onClick(View v)
        	{
        		Intent rebootIntent = new Intent(myApp, DoReboot.class);
    		    startActivityForResult(rebootIntent, START_REBOOT_REQUESTCODE);
    		    
        	}
        });
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
         super.onActivityResult(requestCode, resultCode, data);         
         // DoReboot finishes without setting a result, so RESULT_CANCELED marks the end of a
         // reboot run, and this screen then closes too.
         if ((requestCode == START_REBOOT_REQUESTCODE) && (resultCode == RESULT_CANCELED)) {         	
         	Log.i(myAppString, "DOREBOOT FINISHED!");
         	finish();    
         } 
    }
    
}

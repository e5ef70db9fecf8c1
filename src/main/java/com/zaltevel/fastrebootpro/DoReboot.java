/*
 * Performs one reboot run and then closes itself. onCreate loads the exclude list and reads the
 * launch extras, then posts killAllTask, which picks the service-based pass on API 22 and up or
 * the process-based pass below it. Each pass measures available memory and restarts every package
 * not excluded by the built-in list, the app's own name or the user's exclude list, collecting the
 * restarted apps' labels in toastList. It then reports by toast, vibration or a NotificationPopup
 * screen, chosen from the static OnOffService flags, the launch extras and preferences, and posts
 * killMe to finish.
 */
package com.zaltevel.fastrebootpro;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DoReboot extends Activity {
	
	/**
	 * Boolean extras that callers set to mark which trigger started this run; onCreate reads each
	 * one and then removes it.
	 */
	public static final String EXTRA_AUTOREBOOT_ON_OFF = "extra_autoreboot_on_off";
	public static final String EXTRA_AUTOREBOOT_ON_ON = "extra_autoreboot_on_on";	 
    public static final String EXTRA_AUTOREBOOT_INTERVAL = "extra_autoreboot_interval";
    public static final String EXTRA_AUTOREBOOT_SCHEDULE = "extra_autoreboot_schedule";
    public static final String EXTRA_STATUSBAR_SHORTCUT = "extra_statusbar_shortcut"; 

	final Context myApp = this;
    final String TAG = "FRP_DoReboot";
    
    /**
     * Created with the activity, so killAllTask and killMe run on the same thread as onCreate, and
     * only after onCreate has returned.
     */
    private Handler mHandler = new Handler();
    private ActivityManager am;
    /**
     * Substrings matched against each process name, and a name containing any entry is never
     * restarted. The last entry ":" matches every process name with a colon, so named
     * sub-processes are always skipped.
     */
    private String[] SystemProcessList = new String[] {
    		"com.seb.SLWP",
    		"gs.akira.digitalrain",
    		"com.android.wallpaper",
    		"com.kalicinscy.wallpaper.starfield",
    		"com.speedymarks.android.wallpaper.compass",
    		"com.lulu.mobile.ripple.wallpaper",
    		"com.kalicinscy.wallpaper.bubblewrap",
    		"de.leihwelt.android.lw.fancy",
    		"de.leihwelt.android.lw.fancystripes",
    		"com.appsoidapps.livecubes",
    		"com.speedymarks.android.wallpaper.swirl",
    		"com.bss.magicpaint",
    		"com.kalicinscy.wallpaper.plasmaglobe",
    		"com.discoverdroid.mystify",
    		"com.expertiseandroid.wallpaper.droids",
    		":"
    };
    
    /**
     * Filled from the saved exclude list by getArrayList and matched by substring, like
     * SystemProcessList.
     */
    ArrayList<String> excludeList = new ArrayList<String>();
    /**
     * Labels of restarted apps, each prefixed with "- ". The kill passes fill it and getToastList
     * turns it into text.
     */
    ArrayList<String> toastList = new ArrayList<String>();
    /**
     * Both defaults are replaced from string resources in onCreate, and a kill pass later puts the
     * memory line in front of toastMessage.
     */
    private String toastMessage = "Closed/restarted the following processes:\n" +
    		                    "=================================\n\n";
    private String memoryMessage = "Memory freed: "; 

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
        am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);  
		
        // The exclude list must be loaded before killAllTask runs, because both passes read it.
        getArrayList();        
        toastList.clear();
        memoryMessage = getResources().getString(R.string.toastMemoryMessage);
        toastMessage = getResources().getString(R.string.toastRestartedMessage);
        
        // Check if started for auto-reboot
        Intent startUpIntent = getIntent();        
        // Missing extras default to false. A plain launch from the button therefore takes the
        // manual message branch, unless OnOffService.autoRebooted is set.
        flag_autoreboot_on_off = startUpIntent.getBooleanExtra(EXTRA_AUTOREBOOT_ON_OFF, false);
        flag_autoreboot_on_on = startUpIntent.getBooleanExtra(EXTRA_AUTOREBOOT_ON_ON, false);
        flag_autoreboot_interval = startUpIntent.getBooleanExtra(EXTRA_AUTOREBOOT_INTERVAL, false);
        flag_autoreboot_schedule = startUpIntent.getBooleanExtra(EXTRA_AUTOREBOOT_SCHEDULE, false);
        flag_statusbar_shortcut = startUpIntent.getBooleanExtra(EXTRA_STATUSBAR_SHORTCUT, false);
        // After each extra is removed, later reads of getIntent() in this activity see it as
        // absent.
        if (flag_autoreboot_on_off) {
        	getIntent().removeExtra(EXTRA_AUTOREBOOT_ON_OFF);
        }
        if (flag_autoreboot_on_on) {
        	getIntent().removeExtra(EXTRA_AUTOREBOOT_ON_ON);
        }
        if (flag_autoreboot_interval) {
        	getIntent().removeExtra(EXTRA_AUTOREBOOT_INTERVAL);
        }
        if (flag_autoreboot_schedule) {
        	getIntent().removeExtra(EXTRA_AUTOREBOOT_SCHEDULE);
        }
        if (flag_statusbar_shortcut) {
        	getIntent().removeExtra(EXTRA_STATUSBAR_SHORTCUT);
        }
        
        // Perform the reboot
        mHandler.removeCallbacks(killAllTask);    
    	// Clearing any pending post first keeps it to one pass per onCreate, and the 10 ms delay
    	// lets onCreate return before the work starts.
    	mHandler.postDelayed(killAllTask, 10);
	}
    
    /**
     * Fills mi with current memory info and returns available memory in whole megabytes, truncated
     * by integer division. For example, 314,572,800 bytes / 1024 / 1024 = 300.
     */
    private long getMemoryFootprint(ActivityManager.MemoryInfo mi) {
        am.getMemoryInfo(mi);
         
        return mi.availMem / 1024 / 1024;
    }
    
    /**
     * Process-based pass, used below API 22: it walks getRunningAppProcesses, restarts each
     * eligible package, then reports and finishes.
     */
    private void killAll() {
    	
    	long memoryAfter = 0;
    	long memoryBefore = 0;
    	long memoryFreed = 0;
    	
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        
        am.getMemoryInfo(mi);        
        
        memoryBefore = getMemoryFootprint(mi);
        
        try {
              List<ActivityManager.RunningAppProcessInfo> tasks = am.getRunningAppProcesses();
              
              for(int i = 0, size = tasks.size(); i < size; i++) {
                    ActivityManager.RunningAppProcessInfo currentTask = tasks.get(i);
                 
                    // Should we exclude this process from task killer?
                    boolean doAdd = true;
                    // A substring match anywhere in the name excludes it; for example, a name
                    // ending in ":remote" matches the ":" entry.
                    for (int s = 0, sysSize = SystemProcessList.length; s<sysSize; s++) {
                    	if (currentTask.processName.indexOf(SystemProcessList[s])>-1)
                    		doAdd = false;                    		
                    }
                    // The app never restarts its own process.
                    if (currentTask.processName.indexOf("com.zaltevel.fastrebootpro")>-1)
                		doAdd = false;
                    for (int s = 0, exclSize = excludeList.size(); s<exclSize; s++) {
                    	if (currentTask.processName.contains(excludeList.get(s))) {
                    		// Blank and "." entries are ignored, because every name contains ""
                    		// and every dotted package name contains ".", so either would exclude
                    		// everything.
                    		if ( ! (excludeList.get(s).equals("") || excludeList.get(s).equals(".")) ) {
                    			doAdd = false;
                    		}
                    	}
                    }
                    
                    if (doAdd) {
                    	try {
                    		// The lookup runs before the restart. A process name that is not an
                    		// installed package name throws NameNotFoundException, so it is
                    		// neither restarted nor listed.
                    		PackageInfo myPinfo = getPackageManager().getPackageInfo(currentTask.processName, 0);                        
                    		am.restartPackage(currentTask.processName);
                    		toastList.add("- "+myPinfo.applicationInfo.loadLabel(getPackageManager()).toString());
                    	} catch (PackageManager.NameNotFoundException e) {
                    		// No problem here!
                    	}                    	
                    }
              }
        } catch (SecurityException e) {
              // Not allowed to query running processes; nothing restarted
        }    
        
        memoryAfter = getMemoryFootprint(mi);
        // Freed memory is the rise in available memory; for example, 300 MB before and 420 MB
        // after gives 120. A drop, when memory is used up meanwhile, is clamped to 0 instead of
        // being shown as negative.
        memoryFreed = memoryAfter - memoryBefore;
        if (memoryFreed < 0) {
        	memoryFreed = 0;
        }
        // The memory line goes above the header: the memory text, a space, then "120 MB", two line
        // breaks and the header.
        toastMessage = memoryMessage + " " + memoryFreed + " MB\n\n" + toastMessage;
        String shortToastMessage;
        // When nothing was freed, the short message falls back to the toastRebootPerformedMessage
        // resource instead of showing "0 MB".
        if (memoryFreed > 0) {
        	shortToastMessage = memoryMessage + " " + memoryFreed + " MB";
        } else {
        	shortToastMessage = getResources().getString(R.string.toastRebootPerformedMessage);
        }
        
        // Display Toast
        if (OnOffService.autoRebooted) {
        	// Taken when OnOffService marked this run as automatic. It shows the short message if
        	// that option is on (default true), and vibrates 150 ms only if the vibrate option is
        	// on and the service also set autoRebootedOnOff.
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(myApp);

        	boolean autoRebootMessage = prefs.getBoolean("displayautorebootmessage", true);
	    	if (autoRebootMessage) {
	    		Toast.makeText(this, shortToastMessage, Toast.LENGTH_SHORT).show();
	    	}
	    	boolean autoRebootVibrateOnOff = prefs.getBoolean("vibrateonautoreboot_off", false);
	        if(autoRebootVibrateOnOff && OnOffService.autoRebootedOnOff) {
	        	Vibrator vibrator = (Vibrator) myApp.getSystemService(Context.VIBRATOR_SERVICE);
	        	vibrator.vibrate(150);
	        	Log.i(TAG,"Vibrating to signal successful reboot...");
	        }
	    	// Both static flags are reset, so the next run, even a manual one, is not treated as
	    	// automatic.
	    	OnOffService.autoRebooted = false;
	    	OnOffService.autoRebootedOnOff = false;
        } else if (flag_autoreboot_interval || flag_autoreboot_schedule) {
        	// Custom Auto-reboot
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(myApp);
	    	// Timed runs (interval or schedule extra) have their own option. "dialog" opens
	    	// NotificationPopup with the full text, "message" shows it as a long toast,
	    	// "memorymessage" shows only the short line, and any other value shows nothing.
	    	String notificationOption = prefs.getString("timedRebootMessageDisplayOptions", "message");
	    	if (notificationOption.equals("dialog")) {
	    		String restartedList = getToastList();
	    		Intent notificationIntent = new Intent(myApp, NotificationPopup.class);
        		notificationIntent.putExtra("NotificationTitle", getString(R.string.persistenRebootNotificationTitle));
        		notificationIntent.putExtra("NotificationBody", (toastMessage + restartedList));
        		notificationIntent.putExtra("NotificationButton", getString(R.string.persistenRebootNotificationButton));
        		startActivity(notificationIntent);
	    	} else if (notificationOption.equals("message")) {
	    		String restartedList = getToastList();
	    		Toast.makeText(this, toastMessage + restartedList, Toast.LENGTH_LONG).show();
	    	} else if (notificationOption.equals("memorymessage")) {
	    		Toast.makeText(this, shortToastMessage, Toast.LENGTH_SHORT).show();
	    	} 
	    	flag_autoreboot_interval = false;
	    	flag_autoreboot_schedule = false;
        } else {
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(myApp);
        	// Manual runs support only "dialog" and "message"; any other value, including
        	// "memorymessage", shows nothing.
        	String notificationOption = prefs.getString("messageDisplayOptions", "message");
		   
        	// Get list of closed apps
        	String restartedList = getToastList();

        	if (notificationOption.equals("dialog")) {
        		Intent notificationIntent = new Intent(myApp, NotificationPopup.class);
        		notificationIntent.putExtra("NotificationTitle", getString(R.string.persistenRebootNotificationTitle));
        		notificationIntent.putExtra("NotificationBody", (toastMessage + restartedList));
        		notificationIntent.putExtra("NotificationButton", getString(R.string.persistenRebootNotificationButton));
        		startActivity(notificationIntent);
        	} else if (notificationOption.equals("message")) {
        		Toast.makeText(this, toastMessage + restartedList, Toast.LENGTH_LONG).show();
        	} 
        }
		
		// The activity finishes 10 ms later without setting a result, which the launching activity
		// receives as RESULT_CANCELED.
		mHandler.removeCallbacks(killMe);    
	    mHandler.postDelayed(killMe, 10);
    }
    
	/**
	 * Service-based pass, used on API 22 and up. It applies the same filters and reporting as
	 * killAll, but walks up to 5000 running services by their process names. A process hosting
	 * several services is looked up and restarted once per service, and its label can appear more
	 * than once.
	 */
	private void killAllLollipop() {
    	
    	long memoryAfter = 0;
    	long memoryBefore = 0;
    	long memoryFreed = 0;
    	
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        
        am.getMemoryInfo(mi);        
        
        memoryBefore = getMemoryFootprint(mi);
        
        try {
              List<ActivityManager.RunningServiceInfo> tasks = am.getRunningServices(5000);
              
              for(int i = 0, size = tasks.size(); i < size; i++) {
                    ActivityManager.RunningServiceInfo currentTask = tasks.get(i);
                 
                    // Should we exclude this process from task killer?
                    boolean doAdd = true;
                    for (int s = 0, sysSize = SystemProcessList.length; s<sysSize; s++) {
                    	if (currentTask.process.indexOf(SystemProcessList[s])>-1)
                    		doAdd = false;                    		
                    }
                    if (currentTask.process.indexOf("com.zaltevel.fastrebootpro")>-1)
                		doAdd = false;
                    for (int s = 0, exclSize = excludeList.size(); s<exclSize; s++) {
                    	if (currentTask.process.contains(excludeList.get(s))) {
                    		if ( ! (excludeList.get(s).equals("") || excludeList.get(s).equals(".")) )
                    			doAdd = false;                    			                    			
                    	}
                    }
                    
                    if (doAdd) {
                    	try {
                    		PackageInfo myPinfo = getPackageManager().getPackageInfo(currentTask.process, 0);                        
                    		am.restartPackage(currentTask.process);
                    		toastList.add("- "+myPinfo.applicationInfo.loadLabel(getPackageManager()).toString());
                    	} catch (PackageManager.NameNotFoundException e) {
                    		// No problem here!
                    	}                    	  
                    }
              }
        } catch (SecurityException e) {
              // Not allowed to query running services; nothing restarted
        }    
        
        memoryAfter = getMemoryFootprint(mi);
        memoryFreed = memoryAfter - memoryBefore;
        if (memoryFreed < 0) {
        	memoryFreed = 0;
        }
        toastMessage = memoryMessage + " " + memoryFreed + " MB\n\n" + toastMessage;
        String shortToastMessage;
        if (memoryFreed > 0) {
        	shortToastMessage = memoryMessage + " " + memoryFreed + " MB";
        } else {
        	shortToastMessage = getResources().getString(R.string.toastRebootPerformedMessage);
        }
        
        // Display Toast on successful reboot?
        if (OnOffService.autoRebooted) {
        	// Follows the same reporting rules as killAll.
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(myApp);

        	boolean autoRebootMessage = prefs.getBoolean("displayautorebootmessage", true);
	    	if (autoRebootMessage) {
	    		Toast.makeText(this, shortToastMessage, Toast.LENGTH_SHORT).show();
	    	}
	    	boolean autoRebootVibrateOnOff = prefs.getBoolean("vibrateonautoreboot_off", false);
	        if(autoRebootVibrateOnOff && OnOffService.autoRebootedOnOff) {
	        	Vibrator vibrator = (Vibrator) myApp.getSystemService(Context.VIBRATOR_SERVICE);
	        	vibrator.vibrate(150);
	        	Log.i(TAG,"Vibrating to signal successful reboot...");
	        }
	    	OnOffService.autoRebooted = false;
	    	OnOffService.autoRebootedOnOff = false;
        } else if (flag_autoreboot_interval || flag_autoreboot_schedule) {
        	// Custom Auto-reboot
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(myApp);
	    	String notificationOption = prefs.getString("timedRebootMessageDisplayOptions", "message");
	    	if (notificationOption.equals("dialog")) {
	    		String restartedList = getToastList();
	    		Intent notificationIntent = new Intent(myApp, NotificationPopup.class);
        		notificationIntent.putExtra("NotificationTitle", getString(R.string.persistenRebootNotificationTitle));
        		notificationIntent.putExtra("NotificationBody", (toastMessage + restartedList));
        		notificationIntent.putExtra("NotificationButton", getString(R.string.persistenRebootNotificationButton));
        		startActivity(notificationIntent);
	    	} else if (notificationOption.equals("message")) {
	    		String restartedList = getToastList();
	    		Toast.makeText(this, toastMessage + restartedList, Toast.LENGTH_LONG).show();
	    	} else if (notificationOption.equals("memorymessage")) {
	    		Toast.makeText(this, shortToastMessage, Toast.LENGTH_SHORT).show();
	    	} 
	    	flag_autoreboot_interval = false;
	    	flag_autoreboot_schedule = false;
        } else {        
	    	// Regular manual reboot
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(myApp);
		    String notificationOption = prefs.getString("messageDisplayOptions", "message");
		    
        	// Get list of closed apps
        	String restartedList = getToastList();

        	if (notificationOption.equals("dialog")) {
        		Intent notificationIntent = new Intent(myApp, NotificationPopup.class);
        		notificationIntent.putExtra("NotificationTitle", getString(R.string.persistenRebootNotificationTitle));
        		notificationIntent.putExtra("NotificationBody", (toastMessage + restartedList));
        		notificationIntent.putExtra("NotificationButton", getString(R.string.persistenRebootNotificationButton));
        		startActivity(notificationIntent);
        	} else if (notificationOption.equals("message")) {
        		Toast.makeText(this, toastMessage + restartedList, Toast.LENGTH_LONG).show();
        	} 
        }
		
		mHandler.removeCallbacks(killMe);    
	    mHandler.postDelayed(killMe, 10);
    }
    
    /**
     * Runs on mHandler's thread and picks the pass by API level: from LOLLIPOP_MR1 (22) on, it
     * walks running services instead of running app processes.
     */
    Runnable killAllTask = new Runnable() {
		public void run() {
    		 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
				killAllLollipop(); 
             } else {
            	 killAll();   
             } 
    	}
    };
        
    /**
     * Copies of the launch extras. Only the interval and schedule flags affect reporting, and both
     * are cleared after a timed report.
     */
    private boolean flag_autoreboot_on_off 			= false;
    private boolean flag_autoreboot_on_on 			= false;
    private boolean flag_autoreboot_interval 		= false;
    private boolean flag_autoreboot_schedule    	= false;
    private boolean flag_statusbar_shortcut 		= false;
    
    /**
     * Sorts toastList in place, ignoring case, and joins it with a newline after each entry. For
     * example, ["- beta", "- Alpha"] becomes "- Alpha\n- beta\n", and an empty list gives "".
     */
    private String getToastList() {
    	// Create toast message
    	String toastListString = "";
    	
        // Sort list alphabetically 
    	Collections.sort(toastList, new Comparator<String>() {
            @Override
            public int compare(final String o1, final String o2) {
                return o1.compareToIgnoreCase(o2);
            }
        });
    	
    	for(int k=0, numItems=toastList.size(); k<numItems; k++) {
    		toastListString += toastList.get(k)+"\n";      
    	}
    	
    	return toastListString;
    }
    
    Runnable killMe = new Runnable() {
	    public void run() { 
	      finish();
	    }
    };
    
    /**
     * Parses the saved exclude list, stored as bracketed comma-separated text in the form of
     * FastRebootPro.strDefaultExcludeList. It strips the first and last characters and removes
     * spaces, so "[a.b, c.d]" gives "a.b" and "c.d", and "[]" adds nothing. Each call appends to
     * excludeList rather than clearing it.
     */
    public void getArrayList()
    {

      SharedPreferences prefs = getSharedPreferences("myCustomSharedPrefs", Activity.MODE_PRIVATE);

      String strExcludeList = prefs.getString("excludelist", FastRebootPro.strDefaultExcludeList);      

      if(!strExcludeList.equals("[]")) {
         if(strExcludeList.contains(",")) {
         	String[] items = strExcludeList.substring(1,(strExcludeList.length()-1)).replace(" ", "").split(",");
         	for(int k=0, numItems=items.length; k<numItems; k++) {
                 excludeList.add(items[k]);            
         	}
         } else {
         	strExcludeList = strExcludeList.substring(1,(strExcludeList.length()-1)).replace(" ", "");
         	excludeList.add(strExcludeList);
         }
      }    
    }

}

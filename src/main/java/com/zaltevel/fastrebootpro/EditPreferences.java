/*
 * Shows the processes or services that are running, split into a third-party group and a system
 * group, so the user can tick each one into an exclude list. The list is stored in
 * SharedPreferences as the `toString()` form of an `ArrayList`, such as "[a, b]". `getArrayList`
 * parses that string back into `excludeList`, and `handleClick` writes it again after every
 * toggle. `onCreate` reads the stored flags and posts the first refresh. Gaining window focus
 * reparses the list and rebuilds the view. `refreshView` rebuilds both row lists through
 * `addItem`, sorts them and joins them under two headers in a `MergeAdapter`, whose row adapters
 * read those same lists.
 */
package com.zaltevel.fastrebootpro;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

public class EditPreferences extends AppCompatActivity {
	/**
	 * Preferences file shared by every read and write here; it holds the keys "excludelist" and
	 * "FilterRunning".
	 */
	public static final String PREFS_NAME = "myCustomSharedPrefs";

	private ActivityManager am;
	/**
	 * Loaded from "FilterRunning" in onCreate and flipped and saved by the MENU_TOGGLE_SHOW_ALL
	 * case.
	 */
	private boolean filterRunning;
	private ListView mListView;
	MyAdapter mSystemAdapter;
	MyAdapter mThirdPartyAdapter;
	/**
	 * Used only to post refreshViewTask from onCreate.
	 */
	private Handler mHandler = new Handler();
	private Context mContext = this;

	/**
	 * Each row is a TreeMap with the keys Process, Name, ExcludeString and IsExcluded; both lists
	 * are cleared and refilled on every refresh, and the adapters index into them directly.
	 */
	private ArrayList<TreeMap<String, String>> list_system = new ArrayList<>();
	private ArrayList<TreeMap<String, String>> list_thirdparty = new ArrayList<>();

	/**
	 * Matched with indexOf, so each entry is a substring test, not an exact name: "system" matches
	 * any name containing it, and ":" matches every process name with a colon, such as
	 * "com.example:remote".
	 */
	private String[] SystemProcessList = new String[]{"system",
			"com.android.phone", "com.android.voicedialer",
			"com.android.mms", "com.android.browser", "com.android.media",
			"com.android.calendar", "com.android.alarmclock",
			"com.android.inputmethod", "android.process",
			"com.android.settings", "com.android.vending",
			"com.android.defcontainer", "com.google.process",
			"com.google.android.googlequicksearchbox", "com.android.sync",
			"com.android.speechrecorder", "com.android.soundrecorder",
			"com.android.nfc", "com.android.music", "com.android.launcher2",
			"com.android.launcher", "com.android.im", "com.android.htmlviewer",
			"com.android.googlesearch", "com.android.globalsearch",
			"com.cooliris.media", "com.android.gallery", "com.android.email",
			"com.android.deskclock", "com.android.contacts",
			"com.android.calculator2", "com.sec.android.provider.badge",
			"com.sec.android.providers.drm", "com.google.android.partnersetup",
			"com.android.providers.calendar", "com.android.MtpApplication",
			"com.sec.pwc.device", "com.sec.android.app.samsungapps.una",
			"com.sec.android.add.FileTransferServer",
			"com.sec.android.app.twlauncher",
			"com.sec.android.app.controlpanel", "android.tts", "com.smlds",
			"com.wssyncmlds", "com.wssyncmldm", ":"};

	/**
	 * Also matched as substrings of the process name, the same way as SystemProcessList.
	 */
	private String[] HTCProcessList = new String[]{"com.htc.android",
			"com.htc.launcher", "com.htc.provider", "com.htc.calendar",
			"com.handcent.nextsms"};

	/**
	 * Process names the user has excluded; getArrayList fills it and handleClick edits it, and its
	 * toString() form is what gets saved.
	 */
	ArrayList<String> excludeList = new ArrayList<>();

	private Context myApp = this;

	private final int MENU_REFRESH = 0;
	private final int MENU_TOGGLE_SHOW_ALL = 1;
	/**
	 * Replaced by a new MergeAdapter on every refresh.
	 */
	private MergeAdapter adapter = null;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		String menuRefreshTitle = getResources().getString(R.string.menuRefreshTitle);
		// Only the refresh item is added here, with id MENU_REFRESH.
		menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, menuRefreshTitle).setIcon(R.drawable.ic_menu_refresh);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
			case MENU_REFRESH: {
				refreshView();
				result = true;
				break;
			}
			case MENU_TOGGLE_SHOW_ALL: {
				// The flag is flipped and committed before refreshView runs, so the saved value
				// already matches by the time the view is rebuilt.
				filterRunning = !filterRunning;
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("FilterRunning", filterRunning);
				editor.commit();
				refreshView();
				break;
			}
			// The up arrow enabled in onCreate arrives with this id and closes the activity.
			case android.R.id.home:
				finish();
				break;
			default: {
				// Returning false leaves unknown ids to the framework.
				result = false;
				break;
			}
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exclude_list);

		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		filterRunning = preferences.getBoolean("FilterRunning", false);
		// The default comes from FastRebootPro, so a missing key and a stored value equal to the
		// default are treated the same below.
		String strExcludeList = preferences.getString("excludelist", FastRebootPro.strDefaultExcludeList);

		// The explanation dialog appears whenever the saved list still equals the default, so it
		// shows again on every launch until the user toggles something.
		if (strExcludeList.equals(FastRebootPro.strDefaultExcludeList)) {
			String explanationTitle = getResources().getString(R.string.explanationTitle);
			String explanationBody = getResources().getString(R.string.explanationBody);
			String explanationButton = getResources().getString(R.string.explanationButton);
			SharedFunctions.showDialog(mContext, explanationTitle, explanationBody, explanationButton);
		}

		// `am` must be set before refreshViewTask runs, because both refresh variants query it.
		am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Removing any pending copy first keeps a single delayed refresh queued; the 10 ms delay
		// runs it on a later pass of the main loop, after onCreate has returned.
		mHandler.removeCallbacks(refreshViewTask);
		mHandler.postDelayed(refreshViewTask, 10);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// excludeList is reparsed before the rebuild so the checkbox marks match the stored
			// string each time the window regains focus.
			getArrayList();
			refreshView();
		}
	}

	private Runnable refreshViewTask = new Runnable() {
		public void run() {
			refreshView();
		}
	};

	// Parses the stored list string, e.g. "[a, b]", into excludeList
	public void getArrayList() {
		excludeList.clear();
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		String strExcludeList = prefs.getString("excludelist", FastRebootPro.strDefaultExcludeList);
		// "[]" means nothing is excluded, so excludeList stays empty after the clear above.
		if (!strExcludeList.equals("[]")) {
			if (strExcludeList.contains(",")) {
				// Trace for "[a, b]": substring drops the brackets to give "a, b", removing spaces
				// gives "a,b", and split gives ["a", "b"]; every space is stripped, including any
				// inside a name.
				String[] items = strExcludeList.substring(1, strExcludeList.length() - 1).replace(" ", "").split(",");
				int numItems = items.length;
				for (int k = 0; k < numItems; k++) {
					excludeList.add(items[k]);
				}
			} else {
				// No comma means one entry: "[a]" becomes "a".
				strExcludeList = strExcludeList.substring(1, strExcludeList.length() - 1).replace(" ", "");
				excludeList.add(strExcludeList);
			}
		}
	}

	/**
	 * Builds one row and appends it to the list for appType. The row is skipped when an equal
	 * TreeMap, with all four entries the same, is already present, so two entries sharing a
	 * process name and label become one row.
	 */
	private void addItem(String processName, String processVersion,
	                     String processText, String isExcluded, String appType) {
		TreeMap<String, String> item = new TreeMap<>();
		item.put("Process", processName);
		// Only the exact value "isExcluded" gets the localized excluded text; any other value,
		// including the "" used for placeholders, leaves ExcludeString empty.
		if (isExcluded.equals("isExcluded")) {
			String processExcluded = getResources().getString(
					R.string.processExcluded);
			item.put("ExcludeString", processExcluded);
		} else {
			item.put("ExcludeString", "");
		}
		item.put("Name", processText);
		item.put("IsExcluded", isExcluded);

		// An appType other than "system" or "thirdparty" builds the row but stores it nowhere.
		if (appType.equals("system")) {
			if (!list_system.contains(item)) {
				list_system.add(item);
			}
		} else if (appType.equals("thirdparty")) {
			if (!list_thirdparty.contains(item)) {
				list_thirdparty.add(item);
			}
		}
	}

	private void refreshView() {
		// On API 22 (LOLLIPOP_MR1) and above, rows come from running services; below that, they
		// come from running app processes. Both paths fill the same lists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			refreshViewLollipop();
		} else {
			refreshViewPre();
		}
	}

	private void refreshViewPre() {

		// Both lists are emptied first, because addItem only appends and would otherwise keep rows
		// from the previous refresh.
		if (!list_system.isEmpty()) {
			list_system.clear();
		}

		if (!list_thirdparty.isEmpty()) {
			list_thirdparty.clear();
		}

		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);

		// A SecurityException from listing processes skips both passes, leaving empty lists that
		// receive the placeholder rows below.
		try {
			List<ActivityManager.RunningAppProcessInfo> tasks = am
					.getRunningAppProcesses();

			int taskSize = tasks.size();
			// First pass, third-party group: a row is added unless the package has FLAG_SYSTEM,
			// the name matches either substring list, the name is exactly "com.htc", or the name
			// contains this app's own package.
			for (int i = 0; i < taskSize; i++) {
				ActivityManager.RunningAppProcessInfo currentTask = tasks.get(i);
				boolean doAdd = true;

				try {
					// The process name is looked up as a package name; names such as "com.foo:bg"
					// usually have no matching package, so the exception leaves doAdd true and
					// only the substring lists can reject the name.
					PackageInfo myPinfo3rd = getPackageManager()
							.getPackageInfo(currentTask.processName, 0);
					if ((myPinfo3rd.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
						doAdd = false;
					}
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}

				int numSys = SystemProcessList.length;
				for (int j = 0; j < numSys; j++) {
					if (currentTask.processName.indexOf(SystemProcessList[j]) > -1) {
						doAdd = false;
					}
				}

				int numHTC = HTCProcessList.length;
				for (int k = 0; k < numHTC; k++) {
					if (currentTask.processName.indexOf(HTCProcessList[k]) > -1) {
						doAdd = false;
					}
				}

				// Exact match only, because "com.htc" contains none of the longer HTCProcessList
				// entries as a substring.
				if ("com.htc".equals(currentTask.processName)) {
					doAdd = false;
				}

				if (currentTask.processName.indexOf("com.zaltevel.fastrebootpro") > -1) {
					doAdd = false;
				}

				String strExcluded;
				int numExc = excludeList.size();
                // A process counts as excluded only when its full name is in excludeList.
                if (excludeList.contains(currentTask.processName)) {
                    strExcluded = "isExcluded";
                } else {
                    strExcluded = "notExcluded";
                }

                if (numExc == 0) {
                    strExcluded = "notExcluded";
                }

                if (doAdd) {
                    try {
                        PackageInfo myPinfo = getPackageManager()
                                .getPackageInfo(currentTask.processName, 0);
                        // Excluded rows show their label wrapped in brackets; handleClick relies
                        // on this and strips the first and last character when the row is
                        // un-excluded.
                        if (strExcluded.equals("isExcluded")) {
                            addItem(
                                    currentTask.processName,
                                    myPinfo.versionName,
                                    "["
                                            + myPinfo.applicationInfo
                                            .loadLabel(getPackageManager())
                                            .toString() + "]", strExcluded,
                                    "thirdparty");
                        } else {
                            addItem(
                                    currentTask.processName,
                                    myPinfo.versionName,
                                    myPinfo.applicationInfo.loadLabel(
                                            getPackageManager()).toString(),
                                    strExcluded, "thirdparty");
                        }
                    } catch (NameNotFoundException e) {
                        if (strExcluded.equals("isExcluded")) {
                            addItem(currentTask.processName, "Unknown Version",
                                    "[" + currentTask.processName + "]", strExcluded,
                                    "thirdparty");
                        } else {
                            addItem(currentTask.processName, "Unknown Version",
                                    currentTask.processName, strExcluded,
                                    "thirdparty");
                        }
                    }
                }
			}

			// Second pass, system group: it starts from false and is set by FLAG_SYSTEM or a
			// substring-list match, the opposite of the first pass. Each process therefore lands
			// in exactly one group, except "com.htc" and this app's own processes, which neither
			// pass adds.
			for (int i = 0; i < taskSize; i++) {
				ActivityManager.RunningAppProcessInfo currentTask = tasks.get(i);
				boolean doAdd = false;

				try {
					PackageInfo myPinfoSys = getPackageManager().getPackageInfo(
							currentTask.processName, 0);
					if ((myPinfoSys.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
						doAdd = true;
					}
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}

				int numSys = SystemProcessList.length;
				for (int j = 0; j < numSys; j++) {
					if (currentTask.processName.indexOf(SystemProcessList[j]) > -1) {
						doAdd = true;
					}
				}

				int numHTC = HTCProcessList.length;
				for (int k = 0; k < numHTC; k++) {
					if (currentTask.processName.indexOf(HTCProcessList[k]) > -1) {
						doAdd = true;
					}
				}

				if ("com.htc".equals(currentTask.processName)) {
					doAdd = false;
				}

				if (currentTask.processName.indexOf("com.zaltevel.fastrebootpro") > -1) {
					doAdd = false;
				}

				String strExcluded;
				int numExc = excludeList.size();
                if (excludeList.contains(currentTask.processName)) {
                    strExcluded = "isExcluded";
                } else {
                    strExcluded = "notExcluded";
                }

                if (numExc == 0) {
                    strExcluded = "notExcluded";
                }

                if (doAdd) {
                    try {
                        PackageInfo myPinfo = getPackageManager()
                                .getPackageInfo(currentTask.processName, 0);
                        if (strExcluded.equals("isExcluded")) {
                            addItem(
                                    currentTask.processName,
                                    myPinfo.versionName,
                                    "["
                                            + myPinfo.applicationInfo
                                            .loadLabel(getPackageManager())
                                            .toString() + "]", strExcluded,
                                    "system");
                        } else {
                            addItem(
                                    currentTask.processName,
                                    myPinfo.versionName,
                                    myPinfo.applicationInfo.loadLabel(
                                            getPackageManager()).toString(),
                                    strExcluded, "system");
                        }
                    } catch (NameNotFoundException e) {
                        if (strExcluded.equals("isExcluded")) {
                            addItem(currentTask.processName, "Unknown Version",
                                    "[" + currentTask.processName + "]", strExcluded,
                                    "system");
                        } else {
                            addItem(currentTask.processName, "Unknown Version",
                                    currentTask.processName, strExcluded,
                                    "system");
                        }
                    }
                }
			}
		} catch (SecurityException ignored) {
		}

		// A group that comes out empty gets one "Task List Empty" row with an empty Process and an
		// empty IsExcluded; it shows unchecked and without a second line, and handleClick ignores
		// it.
		if (list_system.size() < 1) {
			addItem("", "", "Task List Empty", "", "system");
		}

		if (list_thirdparty.size() < 1) {
			addItem("", "", "Task List Empty", "", "thirdparty");
		}

		// Rows are sorted by Name with String.compareTo, so bracketed excluded names sort by the
		// '[' character: "Alpha" comes before "[Zed]" ('A' < '['), but "[Zed]" comes before "beta"
		// ('[' < 'b'). Rows are only re-sorted on the next refresh, not after a toggle.
		Collections.sort(list_thirdparty, sortByName);
		Collections.sort(list_system, sortByName);

		// Final order is the third-party header, the third-party rows, the system header, then the
		// system rows; each MyAdapter works with positions inside its own list.
		adapter = new MergeAdapter();

		String settingsExcludelistHeaderThirdparty = getResources().getString(R.string.settingsExcludelistHeaderThirdparty);
		String settingsExcludelistHeaderSystem = getResources().getString(R.string.settingsExcludelistHeaderSystem);

		adapter.addView(getHeaderView(settingsExcludelistHeaderThirdparty, "thirdparty"));
		mThirdPartyAdapter = new MyAdapter(mContext, list_thirdparty, "thirdparty");
		mSystemAdapter = new MyAdapter(mContext, list_system, "system");
		adapter.addAdapter(mThirdPartyAdapter);
		adapter.addView(getHeaderView(settingsExcludelistHeaderSystem, "system"));
		adapter.addAdapter(mSystemAdapter);
		setListAdapter(adapter);
	}

	/**
	 * Follows the same two passes and group rules as refreshViewPre, but over at most 5000 running
	 * services, keyed by each service's process name. Several services in one process produce
	 * identical rows, which addItem collapses into one.
	 */
	private void refreshViewLollipop() {
		if (!list_system.isEmpty()) {
			list_system.clear();
		}

		if (!list_thirdparty.isEmpty()) {
			list_thirdparty.clear();
		}

		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);

		try {
			// Each RunningServiceInfo supplies its process name through the `process` field.
			List<ActivityManager.RunningServiceInfo> tasks = am
					.getRunningServices(5000);

			int taskSize = tasks.size();
			for (int i = 0; i < taskSize; i++) {
				ActivityManager.RunningServiceInfo currentTask = tasks.get(i);
				boolean doAdd = true;

				try {
					PackageInfo myPinfo3rd = getPackageManager()
							.getPackageInfo(currentTask.process, 0);
					if ((myPinfo3rd.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
						doAdd = false;
					}
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}

				int numSys = SystemProcessList.length;
				for (int j = 0; j < numSys; j++) {
					if (currentTask.process.indexOf(SystemProcessList[j]) > -1) {
						doAdd = false;
					}
				}

				int numHTC = HTCProcessList.length;
				for (int k = 0; k < numHTC; k++) {
					if (currentTask.process.indexOf(HTCProcessList[k]) > -1) {
						doAdd = false;
					}
				}

				if ("com.htc".equals(currentTask.process)) {
					doAdd = false;
				}

				if (currentTask.process.indexOf("com.zaltevel.fastrebootpro") > -1) {
					doAdd = false;
				}

				String strExcluded;
				int numExc = excludeList.size();
                if (excludeList.contains(currentTask.process)) {
                    strExcluded = "isExcluded";
                } else {
                    strExcluded = "notExcluded";
                }

                if (numExc == 0) {
                    strExcluded = "notExcluded";
                }

                if (doAdd) {
                    try {
                        PackageInfo myPinfo = getPackageManager()
                                .getPackageInfo(currentTask.process, 0);
                        if (strExcluded.equals("isExcluded")) {
                            addItem(
                                    currentTask.process,
                                    myPinfo.versionName,
                                    "["
                                            + myPinfo.applicationInfo.loadLabel(
                                            getPackageManager()).toString()
                                            + "]", strExcluded, "thirdparty");
                        } else {
                            addItem(
                                    currentTask.process,
                                    myPinfo.versionName,
                                    myPinfo.applicationInfo.loadLabel(
                                            getPackageManager()).toString(),
                                    strExcluded, "thirdparty");
                        }
                    } catch (NameNotFoundException e) {
                        if (strExcluded.equals("isExcluded")) {
                            addItem(currentTask.process, "Unknown Version", "["
                                            + currentTask.process + "]",
                                    strExcluded, "thirdparty");
                        } else {
                            addItem(currentTask.process, "Unknown Version",
                                    currentTask.process, strExcluded, "thirdparty");
                        }
                    }
                }
			}

			for (int i = 0; i < taskSize; i++) {
				ActivityManager.RunningServiceInfo currentTask = tasks.get(i);
				boolean doAdd = false;

				try {
					PackageInfo myPinfoSys = getPackageManager().getPackageInfo(
							currentTask.process, 0);
					if ((myPinfoSys.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
						doAdd = true;
					}
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}

				int numSys = SystemProcessList.length;
				for (int j = 0; j < numSys; j++) {
					if (currentTask.process.indexOf(SystemProcessList[j]) > -1) {
						doAdd = true;
					}
				}

				int numHTC = HTCProcessList.length;
				for (int k = 0; k < numHTC; k++) {
					if (currentTask.process.indexOf(HTCProcessList[k]) > -1) {
						doAdd = true;
					}
				}

				if ("com.htc".equals(currentTask.process)) {
					doAdd = false;
				}

				if (currentTask.process.indexOf("com.zaltevel.fastrebootpro") > -1) {
					doAdd = false;
				}

				String strExcluded;
				int numExc = excludeList.size();
                if (excludeList.contains(currentTask.process)) {
                    strExcluded = "isExcluded";
                } else {
                    strExcluded = "notExcluded";
                }

                if (numExc == 0) {
                    strExcluded = "notExcluded";
                }

                if (doAdd) {
                    try {
                        PackageInfo myPinfo = getPackageManager()
                                .getPackageInfo(currentTask.process, 0);
                        if (strExcluded.equals("isExcluded")) {
                            addItem(
                                    currentTask.process,
                                    myPinfo.versionName,
                                    "["
                                            + myPinfo.applicationInfo
                                            .loadLabel(getPackageManager())
                                            .toString() + "]", strExcluded,
                                    "system");
                        } else {
                            addItem(
                                    currentTask.process,
                                    myPinfo.versionName,
                                    myPinfo.applicationInfo.loadLabel(
                                            getPackageManager()).toString(),
                                    strExcluded, "system");
                        }
                    } catch (NameNotFoundException e) {
                        if (strExcluded.equals("isExcluded")) {
                            addItem(currentTask.process, "Unknown Version",
                                    "[" + currentTask.process + "]", strExcluded,
                                    "system");
                        } else {
                            addItem(currentTask.process, "Unknown Version",
                                    currentTask.process, strExcluded, "system");
                        }
                    }
                }
			}
		} catch (SecurityException ignored) {
		}

		if (list_system.size() < 1) {
			addItem("", "", "Task List Empty", "", "system");
		}

		if (list_thirdparty.size() < 1) {
			addItem("", "", "Task List Empty", "", "thirdparty");
		}

		Collections.sort(list_thirdparty, sortByName);
		Collections.sort(list_system, sortByName);

		adapter = new MergeAdapter();

		String settingsExcludelistHeaderThirdparty = getResources().getString(R.string.settingsExcludelistHeaderThirdparty);
		String settingsExcludelistHeaderSystem = getResources().getString(R.string.settingsExcludelistHeaderSystem);

		adapter.addView(getHeaderView(settingsExcludelistHeaderThirdparty, "thirdparty"));
		mThirdPartyAdapter = new MyAdapter(mContext, list_thirdparty, "thirdparty");
		mSystemAdapter = new MyAdapter(mContext, list_system, "system");
		adapter.addAdapter(mThirdPartyAdapter);
		adapter.addView(getHeaderView(settingsExcludelistHeaderSystem, "system"));
		adapter.addAdapter(mSystemAdapter);
		setListAdapter(adapter);
	}

	/**
	 * Captures the row position and group when getView binds a row, so a recycled view gets a
	 * fresh listener each time it is rebound.
	 */
	private class OnItemClickListener implements OnClickListener {
		private int mPosition;
		private String mAppType;

		OnItemClickListener(int position, String appType) {
			mPosition = position;
			mAppType = appType;
		}

		@Override
		public void onClick(View v) {
			handleClick(mPosition, mAppType);
		}
	}

	/**
	 * Compares by the Name entry, which each row built by addItem sets from its label.
	 */
	private Comparator sortByName = new Comparator<TreeMap<String, String>>() {
		public int compare(TreeMap<String, String> item1,
		                   TreeMap<String, String> item2) {
			return item1.get("Name").compareTo(item2.get("Name"));
		}
	};

	/**
	 * Toggles one row between excluded and not excluded. The decision depends on whether
	 * excludeList contains the row's Process, not on the row's own IsExcluded value.
	 */
	private void handleClick(int position, String appType) {
		if (appType.equals("system")) {
			// `position` must be an index into the group's own list, which is what getView and
			// OnItemClickListener pass in.
			selProcess = list_system.get(position);
		} else if (appType.equals("thirdparty")) {
			selProcess = list_thirdparty.get(position);
		}

		String strName = selProcess.get("Name");
		String strProcess = selProcess.get("Process");

		// Reference comparison against the "" literal: the placeholder's Process is that same
		// interned literal, so placeholder rows are skipped here.
		if (strProcess != "") {
			if (excludeList.contains(strProcess)) {
				excludeList.remove(strProcess);
				// Un-excluding strips the first and last character, turning "[Maps]" back into
				// "Maps"; this assumes the name was bracketed when the row was marked excluded.
				selProcess.put("Name", strName.substring(1, strName.length() - 1));
				selProcess.put("ExcludeString", "");
				selProcess.put("IsExcluded", "notExcluded");
			} else {
				excludeList.add(strProcess);
				// Excluding wraps the name, so "Maps" becomes "[Maps]", matching how addItem
				// labels excluded rows.
				selProcess.put("Name", "[" + strName + "]");
				String processExcluded = getResources().getString(
						R.string.processExcluded);
				selProcess.put("ExcludeString", processExcluded);
				selProcess.put("IsExcluded", "isExcluded");
			}

			selProcess.put("Process", strProcess);

			if (appType.equals("system")) {
				list_system.set(position, selProcess);
			} else if (appType.equals("thirdparty")) {
				list_thirdparty.set(position, selProcess);
			}

			SharedPreferences customSharedPreference = getSharedPreferences(
					PREFS_NAME, MODE_PRIVATE);
			SharedPreferences.Editor editor = customSharedPreference.edit();
			// Saves the whole list in the "[a, b]" form that getArrayList parses; commit() writes
			// synchronously before the adapters redraw.
			editor.putString("excludelist", excludeList.toString());
			editor.commit();
			// Both adapters are notified because only one MergeAdapter section changed, and
			// neither section is re-sorted.
			mThirdPartyAdapter.notifyDataSetChanged();
			mSystemAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Holds the row most recently clicked; it is assigned and read only inside handleClick.
	 */
	private TreeMap<String, String> selProcess;

	/**
	 * Serves one group's rows and also listens for checkbox clicks. getCount and getItem use the
	 * list passed to the constructor, while getView reads list_system or list_thirdparty directly;
	 * refresh passes those same lists, so both refer to the same data.
	 */
	private class MyAdapter extends BaseAdapter implements OnClickListener {
		Context _context;
		ArrayList<TreeMap<String, String>> list;
		String _appType;

		public MyAdapter(Context context, ArrayList<TreeMap<String, String>> _list, String appType) {
			_context = context;
			list = _list;
			_appType = appType;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TreeMap<String, String> item = null;

			if (_appType.equals("system")) {
				item = list_system.get(position);
			} else if (_appType.equals("thirdparty")) {
				item = list_thirdparty.get(position);
			}

			// Inflates the row layout only when no recycled view is supplied, then rebinds every
			// field below so no state from the view's previous row is left behind.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.two_line_list_item_checkbox, null);
			}

			CheckBox cbToggleExcluded = convertView.findViewById(R.id.checkbox1);
			// The tag stores the row position for onClick below, so the checkbox and the row
			// itself both end in handleClick with the same index.
			cbToggleExcluded.setTag(position);
			cbToggleExcluded.setOnClickListener(this);

			// Checks the IsExcluded text; "notExcluded" does not contain "isExcluded", so only
			// excluded rows are ticked.
			if (item.get("IsExcluded").contains("isExcluded")) {
				cbToggleExcluded.setChecked(true);
			} else {
				cbToggleExcluded.setChecked(false);
			}

			String strTitle = item.get("Name");
			String strIsExcluded = item.get("ExcludeString");
			TextView tv1 = convertView.findViewById(R.id.text1);
			tv1.setText(strTitle);
			TextView tv2 = convertView.findViewById(R.id.text2);

			// The second line is hidden when ExcludeString is empty, which is the case for rows
			// that are not excluded and for placeholders.
			if (strIsExcluded.equals("")) {
				tv2.setVisibility(View.GONE);
			} else {
				tv2.setVisibility(View.VISIBLE);
				tv2.setText(strIsExcluded);
			}

			convertView.setOnClickListener(new OnItemClickListener(position, _appType));
			return convertView;
		}

		@Override
		public void onClick(View v) {
			// The tag was set as an int in getView and is unboxed here.
			int position = (Integer) v.getTag();
			handleClick(position, _appType);
		}

		public int getCount() {
			return (list != null ? list.size() : 0);
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			// Returns 0 for every row.
			return 0;
		}
	}

	/**
	 * Makes a bitmap background tile in both directions. mutate() gives this view its own drawable
	 * state first, so the tile mode does not change other drawables loaded from the same resource;
	 * other backgrounds and null are left untouched.
	 */
	public static void fixBackgroundRepeat(View view) {
		Drawable bg = view.getBackground();
		if (bg != null) {
			if (bg instanceof BitmapDrawable) {
				BitmapDrawable bmp = (BitmapDrawable) bg;
				bmp.mutate();
				bmp.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
			}
		}
	}

	/**
	 * Builds one section header: sets the caption, tiles its background, and picks the icon by
	 * group type; any other type keeps the layout's default icon.
	 */
	private View getHeaderView(String caption, String strType) {
		View llHeaderView = View.inflate(this, R.layout.header, null);
		TextView tvTitle = llHeaderView.findViewById(R.id.header_view_title);
		tvTitle.setText(caption);
		ImageView ivTiledBackground = llHeaderView.findViewById(R.id.header_view_tiled_background);
		fixBackgroundRepeat(ivTiledBackground);

		Drawable system = getResources().getDrawable(R.drawable.list_header_system);
		Drawable thirdparty = getResources().getDrawable(R.drawable.list_header_thirdparty);

		ImageView ivAppType = llHeaderView.findViewById(R.id.header_view_apptype_image);

		if (strType.equals("system")) {
			ivAppType.setImageDrawable(system);
		} else if (strType.equals("thirdparty")) {
			ivAppType.setImageDrawable(thirdparty);
		}

		return llHeaderView;
	}

	protected ListView getListView() {
		// The list view is looked up once, by the framework id android.R.id.list, and cached.
		if (mListView == null) {
			mListView = findViewById(android.R.id.list);
		}
		return mListView;
	}

	protected void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}

	protected ListAdapter getListAdapter() {
		ListAdapter adapter = getListView().getAdapter();
		// ListView wraps its adapter in a HeaderViewListAdapter when header or footer views are
		// added, so this returns the inner adapter the activity set.
		if (adapter instanceof HeaderViewListAdapter) {
			return ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		} else {
			return adapter;
		}
	}
}

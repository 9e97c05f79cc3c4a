/*
 * Checks connectivity in the background and shows the result in a toast. A network counts as up
 * only if the system reports an active, available, connected network and a single ping succeeds.
 * On a change the toast shows the time of the change; otherwise it shows the seconds since the
 * last change.
 */
package com.draratro.psexp2016;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.widget.Toast;

import java.io.IOException;
import java.util.Date;

public class CheckInternet extends AsyncTask<String, Integer, Boolean> {
	Context mContext;
	/**
	 * Static, so the last known state is shared by every instance; each run compares its result
	 * against it.
	 */
	static boolean mConnected;
	long startTime = 0;
	
	public CheckInternet(Context context) {
		mContext = context;
	}
	
	public void setStartTime() {
		startTime = System.currentTimeMillis();
	}

	@Override
	protected Boolean doInBackground(String... strings) {
		String urlName = strings[0];
		// If the check throws, the result is reported as disconnected.
		Boolean ret = false;
		
		try {
			ret = checkChangeInConnection(urlName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
   }
	
	protected void onPostExecute(Boolean connected) {
        super.onPostExecute(connected);
        String displayText = "";
        if (connected) {
            displayText = "Connected:    ";
        } else {
        	displayText = "Disconnected: ";
        }
        
        // On a change the timer restarts, so later toasts count from this moment.
        if (connected != mConnected) {
        	mConnected = connected;
        	startTime = System.currentTimeMillis();
        	if (connected) {
                displayText += DateFormat.format("MM-dd-yyyy hh:mm:ss", new Date());	
        	} else {
                displayText += DateFormat.format("MM-dd-yyyy hh:mm:ss", new Date());	
        	}
        } else {
        	// Seconds since the last change or since setStartTime, with three decimals; 2500 ms
        	// shows as "2.500".
        	displayText += String.format("%3.3f", (System.currentTimeMillis() - startTime)/1000.0f);
        	
        }
        Toast.makeText(mContext, displayText, Toast.LENGTH_SHORT).show();
    }

	public Boolean checkChangeInConnection(String url) {
		if (isConnectionPresent() && isOnline()) {
			return true;
		} 
		else {
			return false;
		}
	}

	/**
	 * Both availability and connected-or-connecting must hold; a null NetworkInfo means there is
	 * no active network.
	 */
	public boolean isConnectionPresent() {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		boolean isConnectionPresent = netInfo != null && netInfo.isAvailable();
		if (netInfo != null && netInfo.isConnectedOrConnecting()
				&& isConnectionPresent) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Blocks until one ping finishes; exit code 0 means a reply came back. A failure to start it
	 * or an interruption counts as offline.
	 */
	public boolean isOnline() {
		Runtime runtime = Runtime.getRuntime();
		try {
			Process ipProcess = runtime.exec("/system/bin/ping -c 1 8.8.8.8");
			int exitValue = ipProcess.waitFor();
			return (exitValue == 0);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}	
}

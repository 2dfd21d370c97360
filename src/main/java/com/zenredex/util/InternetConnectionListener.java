/*
 * On each broadcast, it asks IoUtils for an HTTP client when Common.isOnline reports a connection,
 * and otherwise asks IoUtils to close its HTTP connection.
 */
package com.zenredex.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InternetConnectionListener extends BroadcastReceiver {
 
    @Override
    public void onReceive(Context context, Intent intent) {
         
        if(Common.isOnline(context)) {
 
            IoUtils.getHttpClient(context);
             
        } else {
             
        	IoUtils.closeHttpConnection();
             
        }
    }
}

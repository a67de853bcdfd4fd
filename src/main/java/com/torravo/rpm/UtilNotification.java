/*
 * Shows, replaces or removes the single ongoing status notification, based on a notification type
 * and an on/off flag.
 */
package com.torravo.rpm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class UtilNotification {

    /**
     * Every call posts or cancels with this same id, so a new notification replaces the previous
     * one.
     */
    private static final int HELLO_ID = 1;
    
	public static void actualizarNotificacion(Context context, NotificationManager notificationManager, String tipoNotificacion, boolean activado) {
		// Type null, "" or "1" always shows a notification, titled active or deactivated. "2"
		// shows it only when active and removes it otherwise. Any other value removes it.
		if (tipoNotificacion==null || tipoNotificacion.equals("")|| "1".equals(tipoNotificacion)){ //igualmente se comprueba si esta activado o no
			 
			if (activado)
		        notificationManager.notify(HELLO_ID, createNotificacion("RPM Movistar Activo", "Conversor de números en RPM", context));
			else
		        notificationManager.notify(HELLO_ID, createNotificacion("RPM Movistar Desactivado", "Conversor de números en RPM", context));
		} else if ("2".equals(tipoNotificacion)){
			if (activado)
		        notificationManager.notify(HELLO_ID, createNotificacion("RPM Movistar Activo", "Conversor de números en RPM", context));
			else
				  notificationManager.cancel(HELLO_ID);
			
		} else {
	        notificationManager.cancel(HELLO_ID);
		}
		
	}
	
    /**
     * Builds the notification with the legacy constructor; tapping it opens RPMConvertor.
     */
    private static Notification createNotificacion(CharSequence title, CharSequence text, Context context) {
        int icon = R.drawable.ic_stat_m_movistar; //notification icon
        CharSequence tickerText = title; //ticker-text
        long when = System.currentTimeMillis(); //notification time

        // Set the icon, scrolling text and timestamp
        Notification notification = new Notification(icon, tickerText, when);

        Intent notificationIntent = new Intent(context, RPMConvertor.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        
        notification.setLatestEventInfo(context, title, text, contentIntent);
        // Assigning rather than OR-ing leaves FLAG_ONGOING_EVENT as the only flag, which keeps the
        // notification from being cleared by the user.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        
        return notification;
    }
	
}

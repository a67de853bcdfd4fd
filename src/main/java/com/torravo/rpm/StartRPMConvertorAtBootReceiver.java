/*
 * On any broadcast it receives, re-applies the status notification from stored settings.
 */
package com.torravo.rpm;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartRPMConvertorAtBootReceiver extends BroadcastReceiver {

    private static final int HELLO_ID = 1;
    
    @Override
    public void onReceive(Context context, Intent intent) {

        // The notification type comes from the default preferences with "1" as fallback, and the
        // on/off flag from the app's own store with true as default. With no saved settings, an
        // "active" notification is shown.
        String tipoNotificacion = UtilPreferences.findStringPreference(UtilPreferences.getRPMTorravoDefaultPreferences(context), "rpm_torravo_notificacion", "1");
		boolean activado = UtilPreferences.findBooleanPreference(UtilPreferences.getRPMTorravoPreferences(context), "rpm_torravo_activo", true);
              
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        UtilNotification.actualizarNotificacion(context, notificationManager, tipoNotificacion, activado);
    }

}

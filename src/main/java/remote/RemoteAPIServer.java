package remote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import bradavik.common.app.ARemoteAPI;

import com.welrevia.dev.infra.app.IRemoteAPIListener;
import com.lanvino.navigator.AndroidActivity;

import midlet.RealMidlet;

public class RemoteAPIServer {

	private IRemoteAPIListener m_listener = null;

	public RemoteAPIServer(IRemoteAPIListener app) {
	    m_listener = app;
	}

	public void startListen(IRemoteAPIListener listener) {
	   m_listener = listener ;
	}

	public void stop() {
	    m_listener = null;   
	}

    /**
     * Commands are forwarded only while a listener is set; after stop() they are dropped without
     * notice.
     */
    public void onAPICommand(String command) {
        if (m_listener!=null) {
           m_listener.onAPICommand(command);
        }
    }
	
	/**
	 * Only slots 1 to 4 of the 17-slot command are filled and the rest stay null. The activity is
	 * always null, so this always goes through startActivity.
	 */
	public static void dispatchNavigateToCommand(Context context,String lat,String lon) {
			String[] command = new String[17];
			// caller id, command type, then the two coordinates
			command[1] = "Welrevia_pim";
			command[2] = "NAVIGATE";
			command[3] = lat;
			command[4] = lon;
			AndroidActivity activity = null;
			dispatchCommandIntent(context,command,activity);
	}
	
	public static void dispatchSearchCommand(Context context,String line,AndroidActivity activity) {
		String[] command = new String[17];
		// command type, search keyword and caller id
		command[2] = "SEARCH";
		command[14] = line;
		command[1] = "Welrevia_pim";
		dispatchCommandIntent(context,command,activity);
	}

	/**
	 * With an activity, the serialized command goes straight to its midlet and no intent is
	 * started. Without one, an explicit intent to AndroidActivity carries it. Any exception is
	 * logged and swallowed.
	 */
	public static void dispatchCommandIntent(Context context,String[] command,AndroidActivity activity) {
		try {
			Intent intent = new Intent("remote.ACTION_REMOTE_COMMAND");
			intent.setComponent(new ComponentName(context,AndroidActivity.class));
			// The serialized command travels as the intent's data URI, as processIntent reads it.
			intent.setData(Uri.parse("welrevia://clientapi/" + ARemoteAPI.parseWrite(command)));
			if (activity != null) {
				RealMidlet midlet = (RealMidlet)activity.getMIDLet();
				midlet.onAPICommand(ARemoteAPI.parseWrite(command));
			} else {
				context.startActivity(intent);
			}
		} catch (Exception e) {
			Log.e("RemoteAPIServer",e.toString() + " " + Log.getStackTraceString(e));
		}
	}
	
}

/*
 * Redeems a coupon for a location in two steps. handleExternalCommand shows a confirmation dialog,
 * or an input dialog for an authorization code when the location's ADV_AUTH_REQUIRED entry is
 * "true", and registers this handler for its commands. On the command named by text 1065,
 * actionPerformed reads the code if one was asked for, builds a REDEEM request for the mapa_adv
 * driver from the current position and several location entries, sends it and shows a loading
 * dialog. responseReceived then marks the coupon as realised and refreshes the details screen on
 * success, or shows the server message or generic text 813 otherwise.
 */
package external.handlers;

import bradavik.common.app.IResponseListener;
import bradavik.common.app.Request;
import bradavik.common.location.Location;
import bradavik.common.util.Logger;
import bradavik.common.util.Translator;
import bradavik.network.NetworkManager;

import com.sun.lwuit.Command;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.welrevia.dev.infra.gps.GPSPacket;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;

import inca.app.Polaris;
import inca.app.gui.touch.screens.details.ADynamicTemplateScreen;
import inca.app.gui.touch.screens.misc.InputDialog;
import inca.app.interfaces.IExternalHandler;
import inca.app.resources.IncaResourceManager;
import inca.engines.widgets.KeyValueRequest;
import inca.engines.widgets.KeyValueResponse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Date;

public class RedeemCouponHandler implements IResponseListener, ActionListener, IExternalHandler
{
  private TMDialog       m_confirmDialog;
  private AScreen        m_detailsScreen;
  private Location       m_location;
  /**
   * Sent as AUTHCODE; it stays empty unless an input dialog was confirmed.
   */
  private String         m_authCode = "";
  
  public void handleExternalCommand(String externalCommandParams, Location loc, AScreen detailsScreen)
  {
    m_detailsScreen = detailsScreen;
    m_location      = loc;
    
    String authCodeRequired = getFromLocationHash("ADV_AUTH_REQUIRED");
    
    // The check trims and ignores case, so " TRUE " also requires a code; a missing entry means no
    // code is asked for.
    if(authCodeRequired != null && authCodeRequired.trim().equalsIgnoreCase("true"))
    {
      m_confirmDialog = new InputDialog(Translator.getText(1088),true);
    }
    else
    {
      m_confirmDialog = new TMDialog(Translator.getText(736),true);        
    }
    m_confirmDialog.show();
    m_confirmDialog.setCommandListener(this);
  }

  public String getExternalCommandAuditParam(String externalCommandParams,Location loc) 
  {
     return "7";
  }
  
  private KeyValueRequest prepareKeyValueRequest(String requestType)
  {
    KeyValueRequest request = new KeyValueRequest("mapa_adv",(byte)1);
    
    GPSPacket pos = null;
    // A failure to get a position is logged and leaves pos null, so the request still goes out
    // with PTYPE NO_INFO and without PACC, LAT or LON.
    try
    {
      pos = (Polaris.m_app.m_posEngine).getValidPosition(30000);
    }
    catch(Exception e)
    {
      Logger.error("RedeemCouponHandler. Exception while trying to get GPS position from engine "+e.getMessage());
    }
    
    String sourceString = "NO_INFO";          
    if(pos != null)
    {      
      // Source codes 0 to 3 map to names; any other code keeps NO_INFO, while the coordinates are
      // still added.
      switch(pos.m_source)
      {
        case 0: sourceString = "GPS"; break;
        case 1: sourceString = "CELL_ID"; break;
        case 2: sourceString = "WIFI"; break;
        case 3: sourceString = "DEMO"; break;
        default: break;
      }

      request.addStringParam("PACC",String.valueOf(pos.m_posAccuracy));
      request.addStringParam("LAT" , String.valueOf(pos.m_lat));
      request.addStringParam("LON" , String.valueOf(pos.m_lon));
    }
    
    logInfo("redeeming coupon: position sourceString="+sourceString+" pos="+pos);
    
    logInfo("USE_NON_GPS_POSITIONING_FROM_GPS_READER="+IncaResourceManager.getInstance().getCustomization().isTrue("USE_NON_GPS_POSITIONING_FROM_GPS_READER"));
    
    
    request.addStringParam("PTYPE",sourceString);
    request.addStringParam("REQUEST_TYPE",requestType);

    // Current time in milliseconds since the epoch.
    request.addStringParam("TSTAMP", String.valueOf((new Date()).getTime()));

    // These values come from getFromLocationHash and are null when the key is absent from the
    // table.
    request.addStringParam("CMPID", getFromLocationHash("CMPID"));
    request.addStringParam("SFID", getFromLocationHash("SFID"));
    request.addStringParam("EVTORG", getFromLocationHash("EVTORG"));
    request.addStringParam("ADT", getFromLocationHash("ADT"));
    
    request.addStringParam("AUTHCODE", m_authCode);
    
    request.addStringParam("CTYPE", getFromLocationHash("CTYPE"));

    return request;
  }
  
  /**
   * Hashtable.get returns null for a missing key, which replaces the empty default; the empty
   * string is returned only when the lookup throws, for example when m_location is null or the
   * value is not a String.
   */
  private String getFromLocationHash(String key)
  {
    String retString = "";
    try
    {
      retString = (String)m_location.m_locationParamsHash.get(key);
    }
    catch(Exception e)
    {
      logInfo("Redeeming coupon, unable to get value from hash for key="+key);
    }
    return retString;
  }
  
  private void logInfo(String message)
  {
  }
  
  public void actionPerformed(ActionEvent evt)
  {
    Command cmd = evt.getCommand();
    String cmdName = cmd.getCommandName();
    if (cmdName.equals(Translator.getText(1065)))
    {
      // Only an InputDialog carries a code; after the plain confirmation, m_authCode keeps
      // whatever value it already holds.
      if(m_confirmDialog instanceof InputDialog)
      {
        m_authCode = ((InputDialog)m_confirmDialog).getInputText();
        logInfo("Got authorization code = "+m_authCode);
      }
      
      KeyValueRequest request = prepareKeyValueRequest("REDEEM");
      NetworkManager.getInstance().sendRequest(request,this,50);
      TMDialog loadingDialog = TMLookAndFeel.getInstance().createLoadingDialog(true,Translator.getText(368),30000);
      
      loadingDialog.show();
    }
    else
    {
      // Any other command closes the confirmation dialog without sending anything.
      removeConfirmDialog();      
    }
    evt.consume();
  }
  
  
  private void removeConfirmDialog()
  {
    if(m_confirmDialog != null)
    {
        m_confirmDialog.dispose();
        m_confirmDialog = null;
    }
  }
  
  public void errorReceived(Request request, byte code, String message)
  {
    TMDialog dialog = new TMDialog((Translator.getText(813)), false);
    dialog.show();
  }
  
  public boolean responseReceived(Request request, byte type, byte[] chunk)
  {      
    DataInputStream dis = new DataInputStream( new ByteArrayInputStream(chunk));
    KeyValueResponse response = new KeyValueResponse();
    boolean readOk = response.readBytes(dis);
    if(readOk)
    {      
      // Integer.parseInt throws NumberFormatException when either entry is missing or not a
      // number.
      int responseType = Integer.parseInt(response.getStringParam("RESPONSE_TYPE"));
      int responseCode = Integer.parseInt(response.getStringParam("RESPONSE_CODE"));
      String responseMessage =  response.getStringParam("RESPONSE_MESSAGE");

      // Response type 0 means success: the coupon is flagged in the location table with
      // RESPONSE_CODE as its reference, the details screen is marked to rebuild and shown, and the
      // server message is displayed over it.
      if(responseType == 0)
      {
        m_location.m_locationParamsHash.put("ADV_COUPON_REALISED", "true");
        m_location.m_locationParamsHash.put("ADV_COUPON_REALISED_REF", String.valueOf(responseCode));
        
        if(m_detailsScreen instanceof ADynamicTemplateScreen)
          ((ADynamicTemplateScreen)m_detailsScreen).resetScreenOnNextShow();
        
        m_detailsScreen.show();

        TMDialog dialog = new TMDialog(responseMessage, false);
        dialog.show();
      }
      else
      {
        // On failure, generic text 813 is shown when the server sends no message.
        if(responseMessage == null || responseMessage.equals(""))
          responseMessage = Translator.getText(813);
        
        TMDialog dialog = new TMDialog(responseMessage, false);
        dialog.show();
      }
    }
    else
    {
      TMDialog dialog = new TMDialog((Translator.getText(813)), false);
      dialog.show();
    }

    return false;
  }

  public void requestCancelled(Request request, boolean resend)
  {
  }

  public void endOfResponse(Request request)
  {
  }


}

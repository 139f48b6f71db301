/*
 * Shows a server-supplied message dialog for a location. handleExternalCommand splits the command
 * parameters at the first comma and stores the first part under TMINF in the location's parameter
 * table. It then sends every table entry to the driver named by the second part and shows a
 * loading dialog. responseReceived closes that dialog, replaces the location's table with the
 * response parameters and calls handleResponse. handleResponse reads the TMINF_T, TMINF_M, TMINF_I
 * and TMINF_R entries to build the message dialog and, if asked, refresh the details screen.
 * m_location and m_detailsScreen are set per command and read by the later callbacks.
 */
package external.handlers;

import bradavik.common.app.IResponseListener;
import bradavik.common.app.Request;
import bradavik.common.imageDownloader.IUrlImageBasedReciver;
import bradavik.common.imageDownloader.ImageDownloader;
import bradavik.common.imageDownloader.ImgWrapper;
import bradavik.common.location.Location;
import bradavik.common.util.Translator;
import bradavik.network.NetworkManager;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.layouts.BoxLayout;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.controls.TMLabel;
import com.welrevia.dalranor.controls.TMTextArea;
import com.welrevia.dalranor.lookAndFeel.TMLookAndFeel;

import inca.app.Polaris;
import inca.app.gui.touch.screens.details.LocationDetailsScreen;
import inca.app.interfaces.IExternalHandler;
import inca.engines.widgets.KeyValueRequest;
import inca.engines.widgets.KeyValueResponse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class ExternalActionDialogHandler implements IResponseListener, IUrlImageBasedReciver, ActionListener, IExternalHandler
{
  /**
   * Screen shown again when the response asks for revalidation; its width and height are also used
   * to re-lay out the message dialog in onDownloaderFinished.
   */
  private AScreen   m_detailsScreen;
  protected TMDialog        m_loadingDialog;
  private Location         m_location;
  private TMDialog          m_messageDialog;
  
  
  public void handleExternalCommand(String externalCommandParams,Location loc,AScreen detailsScreen)
  {
    m_detailsScreen = detailsScreen;
    m_location      = loc;

    // Nothing is sent for a null location or empty parameters, but the two fields above have
    // already been overwritten.
    if(m_location != null && externalCommandParams != null && externalCommandParams.length() != 0)
    {
      String[] params = splitString(externalCommandParams);
      String triggerMoreInfoString = params[0];
      m_location.m_locationParamsHash.put("TMINF", triggerMoreInfoString);
      
      // params[1] is null when the parameters contain no comma (see splitString); the request
      // carries the TMINF entry put just above along with every other table entry.
      KeyValueRequest request = prepareKeyValueRequest(externalCommandParams,m_location,params[1]);
      NetworkManager.getInstance().sendRequest(request,this,50);
      m_loadingDialog = TMLookAndFeel.getInstance().createLoadingDialog(true,Translator.getText(682),30000);
      m_loadingDialog.show();
    }
  }
  
  protected void disposeDialog()
  {
    if(m_loadingDialog != null)
    {
      m_loadingDialog.dispose();
      m_loadingDialog = null;
    }
  }

  /**
   * The loop stops once tokenNr reaches 1, so only the first comma splits: "A,drv,x" gives {"A",
   * "drv,x"}, ",drv" gives {"", "drv"} and "A" gives {"A", null}.
   */
  public String[] splitString(String text)
  {
      int tokenNr = 0;
      int beginIndex = 0;
      String[] params = new String[2];
      int endIndex;

      while (((endIndex = text.indexOf(",", beginIndex)) != -1) && (tokenNr < 1)) 
      { 
        params[tokenNr] = new String(text.substring(beginIndex, endIndex).toCharArray()); 
        tokenNr++; 
        beginIndex = endIndex + 1; 
      }
      params[tokenNr] = new String(text.substring(beginIndex, text.length()).toCharArray());

      return params;
  }
  
  public String getExternalCommandAuditParam(String externalCommandParams,Location loc) 
  {
     return "7";
  }
  
  private KeyValueRequest prepareKeyValueRequest(String requestType, Location loc, String driverName)
  {
    KeyValueRequest request = new KeyValueRequest(driverName,(byte)1);
    // Each value in the location table must be a String, or the cast below throws
    // ClassCastException.
    Hashtable params = loc.m_locationParamsHash; 
    Enumeration e = params.keys();
    
    while(e.hasMoreElements())
    {
      String key = (String)e.nextElement();
      String value = (String)params.get(key); 
      request.addStringParam(key, value);
    }
    
    return request;
  }
  
  public void actionPerformed(ActionEvent evt)
  {
    Command cmd = evt.getCommand();
    String cmdName = cmd.getCommandName();

    // Commands named by text 1065, which are the ones createDialog adds, leave the message dialog
    // open; any other command closes it, and the event is consumed either way.
    if (!cmdName.equals(Translator.getText(1065)) )
    {
      removeDialog();
    }
    evt.consume();
  }
  
  private void removeDialog() 
  {
    if(m_messageDialog != null)
    {
      m_messageDialog.dispose();
      m_messageDialog = null;
    }
    
  }

  public void errorReceived(Request request, byte code, String message)
  {
    // Closes the loading dialog before reporting the failure with generic text 813.
    disposeDialog();
    TMDialog dialog = new TMDialog((Translator.getText(813)), false);
    dialog.show();
  }
  protected void handleResponse()
  {
    String title = (String)m_location.m_locationParamsHash.get("TMINF_T");
    String message = (String)m_location.m_locationParamsHash.get("TMINF_M");
    String imageURL = (String)m_location.m_locationParamsHash.get("TMINF_I");
  
    String revalidate = (String)m_location.m_locationParamsHash.get("TMINF_R");
    // Each reply entry is removed once read, so it does not stay in the table that the next
    // handleExternalCommand sends back to the server.
    if(title != null)m_location.m_locationParamsHash.remove("TMINF_T");
    if(message != null)m_location.m_locationParamsHash.remove("TMINF_M");
    if(imageURL != null)m_location.m_locationParamsHash.remove("TMINF_I");
    
    if(revalidate != null)m_location.m_locationParamsHash.remove("TMINF_R");
    
    // Any value of TMINF_R, even an empty one, triggers the refresh; for a LocationDetailsScreen
    // the dynamic data table is reset and the screen is marked for reset before it is shown again.
    if(revalidate != null)
    {
      if(m_detailsScreen instanceof LocationDetailsScreen)
      {
        ((LocationDetailsScreen)m_detailsScreen).resetDynamicDataHashtable();
        ((LocationDetailsScreen)m_detailsScreen).resetScreenOnNextShow();
      }
      m_detailsScreen.show();
    }
  
    // && binds tighter than ||, so the dialog appears when at least one of title, message or image
    // URL is non-empty.
    if(title != null && !title.equals("") || message != null && !message.equals("") || imageURL != null && !imageURL.equals(""))
    {
      m_messageDialog = createDialog(title,message,imageURL,false);
      m_messageDialog.setMarginStyleName("TMGenericExternalDialog");
      m_messageDialog.show();    
    }
  }
  /**
   * Builds a read-only text area of 4 rows that grows with its text and stays focusable.
   */
  public TMTextArea createTextArea(String text, boolean isMain, boolean hasNoButtons)
  {      
    TMTextArea msg = new TMTextArea(text,4);
    msg.setUIID("TMGenericExternalDialogMainText");
    msg.setConstraint(5);
    msg.setGrowByContent(true);
    msg.setEditable(false);
    msg.setFocusable(true);
    return msg;
  }
  /**
   * When image slot 1 has no cached copy of the URL, returns an empty label and queues a download
   * that targets that label, with this handler as receiver; otherwise returns a label holding the
   * cached image.
   */
  private TMLabel createImageLblFromURL(String imageURL)
  {
    TMLabel lblImage = new TMLabel("");
    ImageDownloader imageDownloader = ImageDownloader.getInstance(Polaris.m_app.getAppServices());
    if(imageURL != null && ImageDownloader.getInstance(Polaris.m_app.getAppServices()).getImage(1, imageURL) == null)
    {
      imageDownloader.addToDownloadQueue(new ImgWrapper(imageURL, lblImage,this,1,true));
    
      imageDownloader.startDownload();
    }
    else
    {
      lblImage = new TMLabel( ImageDownloader.getInstance(Polaris.m_app.getAppServices()).getImage(1, imageURL));
    }
    return lblImage;
  }
  /**
   * Stacks the title, message text and image vertically, adding only the non-empty ones; the
   * positive command is always added and the negative one only when addCancel is true, and both
   * are labelled with text 1065.
   */
  public TMDialog createDialog(String title, String message, String imageURL, boolean addCancel)
  {  
    Command negCommand = null;
    
    if (addCancel)
    {
      negCommand = new Command(Translator.getText(1065));
    }
    
    Container internal = new Container();
    internal.setLayout(new BoxLayout(BoxLayout.Y_AXIS));

    if(title != null && !title.equals(""))
    {
      TMLabel lblTitle = new TMLabel(title);
      lblTitle.setUIID("TMGenericExternalDialogTitle");
      internal.addComponent(lblTitle);
    }

    if(message != null && !message.equals(""))
    {    
      Component textArea = createTextArea(message,true,false);    
      internal.addComponent(textArea);
    }

    if(imageURL != null && !imageURL.equals(""))
    {
      TMLabel lblImage = createImageLblFromURL(imageURL);
      lblImage.setAlignment(Component.CENTER);
      internal.addComponent(lblImage);
    }
    Command posCommand = new Command(Translator.getText(1065));    
    
    return new TMDialog(internal, posCommand, negCommand,null);
  }

  public boolean responseReceived(Request request, byte type, byte[] chunk)
  {
    disposeDialog();
                
    DataInputStream dis = new DataInputStream( new ByteArrayInputStream(chunk));
    KeyValueResponse response = new KeyValueResponse();
    boolean readOk = response.readBytes(dis);
    if(readOk)
    {      
      // The table is replaced by the response's parameters, not merged, so earlier entries such as
      // TMINF are gone before handleResponse reads it.
      m_location.m_locationParamsHash = new Hashtable<String, String>();
        
      m_location.m_locationParamsHash = response.getStringParams();
      
      handleResponse();
    }
    else
    {
      TMDialog dialog = new TMDialog((Translator.getText(813)), false);
      dialog.show();
    }
    
    // Returns false for every response, whether it parsed or not.
    return false;
  }

  public void requestCancelled(Request request, boolean resend)
  {
  }

  public void endOfResponse(Request request)
  {
  }

  public boolean onDownloaderFinished(){
        // Resizes the message dialog to the details screen and revalidates it, so that a label
        // filled in after the download is laid out; m_messageDialog must be non-null here.
        m_messageDialog.sizeChanged(m_detailsScreen.getWidth(),m_detailsScreen.getHeight());
        m_messageDialog.revalidate();
        return false;
    }

  public boolean shouldUpdateListenerOnFinished(){
        return false;
    }
  
}

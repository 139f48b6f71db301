/*
 * Opens voucher details for a location from command parameters written as properties text. The
 * $validuntil$ property, minus its first character, names a location entry. When that entry has a
 * value, the voucher screen is shown at once; otherwise more information is requested for the
 * location and a wait dialog with a cancel command is shown. Cancelling detaches the more-info
 * listener.
 */
package external.handlers;

import bradavik.common.location.Location;
import bradavik.common.util.Properties;
import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMDialog;

import inca.app.Polaris;
import inca.app.gui.touch.screens.vouchers.VoucherDetailsScreen;
import inca.app.interfaces.IExternalHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class VoucherHandler implements ActionListener, IExternalHandler
  {
    public void handleExternalCommand(String externalCommandParams, Location loc, AScreen detailsScreen)
    {
      Properties prop = null;

      if(externalCommandParams != null)
      {
        try
        {
          // A parse failure leaves prop null, and the method then does nothing.
          prop = new Properties(new ByteArrayInputStream(externalCommandParams.getBytes()));
        }
        catch(IOException e)
        {
        }
      }

      if(prop != null)
      {
        // The $validuntil$ property must exist because substring is called on it; a value such as
        // "xEXPIRY" looks up the key EXPIRY.
        String validUntil = (String)loc.m_locationParamsHash.get(prop.getProperty("$validuntil$").substring(1));
        VoucherDetailsScreen screen = (VoucherDetailsScreen)Polaris.m_app.getScreen(597);

        if(validUntil == null || validUntil.length() == 0)
        {
          loc.m_locationParamsHash.put("MINF",String.valueOf(true));
          screen.setProperties(prop);
          screen.getMoreInfoAndShow(loc);

          ScreenManager.disposeDialog();
          // actionPerformed recognises cancel by command id 100040.
          Command CANCEL_COMMAND = new Command(Translator.getText(1444),100040);
          TMDialog waitDialog = new TMDialog(Translator.getText(700), null, CANCEL_COMMAND);
          waitDialog.setTimeout(-1);
          waitDialog.setCommandListener(this);
          waitDialog.showPacked();
        }
        else
        {
          // Clears any more-info listener before showing the screen with the data already present.
          Polaris.getInstance().setLocationMoreInfoListener(null);
          screen.show(loc, prop);
        }

      }
    }

    public String getExternalCommandAuditParam(String externalCommandParams,Location loc) 
    {
      return "6";
    }
    
    public void actionPerformed(ActionEvent evt)
    {
      // Events already consumed by another listener are ignored.
      if(!evt.isConsumed())
      {
        Command cmd = evt.getCommand();
        int command_id = cmd.getId();

        if(command_id == 100040)
        {
          Polaris.getInstance().setLocationMoreInfoListener(null);
          evt.consume();
        }
      }
    }

  }

/*
 * Callbacks for showing an error dialog by message index and for reporting updated nets.
 */
package inca.app.gui.shared.myprofile;

public interface IMyProfileListener 
{
    public abstract void showErrorDialog(int messageIndex);

    public abstract void netsWereUpdated();
}

package com.welrevia.dalranor.touch;

import bradavik.common.util.Translator;

import com.sun.lwuit.Command;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.TextArea;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;
import com.sun.lwuit.layouts.BorderLayout;
import com.welrevia.dev.api.ISysServices;
import com.welrevia.dev.infra.app.Contact;
import com.welrevia.dev.infra.app.IContactPickerCallback;
import com.welrevia.dalranor.controls.CommitChangeListener;
import com.welrevia.dalranor.controls.TMTextField;

/**
 * This component can be used to enter a phone number manually,
 * Or to pick a phone number from the contact list. 
 */
public class ContactField extends Container implements
        ActionListener,
        IContactPickerCallback,
        CommitChangeListener {
    /**
     * Receives commit events relayed from the inner text field. While null, those events are
     * dropped.
     */
    private CommitChangeListener mCommitChangeListener;

    private ISysServices        mSysServices;

    private ContactTextField    mTextField;
    private Command             mPickContactCommand;
    private ExTouchButton       mPickContactButton;

    public ContactField(ISysServices sysServices) {
        super(new BorderLayout());

        // Both children are laid out left to right whatever the locale: the text field in the
        // center, the pick button on the east.
        setRTL(false);

        // Checked here because actionPerformed calls mSysServices without a null check.
        if (sysServices == null) {
            throw new IllegalArgumentException("sysServices is null");
        }
        mSysServices = sysServices;

        // center: Contact field
        mTextField = new ContactTextField();
        mTextField.setRTL(false);
        mTextField.getStyle().setPadding(Component.RIGHT, 0);
        addComponent(BorderLayout.CENTER,
                mTextField);

        // east: Browse contact button
        mPickContactCommand = new Command("", 0); // No text
        mPickContactButton = new ExTouchButton(
                mPickContactCommand, ContactField.this,
                "ShareLocationContactButton");
        mPickContactButton.setRTL(false);
        // Position 2 is the center slot; the icon comes from the button's ".center" style.
        mPickContactButton.setContentFromStyle(2);
        addComponent(BorderLayout.EAST,
                mPickContactButton);
    }

    /**
     * @see com.welrevia.dalranor.controls.CommitChangeListener
     */
    public void setCommitChangeListener(CommitChangeListener listener) {
        // The inner field reports only to this container, which relays to the listener. Until this
        // is called, inner commits reach no one.
        mTextField.setCommitChangeListener(ContactField.this);
        mCommitChangeListener = listener;
    }

    /**
     * @see com.welrevia.dalranor.controls.CommitChangeListener
     */
    public void onCommitChange(TextArea textArea) {
        // Pass event of inner field to this listener
        if (mCommitChangeListener != null) {
            mCommitChangeListener.onCommitChange(textArea);
        }
    }

    /**
     * @see com.sun.lwuit.events.ActionListener
     */
    public void actionPerformed(ActionEvent evt) {
        // Identity comparison, so only the command created in the constructor opens the picker.
        if (evt.getCommand() == mPickContactCommand) {
            mSysServices.pickContact(ContactField.this);
        }
    }

    /**
     * @see com.welrevia.dev.infra.app.IContactPickerCallback
     */
    public void onContactPicked(Contact contact) {
        // The contact must not be null, because setContact reads its phone number.
        mTextField.setContact(contact);

        // Notify the listener of the changed text directly.
        onCommitChange(mTextField);
    }

    /**
     * This method returns the number that was manually entered,
     * or the number of the contact that was picked from the list.
     * Formatting is not touched. 
     */
    public String getPhoneNumber() {
        return mTextField.getPhoneNumber();
    }

    /**
     * @see com.welrevia.dalranor.controls.TMTextField#setImeAction(int)
     */
    public void setImeAction(int action) {
        mTextField.setImeAction(action);
    }

    /**
     * @see com.sun.lwuit.Component#setFocus(boolean)
     */
    public void setFocus(boolean focused) {
        mTextField.setFocus(focused);
    }

    /**
     * @see com.sun.lwuit.Component#keyPressed(int).
     */
    public void keyPressed(int keyCode) {
        mTextField.keyPressed(keyCode);
    }

    /**
     * @see com.sun.lwuit.Component#keyReleased(int).
     */
    public void keyReleased(int keyCode) {
        mTextField.keyReleased(keyCode);
    }

    /**
     * ContactTextField.
     */
    private static class ContactTextField extends TMTextField {
        /**
         * Non-null only while the shown text came from a picked contact. Any setText call clears
         * it.
         */
        private Contact mSelectedContact;

        public ContactTextField() {
            super();
            mSelectedContact = null;
            setUseEllipsisAttEndOfText(false);
            setDisplayInputMode(false);
            setConstraint(TextArea.PHONENUMBER);
            setEditable(true);
            setAutoEditOnFocus(true);
            setUIID("ShareNativeLocationTextField");
            setHint(Translator.getText(1371),
                    "ShareNativeLocationTextField");
        }

        /**
         * @see com.sun.lwuit.TextArea#setText(String)
         */
        public void setText(String text) {
            super.setText(text);
            // Cleared after the text is applied, so getPhoneNumber falls back to the typed text.
            mSelectedContact = null;
        }

        /**
         * Shows the phone number of the given contact.
         */
        public void setContact(Contact contact) {
            mSelectedContact = contact;
            // Calls super.setText to skip the override above, which would clear the contact just
            // stored.
            super.setText(mSelectedContact.getPhoneNumber());
        }

        /**
         * @see ContactField#getPhoneNumber
         */
        public String getPhoneNumber() {
            // A picked contact's number takes precedence over the field text.
            return ((mSelectedContact != null)
                    ? mSelectedContact.getPhoneNumber() : getText());
        }
    }
}

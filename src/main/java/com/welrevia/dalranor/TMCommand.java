/*
 * A Command that, when activated, also forwards the event to an optional extra ActionListener; it
 * also carries a data object and an audit string.
 */
package com.welrevia.dalranor;

import com.sun.lwuit.Command;
import com.sun.lwuit.Image;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;

public class TMCommand extends Command {

	private ActionListener m_listener;
	private Object m_data;
	/**
	 * Audit text, null until setAuditParam is called.
	 */
	private String m_auditParam=null;
	
	public TMCommand(String command) {
		super(command);
	}
	
	public TMCommand(String command, int id) {
		super(command, id);
	}
	
	public TMCommand(String command, Image icon, int id) {
		super(command, icon, id);
	}
	
	public TMCommand (String command, int id, ActionListener lst) {
		super (command, id);
		setActionListener(lst);
	}
	
	public TMCommand (String command, int id, Image icon, ActionListener lst) {
		super (command, icon, id);
		setActionListener(lst);
	}

	public void setActionListener(ActionListener lst) {
		m_listener = lst;
	}
	
	@Override
	public void actionPerformed(ActionEvent evt) {
		super.actionPerformed(evt);
		// The extra listener runs after the base Command handling, and only if that left the event
		// unconsumed.
		if (!evt.isConsumed()) {
			if (m_listener != null) {
				m_listener.actionPerformed(evt);
			}
		}
	}
	
	public Object getAdditionlData () {
		return m_data;
	}
	
	public void setAuditParam(String param) {
		m_auditParam = param;
	}
	
	public String getAuditParam() {
		return m_auditParam;
	}
}

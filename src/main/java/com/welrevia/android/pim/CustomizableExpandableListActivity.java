package com.welrevia.android.pim;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An activity showing an expandable list in a layout of the subclass's choice: the subclass
 * gives the layout and the list view inside it (any id), this class wires the list's click and
 * expand listeners to itself.
 */
public abstract class CustomizableExpandableListActivity extends Activity
		implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupExpandListener
{
	private ExpandableListView m_list;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(getListActivityLayout());
		m_list = getListView();
		m_list.setOnChildClickListener(this);
		m_list.setOnGroupExpandListener(this);
	}

	protected abstract View getListActivityLayout();

	protected abstract ExpandableListView getListView();

	public void setListAdapter(ExpandableListAdapter adapter)
	{
		m_list.setAdapter(adapter);
	}

	public ExpandableListView getExpandableListView()
	{
		return m_list;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
	{
		return false;
	}

	@Override
	public void onGroupExpand(int groupPosition)
	{
	}
}

/*
 * Callbacks AddGuardianPresenter uses on the guardian screen: it reads the child id and phone,
 * then reports add, delete and move results and server messages.
 */
package org.drarira.warning.ChildrenArchive;

import java.util.ArrayList;

import org.drarira.Bean.Custody;

public interface AddGuardianView
{
	
	public String getCid();
	
	public String getPhone();
	
	public void ShowSome(int str);
	
	public void AddSuccessed();
	
	public void AddFaided(String string);
	
	public void DeleteSuccessed();
	public void MoveSuccessed(ArrayList<Custody> custodyArrayList);
	public void ShowResponse(String str);
}

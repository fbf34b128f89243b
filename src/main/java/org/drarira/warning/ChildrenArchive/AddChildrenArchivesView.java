/*
 * Contract between the add-child screen and AddChildrenArchivesPresenter: the getters supply the
 * form fields and photos, and the other methods show errors, progress and the upload result.
 */
package org.drarira.warning.ChildrenArchive;

import java.io.File;
import java.util.ArrayList;

public interface AddChildrenArchivesView
{
	
	String getChilrenName();
	
	String getChildrenBrith();
	
	String getChildrenSex();
	
	String getChildrenPlace();
	
	String getContactName();
	
	String getContactPhone();
	
	ArrayList<File> getPhotos();
	
	void ShowErrorMessage(int string);
	
	void StartProgress();
	
	void StopProgress();
	
	void AddChildrenArchiveSuccessed();
	
	void AddChildrenArchiveFailed(String str);

	
}

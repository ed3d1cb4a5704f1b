/*
 * Keeps the service's contents in memory, keyed by content id, attaches licenses to them by
 * matching content ids, and writes one content to a new encrypted content file. Contents are built
 * from server records with the service id inherited from ContentFileManager, so setService must be
 * called before adding any.
 */
package app.license;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import server.Content2;
import vallerex.core.ValleRexException;
import jp.co.ralbedor.android.vallerex.license.licenseFolder.CypherFile;
import jp.co.ralbedor.android.vallerex.license.model.Content;
import jp.co.ralbedor.android.vallerex.license.model.License;
import storage.FileType;
import vallerex.support.MessageBundle;

public class ContentRegistry extends ContentFileManager
{
	/**
	 * Content id to Content; adding a second content with the same id replaces the first.
	 */
	private Map contents = new HashMap();

	public void addContent(Content2 content)
	{
		Content newContent = new Content(service.getServiceId(), content);
		contents.put(newContent.getContentId(), newContent);
	}

	/**
	 * Only ids not yet present are added, so existing entries keep any licenses already attached;
	 * within the list the first record for an id wins.
	 */
	public void addMissingContents(List contentList)
	{
		for (Iterator iterator = contentList.iterator(); iterator.hasNext();)
		{
			Content2 content = (Content2) iterator.next();
			
			if (contents.containsKey(content.getContentId()))
				continue;
			addContent(content);
		}
	}

	/**
	 * Each license goes to the content whose id equals its content id; a license matching no
	 * content is ignored.
	 */
	public void attachLicenses(Map licenses)
	{
		if (contents.size() == 0 || licenses.size() == 0)
			return;
		
		Content content;
		for (Iterator it = contents.values().iterator(); it.hasNext();)
		{
			content = (Content)it.next();

			License license;
			for (Iterator it1 = licenses.values().iterator(); it1.hasNext();)
			{
				license = (License)it1.next();

				if (!content.getContentId().equals(license.getContentId()))
					continue;
				content.addLicenseMap(license);
			}

		}

	}
	
	/**
	 * Returns false when no content has this id and throws 1214 when saving fails. The map is
	 * keyed by content id, so at most one content is written.
	 */
	public boolean saveContent(String contentId)
			throws ValleRexException
	{
		Content content;
		CypherFile file;
		boolean result = false;

		Iterator it = contents.values().iterator();
		do
		{
			if (!it.hasNext())
				break;
			content = (Content)it.next();
			if (!content.getContentId().equals(contentId))
				continue;
			file = new CypherFile(FileType.CONTENT_FILE);
			file.setNewFile();
			file.setDataSource(content);
			result = file.saveFile();
			if (!result)
			{
				throw new ValleRexException(
						1214,
						MessageBundle.getMessage("LI_FILE_CONTENT_CREATION_FAILED"));
			}
		}
		while (true);
		return result;
	}
}

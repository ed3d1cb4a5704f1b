/*
 * Finds a usable license for one content. It reads the content's encrypted file and reloads the
 * content's licenses from the service's license store. It then pairs each license with its policy
 * and checks it, and rethrows the highest-ranked check failure when none passes. service must be
 * set through setService before other calls, since nearly every path reads its service id or
 * stores. prepareContentFile points contentFile at a content id, removeContent relies on it, and
 * acquireLicense and getContentKeyBytes work on whatever contentFile currently holds.
 */
package app.license;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import vallerex.core.ValleRexException;
import jp.co.ralbedor.android.vallerex.license.licenseFolder.CypherFile;
import jp.co.ralbedor.android.vallerex.license.licenseFolder.FileManager;
import jp.co.ralbedor.android.vallerex.license.model.Content;
import jp.co.ralbedor.android.vallerex.license.model.CypherDataModel;
import jp.co.ralbedor.android.vallerex.license.model.License;
import jp.co.ralbedor.android.vallerex.license.model.Policy;
import service.AppContext;
import storage.FileType;
import vallerex.support.TextUtils2;

public class ContentFileManager
{
	/**
	 * Holds the content whose licenses and key are read. prepareContentFile replaces it only when
	 * the content id changes, and acquireLicense replaces its data source with the file read from
	 * disk.
	 */
	protected CypherFile contentFile;
	/**
	 * Source of the service id and of policyStore and licenseStore; null until setService is
	 * called.
	 */
	protected AppContext service;
	
	public ContentFileManager()
	{
		contentFile = new CypherFile(FileType.CONTENT_FILE);
	}

	/**
	 * Picks which of two failures to keep, ranked 1243 above 1240 above 1241 above every other
	 * code; on equal rank the newer one wins. For example, last 1241 and new 1240 gives 1240,
	 * while last 1243 and new 1240 keeps 1243.
	 */
	private ValleRexException selectError(ValleRexException last, ValleRexException newex)
	{
		if (last == null)
		{
			return newex;
		}

		switch (newex.getErrorCode())
		{
		case 1240:
			if (last.getErrorCode() == 1243)
			{
				return last;
			}
			else
			{
				return newex;
			}
		case 1241:
			if ((last.getErrorCode() == 1243) ||
				(last.getErrorCode() == 1240))
			{
				return last;
			}
			else
			{
				return newex;
			}
		// 1243 outranks all others, so the new error replaces whatever was kept.
		case 1243:
			return newex;
		default:
			if ((last.getErrorCode() == 1243) ||
				(last.getErrorCode() == 1240) ||
				(last.getErrorCode() == 1241))
			{
				return last;
			}
			else
			{
				return newex;
			}
		}
	}

	private void prepareContentFile(String contentId)
	{
		// 対象コンテンツが異なる場合のみ作成
		CypherDataModel dataSource = contentFile.getDataSource();
		// The content file is rebuilt with a fresh Content only when there is no data source or
		// its id differs, so repeated calls with the same id keep any loaded licenses.
		if (dataSource == null || 
			dataSource.getContentId() == null ||
			! dataSource.getContentId().equals(contentId))
		{
			contentFile = new CypherFile(FileType.CONTENT_FILE);

			Content content = new Content();
			content.setServiceId(service.getServiceId());
			content.setContentId(contentId);
			contentFile.setDataSource(content);
		}
	}

	public void setService(AppContext service)
	{
		this.service = service;
	}

	/**
	 * Returns true on the first license whose check passes, after storing it in the license store.
	 * Returns false when the content file does not exist, when no licenses remain after
	 * refreshing, or when no license passes and no check threw. When a policy list is given, a
	 * license is checked only under listed policy ids equal to its own.
	 */
	public boolean acquireLicense(String contentId, List usePolicyList, boolean force)
	{
		FileManager fileManager = FileManager.getInstance();

		//コンテンツファイルが存在しない場合
		if (!fileManager.fileExists(contentFile.getDataSource().getFileName(), service.getServiceId(), contentId, contentFile.getType()))
		{
			return false;
		}
		// The data source read from disk replaces the one used to build the file name, so the
		// licenses checked below are those of the stored file.
		contentFile.setDataSource(fileManager.readFile(contentFile.getDataSource().getFileName(), service.getServiceId(), contentId, contentFile.getType()));
		//本処理
		ValleRexException lastex = null;
		// The do-while(false) only gives a block that break can leave early; it runs once.
		do
		{
			//ライセンスマップからライセンス(List)を取得
			//ライセンスリストをファイルから読み込む(ファイルが存在しない場合下記ループ回数は0回となる)
			refreshLicenses();
			Map licenses = ((Content)contentFile.getDataSource()).getLicenses();
			//一度もライセンスが取得できていない場合
			if (licenses == null || licenses.size() == 0)
			{
				break;
			}
			//取得できる場合は以下処理
			//ライセンスリストだけループ(コンテンツ毎)
			for (Iterator it3 = licenses.values().iterator(); it3.hasNext();)
			{
				License license = (License) it3.next();
				//利用ポリシーが指定されている場合
				if (usePolicyList != null && usePolicyList.size() != 0)
				{
					//利用ポリシーのみループ
					for (Iterator it4 = usePolicyList.iterator(); it4.hasNext();)
					{
						String _policyId = (String) it4.next();
						//利用ポリシーとポリシーIDが一致する場合
						if (license.getPolicyId().equals(_policyId))
						{
							Policy _policy = service.policyStore.findPolicy(_policyId);
							//ポリシーがあれば以下(なければ次へ)
							if (_policy != null)
							{
								license.setPolicy(_policy);
								//ライセンス検証
								try
								{
									if (LicenseManager.checkLicense(license, force))
									{
										//利用可能ライセンスを更新
										service.licenseStore.updateLicense(license);
										return true;
									}

								}
								catch (ValleRexException lex)
								{
									// Keeps the highest-ranked failure so far, and the search goes
									// on to the next policy or license.
									lastex = selectError(lastex, lex);
								}
							}
						}
					}
				}
				//利用ポリシーが指定されてない場合
				else
				{
					Policy _policy = service.policyStore.findPolicy(license.getPolicyId());
					//ポリシーがあれば以下(なければ次へ)
					if (_policy != null)
					{
						license.setPolicy(_policy);
						//ライセンス検証
						try
						{
							if (LicenseManager.checkLicense(license, force))
							{
								//利用可能ライセンスを更新
								service.licenseStore.updateLicense(license);
								return true;
							}
						}
						catch (ValleRexException lex)
						{
							lastex = selectError(lastex, lex);
						}
					}
				}
			}
		}
		while (false);
		//利用可能ライセンスでなければライセンスエラーをスロー
		if (lastex != null)
		{
			// Rethrows the checked ValleRexException even though this method declares none, so
			// callers get it unchecked.
			throw sneakyThrow(lastex);
		}
		// Reached only when no license passed and no check threw.
		return false;
	}

	/**
	 * Returns the hex-encoded content key decoded to bytes through TextUtils2.fromHex, or null
	 * when the content has no key.
	 */
	public byte[] getContentKeyBytes()
	{
		Content content = (Content)contentFile.getDataSource();
		String keyString = content.getContentKey();
		byte[] ret = null;
		if (keyString != null)
		{
			ret = TextUtils2.fromHex(keyString);
		}
		return ret;
	}

	/**
	 * Replaces each license in the content's map with the version loaded from the license store; a
	 * license for which loadLicense returns null is dropped. Reloaded licenses are gathered in a
	 * separate list first, so the map is not changed while its values are being iterated.
	 */
	public void refreshLicenses()
	{
		List cache = new ArrayList();
		for (Iterator it = ((Content)contentFile.getDataSource()).getLicenses().values().iterator(); it.hasNext();)
		{
			License license = (License)it.next();
			License l2 = service.licenseStore.loadLicense(license);
			if (l2 != null)
			{
				cache.add(l2);
			}
		}

		((Content)contentFile.getDataSource()).getLicenses().clear();
		for (Iterator cc = cache.iterator(); cc.hasNext();)
		{
			License lc = (License)cc.next();
			((Content)contentFile.getDataSource()).addLicenseMap(lc);
		}
	}

	/**
	 * Points contentFile at the given content id, then returns what FileManager.isValidFolder
	 * reports for that content's folder.
	 */
	public boolean removeContent(String contentId)
	{
		FileManager fileManager;

		prepareContentFile(contentId);
		fileManager = FileManager.getInstance();
		return fileManager.isValidFolder(contentFile.getDataSource().getFileName(), service.getServiceId(), contentId, contentFile.getType());
	}

	// 検査例外を宣言せずに送出する
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is erased, so the exception is thrown as it is; the RuntimeException
		// return type only lets callers write throw in front of the call.
		throw (T) thrown;
	}
}

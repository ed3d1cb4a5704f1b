/*
 * Opens a native content package from a FileHandle and hands out its pages as ContentReader
 * objects. loadServiceInfo opens the package and reads the service info through a short-lived
 * CapsuleContent. openContent reopens the package, builds a sorted page list and starts a
 * CapsuleContent that reports through the callback, so setCallback, setActivity and setServiceInfo
 * must come before it. openPage keeps one reader per 1-based page in readerCache, and that cache
 * also acts as the gate each reader checks, so closePage and closePackage make existing readers
 * throw on use.
 */
package jp.co.ralbedor.android.vallerex.capsule.pkg;

import results.Result;
import results.ResultListener;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import app.error.ErrorMessages;
import logging.Logger;
import pages.PageEntry;
import jp.co.ralbedor.android.vallerex.ValleRexManager;
import jp.co.ralbedor.android.vallerex.FileHandle;
import jp.co.ralbedor.android.vallerex.capsule.CapsuleServiceInfo;
import jp.co.ralbedor.android.vallerex.capsule.cap.CapsuleContent;
import jp.co.ralbedor.android.vallerex.capsule.reader.ContentReader;
import jp.co.ralbedor.android.vallerex.capsule.reader.ContentReader.ContentReaderGate;
import jp.co.ralbedor.android.vallerex.capsule.util.CapsuleErrorCode;

public class PackageContent implements ContentReaderGate {

	CapsuleServiceInfo serviceInfo = null;
	CapsuleContent capsule = null;
	ResultListener callback;
	/**
	 * PageEntry objects filled by openContent and then sorted; page n is element n - 1.
	 */
	ArrayList pageList = new ArrayList();

	/**
	 * Native package handle; 0 means no package is open, and every public method checks for it
	 * first.
	 */
	long packageHandle = 0;
	FileHandle fileHandle = null;

	private Activity activity;

	/**
	 * Maps 1-based page numbers, autoboxed to Integer, to their open ContentReader.
	 */
	HashMap readerCache = new HashMap();

	@Override
	public boolean isEnabled(int pageIndex) {
		// A reader stays usable only while its page is in the cache, so removing the entry makes
		// that reader's reads throw IllegalStateException.
		if( readerCache.containsKey(pageIndex) )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public PackageContent(FileHandle fileHandle) {
		this.fileHandle = fileHandle;
	}

	public void setCallback(ResultListener callback) {
		this.callback = callback;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setServiceInfo(CapsuleServiceInfo serviceInfo) {
		this.serviceInfo = serviceInfo;
	}

	public CapsuleServiceInfo loadServiceInfo() {
		if( fileHandle != null && fileHandle.isValid() ) {
			// If the file handle is null or invalid, packageHandle keeps whatever value it already
			// had.
			packageHandle = createPackage(fileHandle.getPath(), fileHandle);
		}

		if (packageHandle == 0) {
			return null;
		}

		if( 0 != loadStrage(packageHandle) ) {
			return null;
		}

		// The CapsuleContent exists only to read the service info and is released at once, while
		// the package handle stays open.
		CapsuleContent capsuleContent = new CapsuleContent(packageHandle);
		CapsuleServiceInfo serviceInfo = capsuleContent.readServiceInfo();
		capsuleContent.release();

		return serviceInfo;
	}

	public synchronized ContentReader openPage(int page) {

		if (packageHandle == 0) {
			return null;
		}

		// Pages are 1-based: with 3 pages, page 0 or page 4 returns null.
		if( page < 1 || page > getPageCount(packageHandle)) {
			return null;
		}

		// Repeated calls for the same page return the same reader object.
		if( readerCache.containsKey(page) ) {
			ContentReader contentReader = (ContentReader)readerCache.get(page);
			return contentReader;
		}

		// The native call gets the index stored in the PageEntry, not the page number, so after
		// sorting page 1 may point at any storage entry.
		PageEntry pageEntry = (PageEntry)pageList.get(page - 1);
		CapsuleErrorCode errorCode = new CapsuleErrorCode();
		long handle = getContentReader(packageHandle, pageEntry.getIndex(), ValleRexManager.getReaderMode(), errorCode);
		// On a native error nothing is cached, so a later call for the same page tries again.
		if (errorCode.getCode() != 0) {
			Logger.error("CapsuleJava", "PackageContent#getContentReader return ERROR!!!![" + errorCode.getCode() + "]");
			return null;
		}

		ContentReader reader = new ContentReader(handle, page, this);
		readerCache.put( page, reader );

		return reader;
	}

	@Override
	protected void finalize() throws Throwable {
		// Runs in finally so pages and the package are released even if super.finalize throws.
		try {
			super.finalize();
		} finally {
			for( int i = 1 ; i <= pageList.size() ; ++i ) {
				closePage(i);
			}
			closePackage();
		}
	}

	public String getContentTitle() {

		if (packageHandle == 0) {
			return null;
		}

		getFileName( packageHandle );
		return getContentName( packageHandle );
	}

	public void closePage( int page ) {

		if (packageHandle == 0) {
			return ;
		}

		if( page < 1 || page > getPageCount(packageHandle)) {
			return ;
		}

		// Pages that were never opened, or were already closed, are left as they are.
		if( !readerCache.containsKey(page) )
		{
			return ;
		}

		PageEntry pageEntry = (PageEntry)pageList.get(page - 1);
		// The native reader is unloaded before the cache entry is removed.
		unloadContentReader(packageHandle, pageEntry.getIndex());

		readerCache.remove(page);
	}

	/**
	 * Failures are not thrown but reported through the callback as a Result with a null second
	 * argument, and only if a callback is set.
	 */
	public void openContent()
	{
		if( fileHandle != null && fileHandle.isValid() ) {
			// The package that loadServiceInfo left open is unloaded first.
			if (packageHandle != 0) {
				unloadPackage(packageHandle);
			}
			packageHandle = createPackage(fileHandle.getPath(), fileHandle);
		}

		if (packageHandle == 0) {
			if( callback != null ) {
				// Code 10001 is reported when no package handle could be created.
				callback.onResult(new Result(10001, ErrorMessages.errorMessage(10001)), null);
			}
			return;
		}

		// A nonzero storage result is passed on as the Result code together with its message.
		int result = loadStrage( packageHandle );
		if( 0 != result )
		{
			if( callback != null ) {
				callback.onResult(new Result(result, ErrorMessages.errorMessage(result)), null);
			}
			return;
		}

		int itemCount = getPageCount(packageHandle);
		for (int i = 0; i < itemCount; i++) {
			String fileName = getStorageFileName(packageHandle, i);
			PageEntry curPage = new PageEntry(fileName, i);
			pageList.add(curPage);
		}

		// Collections.sort uses PageEntry's natural ordering, so page numbers follow that order
		// and not storage order.
		Collections.sort(pageList);

		// The service info, activity and listener come from the setters and must be set before
		// this call.
		capsule = new CapsuleContent(packageHandle);
		capsule.setServiceInfo(serviceInfo);
		capsule.setActivity(activity);
		capsule.setListener(callback);
		capsule.load();
	}

	public void closePackage() {
		if (packageHandle == 0) {
			return;
		}

		if (capsule != null) {
			capsule.stop();
		}

		// Resetting the handle to 0 makes a second call return early, and clearing the cache
		// disables every reader handed out.
		unloadPackage(packageHandle);
		packageHandle = 0;

		readerCache.clear();
	}

	private native long createPackage(String filePath, FileHandle fileHandle);

	private native int loadStrage(long handle);

	private native int getPageCount(long handle);

	private native String getStorageFileName(long handle, int index);

	private native long getContentReader(long handle, int index,
			int readerMode, CapsuleErrorCode errorCode);

	private native void unloadContentReader(long packageHandle, int pageIndex);

	private native void unloadPackage(long handle);

	private native String getContentName(long handle);

	private native String getFileName(long handles);

	private native String getDataType(long handles);
}

/*
 * Binds one FileType to a data model and to native code that parses and builds the encrypted file
 * bytes. readFile loads the bytes through FileManager and passes them, with the aliased service
 * id, to readFileJni. saveFile has native code build the bytes into a one-element array and writes
 * them through FileManager. The data model must exist first, through setDataSource or
 * getDataSource, because the file name, service id and content id all come from it.
 */
package jp.co.ralbedor.android.vallerex.license.licenseFolder;

import app.license.AliasRegistry;

import logging.Logger;

import vallerex.core.ValleRexException;
import vallerex.support.MessageBundle;
import storage.FileType;

import lombok.SneakyThrows;

import jp.co.ralbedor.android.vallerex.license.model.Content;
import jp.co.ralbedor.android.vallerex.license.model.CypherCore;
import jp.co.ralbedor.android.vallerex.license.model.CypherDataModel;
import jp.co.ralbedor.android.vallerex.license.model.CypherHeader;
import jp.co.ralbedor.android.vallerex.license.model.License;
import jp.co.ralbedor.android.vallerex.license.model.Policy;
import jp.co.ralbedor.android.vallerex.license.model.Service;
import jp.co.ralbedor.android.vallerex.license.model.device.AndroidDevice;
import jp.co.ralbedor.android.vallerex.license.model.device.AppDefinedDevice;

public class CypherFile {

	/**
	 * Its ordinal() is sent to native code, so the order of FileType constants matters.
	 */
	private FileType type;
	private CypherDataModel dataSource;
	private CypherCore core;
	private CypherHeader header;

	/**
	 * 0x100 is 256, the format version written by setNewFile.
	 */
	private final int DEFAULT_FORMAT_VERSION = 0x100;
	
	/**
	 * Native result meaning an unrecoverable key; it is always raised as ValleRexException code
	 * 1500.
	 */
	private final int AR_UNRECOVERABLE_KEY = 20100;

	public CypherFile(FileType type) {
		this.type = type;
		this.dataSource = null;
		this.core = new CypherCore();
		this.header = new CypherHeader();
	}

	public void setDataSource(CypherDataModel dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Parses bytes already in memory, and needs the data model set first because the service id
	 * comes from it. SneakyThrows lets the checked ValleRexException escape without a throws
	 * clause. Nonzero results other than the unrecoverable key are ignored, and the method returns
	 * normally.
	 */
	@SneakyThrows
	public void setDataSource(byte[] fileData) {
		// Native code gets the alias from AliasRegistry, while the FileManager calls use the raw
		// service id.
		String serviceId = AliasRegistry.getInstance().getAlias(dataSource.getServiceId());
		int result = readFileJni(this.type.ordinal(), fileData, serviceId);
		if (result != 0 && result == AR_UNRECOVERABLE_KEY) {
			throw new ValleRexException( 1500, MessageBundle.getMessage("LI_INTERNAL_CRYPTO_FAILED") );
		}
	}

	private native int createSaveFileJni(int fileType, String serviceId,
			byte[][] fileData);

	private native int readFileJni(int fileType, byte[] fileData,
			String serviceId);

	private CypherCore getCore() {
		return this.core;
	}

	private CypherHeader getHeader() {
		return this.header;
	}

	/**
	 * copyFile, deleteFile and isExist all need dataSource to be set.
	 */
	public void copyFile(String to) {
		FileManager fm = FileManager.getInstance();
		fm.copyFile(this.dataSource.getFileName(), to,
				this.dataSource.getServiceId(),
				this.dataSource.getContentId(), this.type);
	}

	public boolean deleteFile() {
		FileManager fm = FileManager.getInstance();
		return fm.deleteFile(this.dataSource.getFileName(),
				this.dataSource.getServiceId(),
				this.dataSource.getContentId(), this.type);
	}

	/**
	 * Lazily creates an empty model that matches the file type; a type not listed here leaves it
	 * null.
	 */
	public CypherDataModel getDataSource() {
		if (this.dataSource == null) {
			switch (this.type) {
			case CONTENT_FILE:
				this.dataSource = new Content();
				break;
			case LICENSE_FILE:
				this.dataSource = new License();
				break;
			case SERVICE_FILE:
				this.dataSource = new Service();
				break;
			case POLICY_FILE:
				this.dataSource = new Policy();
				break;
			case ANDROID_DEVICE_FILE:
				this.dataSource = new AndroidDevice();
				break;
			case APPDEFINED_DEVICE_FILE:
				this.dataSource = new AppDefinedDevice();
				break;
			}
		}
		return this.dataSource;
	}

	public FileType getType() {
		return this.type;
	}

	public boolean isExist() {
		FileManager fm = FileManager.getInstance();
		return fm.fileExists(this.dataSource.getFileName(),
				this.dataSource.getServiceId(),
				this.dataSource.getContentId(), this.type);
	}

	/**
	 * Returns false when there is no model, the file is missing or parsing fails; only the
	 * unrecoverable-key result throws.
	 */
	public boolean readFile() throws ValleRexException {
		if (this.dataSource == null) {
			return false;
		}
		FileManager fm = FileManager.getInstance();
		// ファイルの読込み
		byte[] data = fm.readFile(this.dataSource.getFileName(),
				this.dataSource.getServiceId(),
				this.dataSource.getContentId(), this.type);
		// FileManager returning null is treated as a missing file.
		if (data == null) {
			String dumpStr = String.format("FileName : %s",
					this.dataSource.getFileName());
			Logger.error("File Not Found", dumpStr);
			return false;
		}
		String serviceId = AliasRegistry.getInstance().getAlias(dataSource.getServiceId());
		int result = readFileJni(this.type.ordinal(), data, serviceId);
		if (result != 0) {
			String dumpStr = String.format("FileName : %s",
					this.dataSource.getFileName());
			Logger.error("File Open Error", dumpStr);
			if( result == AR_UNRECOVERABLE_KEY ) {
				throw new ValleRexException( 1500, MessageBundle.getMessage("LI_INTERNAL_CRYPTO_FAILED") );
			}
			return false;
		}

		return true;
	}

	/**
	 * Every nonzero native result throws: 20100 becomes code 1500, and any other result is used as
	 * the exception code itself.
	 */
	public boolean saveFile() throws ValleRexException {
		if (this.dataSource == null) {
			return false;
		}
		// The one-element array is an out-parameter that native code fills at index 0.
		byte[][] fileData = new byte[1][];
		String serviceId = AliasRegistry.getInstance().getAlias(dataSource.getServiceId());
		
		int result = createSaveFileJni(this.type.ordinal(), serviceId, fileData);
		if (result != 0) {
			if( result == AR_UNRECOVERABLE_KEY ) {
				throw new ValleRexException( 1500, MessageBundle.getMessage("LI_INTERNAL_CRYPTO_FAILED") );
			}
			throw new ValleRexException(result, MessageBundle.getMessage("LI_INTERNAL_CRYPTO_FAILED"));
		}
		FileManager fm = FileManager.getInstance();
		boolean isNetwork = false;
		// For license files the network flag comes from the policy's authenticate-at-issue check,
		// which requires dataSource to be a License; other types pass false.
		if (this.type.equals(FileType.LICENSE_FILE)) {
			isNetwork = ((License) this.dataSource).getPolicy().getPolicyFlag()
					.checkAuthenticateAtIssue();
		}

		return fm.writeFile(this.dataSource.getFileName(), fileData[0],
				this.dataSource.getServiceId(),
				this.dataSource.getContentId(), this.type, isNetwork);
	}

	/**
	 * Sets up the core for a new file: format version 0x100 and reservation 0.
	 */
	public void setNewFile() {
		this.getCore().setFormatVersion(DEFAULT_FORMAT_VERSION);
		this.getCore().setReservation(0);
	}
}

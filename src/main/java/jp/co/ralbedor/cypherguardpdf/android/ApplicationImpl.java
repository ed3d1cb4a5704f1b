/*
 * Runs at process start: it activates the DRM library through ValleRexManager, creates a
 * "documents" folder in the app-specific external files directory and loads the native library
 * "CypherGuardPdf". The static getters read the one instance assigned in onCreate, so they only
 * work after onCreate has run. The DRM result is stored statically and can be read at any time.
 * getRelativePath matches paths against documentsPath, which always ends with a separator.
 */
package jp.co.ralbedor.cypherguardpdf.android;

import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import base.BaseApplication;
import jp.co.ralbedor.android.vallerex.ValleRexManager;

/**
 * Application実装
 * 
 */
public class ApplicationImpl extends BaseApplication {

	/**
	 * インスタンス
	 */
	private static ApplicationImpl instance;

	/**
	 * DRM有効化結果
	 */
	private static int drmResult;

	/**
	 * documents ディレクトリ
	 */
	private File documentsDir;

	/**
	 * documents ディレクトリパス
	 */
	private String documentsPath;

	/**
	 * documents ディレクトリ取得
	 * 
	 * @return documents ディレクトリ
	 */
	public static File getDocumentsDir() {
		// Throws NullPointerException if called before onCreate assigns instance.
		return instance.documentsDir;
	}

	/**
	 * documents ディレクトリからの相対パス取得
	 * 
	 * @param handle ローカルファイルハンドル
	 * @return documents ディレクトリからの相対パス
	 */
	public static String getRelativePath(LocalFileHandle handle) {
		String path = handle.getPath();
		// Prefix test on the raw path string. With documentsPath "/x/documents/", the path
		// "/x/documents/a/b.pdf" gives "a/b.pdf". A path outside the folder gives null, which
		// LocalFileHandle.isExternal relies on. The trailing separator stops "/x/documents2/c.pdf"
		// from matching.
		return path.startsWith(instance.documentsPath) ? path.substring(instance.documentsPath.length()) : null;
	}

	/**
	 * DRM有効化結果を返す。
	 *
	 * @return 成功時：0<br>
	 *         失敗時：0以外
	 */
	public static int getDrmResult() {
		return drmResult;
	}

	/**
	 * インスタンス取得
	 *
	 * @return インスタンス
	 */
    public static ApplicationImpl getInstance() {
        return instance;
    }

	// プライベートメソッド
	// ----------------------------------------------------

	/**
	 * DRM機能初期化
	 */
	private void initDrm() {

		// The keys are the names that ValleRexManager.activate reads: the access code, the license
		// resource id, the salt and the application context.
		Map<String, Object> param = new HashMap<String, Object>();
		// 認証コード
		param.put("CONFIG_ACCESS_CODE", "VwABAS0Abbwjuv2T7ODyz4ZUpXwh5BEQKRdqtIqqxJ7Uu05cxiqyGSWBmhKiCYKzCmBH363dWivhuS43n28xJ0KvZIqsYMTSmGa6vqMSMZWEhH/Cygp4zGA2PkXz/bo+fjOih3r19EA81rjmjnaQHkgr6LB0eBU=");
		// URD(ライセンス)ファイル
		param.put("CONFIG_URD_FILE_RESOURCE_ID", R.raw.urd);
		// SALT
		param.put("CONFIG_SALT", 0x12ADED1A);
		// アプリケーションコンテキスト
		param.put("CONFIG_APPLICATION_CONTEXT", getApplicationContext());
        // DRM有効化
		drmResult = ValleRexManager.activate(param);
		// A failure is only logged and startup continues. Callers check getDrmResult, and
		// setOptions below runs either way.
		if (drmResult != 0) {
			// DRM有効化に失敗した場合はエラーログを記録する
			Log.e("ApplicationImpl", ValleRexManager.class.getName() + " => " + drmResult);
		}

		// DRMオプション設定
        ValleRexManager.setOptions(
        		(short) 2,
        		(short) 2);
	}

	// 親クラスのメソッドのオーバーライド
	// ----------------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();

		// Runs before instance is assigned, which works because drmResult is static.
		initDrm();
		instance = this;

		documentsDir = new File(getExternalFilesDir(null), "documents");

		// The result of mkdir is ignored. The isDirectory check covers both a folder that already
		// existed and one just created, and the process exits if neither holds.
		documentsDir.mkdir();
		if (!documentsDir.isDirectory()) {
			System.exit(1);
		}

		documentsPath = documentsDir.getPath();
		// The separator is appended so the prefix test in getRelativePath matches only whole
		// folder names.
		if (!documentsPath.endsWith(File.separator)) {
			documentsPath += File.separatorChar;
		}

		System.loadLibrary("CypherGuardPdf");
	}
}

package jp.co.ralbedor.cypherguardpdf;

public final class R$raw {
	
	/**
	 * Private constructor, so no instance of this class can be created.
	 */
	private R$raw() {
		// クラスの実体化を禁止する
	}
}

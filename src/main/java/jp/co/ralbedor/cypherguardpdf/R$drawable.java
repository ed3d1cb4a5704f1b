package jp.co.ralbedor.cypherguardpdf;

public final class R$drawable {
	
	/**
	 * Private constructor, so no instance of this class can be created.
	 */
	private R$drawable() {
		// クラスの実体化を禁止する
	}
}

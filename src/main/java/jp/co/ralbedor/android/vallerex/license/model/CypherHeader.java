package jp.co.ralbedor.android.vallerex.license.model;

/**
 * The header of a licence-folder file; CypherFile keeps one per file.
 */
public class CypherHeader {
}

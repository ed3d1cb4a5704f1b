/*
 * An empty abstract class with no members or behavior of its own.
 */
package jp.co.ralbedor.cypherguardpdf.android;

public abstract class BaseHelper
{
}

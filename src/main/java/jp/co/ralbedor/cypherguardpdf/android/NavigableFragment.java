/*
 * Contract for fragments that handle back presses and report their section.
 */
package jp.co.ralbedor.cypherguardpdf.android;

import android.app.Fragment;

interface NavigableFragment
{
    boolean handleBack();
    MainActivity.HandleListType getSection();
    Fragment asFragment();
}

/*
 * Wraps an integer flag word of invalidation conditions. Each check method passes the word to a
 * native test and returns true exactly when that test returns 0. The word is fixed at
 * construction.
 */
package jp.co.ralbedor.android.vallerex.license.model;

/**
 * InvalidCondition クラスは無効条件を表すモデルクラスです。
 */
public class InvalidCondition {
    private final int value;

    /**
     * コンストラクタ。
     * 
     * @param val
     *            無効条件の各種フラグ
     */
    public InvalidCondition(final int val) {
        this.value = val;
    }

    /**
     * Each native test receives the stored flag word; its meaning is decided only on the native
     * side.
     */
    private native int isBeforeIssueDate(int value);

    private native int isBeforeLastEndDate(int value);

    private native int isBeforeLastStartDate(int value);

    private native int isIllegalCurrentTime(int value);

    private native int isPassedValidTime(int value);

    /**
     * Turns a native result into a boolean: 0 gives true, and every other value, including
     * negatives, gives false.
     */
    private boolean isZero(int result) {
        if (result == 0) {
            return true;
        }
        return false;
    }

    public int getValue() {
        return value;
    }

    /**
     * 最終発行日時よりも発行前の時刻かのチェックを行う。
     * 
     * @return ネイティブの判定結果が0の場合はtrue
     */
    public boolean checkBeforeIssueDate() {
        return isZero(isBeforeIssueDate(this.value));
    }

    /**
     * 前回利用終了日時よりも前の時刻かのチェックを行う。
     * 
     * @return ネイティブの判定結果が0の場合はtrue
     */
    public boolean checkBeforeLastEndDate() {
        return isZero(isBeforeLastEndDate(this.value));
    }

    /**
     * 前回利用開始日時よりも前の時刻かのチェックを行う。
     * 
     * @return ネイティブの判定結果が0の場合はtrue
     */
    public boolean checkBeforeLastStartDate() {
        return isZero(isBeforeLastStartDate(this.value));
    }

    /**
     * 現在時刻が正しい状態チェックを行う。
     * 
     * @return ネイティブの判定結果が0の場合はtrue
     */
    public boolean checkIllegalCurrentTime() {
        return isZero(isIllegalCurrentTime(this.value));
    }

    /**
     * 有効期限（期間の満了）のチェックを行う。
     * 
     * @return ネイティブの判定結果が0の場合はtrue
     */
    public boolean checkPassedValidTime() {
        return isZero(isPassedValidTime(this.value));
    }
}

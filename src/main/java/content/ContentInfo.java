/*
 * Answers the licence flow's authentication questions from a FileInfoFlags and supplies fixed
 * bundle texts for its two dialogs.
 */
package content;

import flags.FileInfoFlags;
import vallerex.support.MessageBundle;

/**
 * What the licence flow needs of one content: how its user authenticates, from the capsule's
 * file info flags, and the texts of the dialogs that check a licence before use and confirm one
 * just issued.
 */
public class ContentInfo {
    /**
     * Must not be null, because every authentication query reads it.
     */
    private final FileInfoFlags fileInfo;

    public ContentInfo(FileInfoFlags fileInfo) {
        this.fileInfo = fileInfo;
    }

    /**
     * Each query reads one bit, and more than one may be set at once.
     */
    public boolean isLicenseIdAuth() {
        return fileInfo.isLicenseIdAuth();
    }

    public boolean isUserIdAuth() {
        return fileInfo.isUserIdAuth();
    }

    public boolean isUserIdPasswordAuth() {
        return fileInfo.isUserIdPasswordAuth();
    }

    public boolean isAutoAuthEnabled() {
        return fileInfo.isAutoAuthEnabled();
    }

    /**
     * Title, message and button of the check-before-use dialog, the same fixed bundle texts for
     * every content.
     */
    public String getFlowTitle() {
        return MessageBundle.getMessage("LI_DIALOG_TITLE_USE");
    }

    public String getFlowMessage() {
        return MessageBundle.getMessage("LI_DIALOG_MESSAGE_USE");
    }

    public String getFlowButtonText() {
        return MessageBundle.getMessage("LI_COMMON_BUTTON_OK");
    }

    /**
     * Texts for the confirm dialog; its OK and Cancel use the same keys as the check dialog.
     */
    public String getDialogTitle() {
        return MessageBundle.getMessage("LI_DIALOG_TITLE_CONFIRM");
    }

    public String getDialogMessage() {
        return MessageBundle.getMessage("LI_DIALOG_MESSAGE_CONFIRM");
    }

    public String getDialogPositiveText() {
        return MessageBundle.getMessage("LI_COMMON_BUTTON_OK");
    }

    public String getDialogNegativeText() {
        return MessageBundle.getMessage("LI_COMMON_BUTTON_CANCEL");
    }
}

/*
 * Carries the idea view's UI texts as a Serializable bean, so it can travel in an intent extra.
 * DialogIdeaViewBinding reads its pen, magic and eraser texts to label the tool selectors. Each
 * field is a plain getter and setter pair with no checks.
 */
package com.colormeter.plugins.cm.data;

import java.io.Serializable;

/**
 * Texts of the idea view in the web side's language, passed in the "translate" extra.
 */
public class TranslateBean implements Serializable {
    /**
     * All eleven texts start null; once a bean is bound, a null pen, magic or eraser text is
     * passed to setText as it is and leaves that selector without a label.
     */
    private String saveImage, saveMatch, share, reset, resetConfirm, ok, cancel, saveSuccess, pen, magic, eraser;

    public String getSaveImage() { return saveImage; }
    public void setSaveImage(String saveImage) { this.saveImage = saveImage; }

    public String getSaveMatch() { return saveMatch; }
    public void setSaveMatch(String saveMatch) { this.saveMatch = saveMatch; }

    public String getShare() { return share; }
    public void setShare(String share) { this.share = share; }

    public String getReset() { return reset; }
    public void setReset(String reset) { this.reset = reset; }

    public String getResetConfirm() { return resetConfirm; }
    public void setResetConfirm(String resetConfirm) { this.resetConfirm = resetConfirm; }

    public String getOk() { return ok; }
    public void setOk(String ok) { this.ok = ok; }

    public String getCancel() { return cancel; }
    public void setCancel(String cancel) { this.cancel = cancel; }

    public String getSaveSuccess() { return saveSuccess; }
    public void setSaveSuccess(String saveSuccess) { this.saveSuccess = saveSuccess; }

    public String getPen() { return pen; }
    public void setPen(String pen) { this.pen = pen; }

    public String getMagic() { return magic; }
    public void setMagic(String magic) { this.magic = magic; }

    public String getEraser() { return eraser; }
    public void setEraser(String eraser) { this.eraser = eraser; }
}

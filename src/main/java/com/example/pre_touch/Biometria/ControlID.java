package com.example.pre_touch.Biometria;

import android.app.Activity;
import android.util.Log;

import br.com.peltemex.idbio.IDBio;
import br.com.peltemex.idbio.enums.EnumRetCodes;
import br.com.peltemex.idbio.objects.ImageTemplateData;

/**
 * The app's side of the Control iD iDBio reader. Each call waits for the reader's reply, unless no
 * reader is connected: then it answers at once.
 */
public class ControlID {
    private final Activity activity;

    public ControlID(Activity activity) {
        this.activity = activity;
    }

    public void init() {
        IDBio.getInstance().init(activity.getApplicationContext());
    }

    /** Scans the USB devices again and connects to the reader found. */
    public void startConnection() {
        init();
    }

    public boolean isConnected() {
        return IDBio.getInstance().isConnected();
    }

    /** The template of the finger on the reader, or "" when there is none. */
    public String capture() {
        if (!isConnected()) {
            Log.w("ControlID", "capture ignorado: iDBio nao conectado");
            return "";
        }
        ImageTemplateData data = IDBio.getInstance().CIDBIO_CaptureImageAndTemplate();
        return data.getCodRet() == EnumRetCodes.SUCCESS ? data.getTemplate() : "";
    }

    public boolean saveTemplate(long id, String template) {
        return isConnected() && IDBio.getInstance().CIDBIO_SaveTemplate(id, template).getCodRet() == EnumRetCodes.SUCCESS;
    }

    public boolean deleteTemplate(long id) {
        return isConnected() && IDBio.getInstance().CIDBIO_DeleteTemplate(id).getCodRet() == EnumRetCodes.SUCCESS;
    }
}
